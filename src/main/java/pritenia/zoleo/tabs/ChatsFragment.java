/*
 * Shows one row per conversation, each holding the last message for a contact. Rows are loaded by
 * a background AsyncMessageLoader that also matches each contact against the phone's contacts, and
 * are filtered by the search view through the adapter's Filter. The fragment registers with the
 * EventBus between onStart and onStop, and its subscribers reload the list, move views for the
 * status bar, refresh the SOS toolbar or restore the check-in icon. A check-in tap sends a request
 * over BLE and sets ZoleoDetails' awaiting flag. updateCheckinIcon reads that flag back in
 * onStart, so the spinner survives the view being rebuilt.
 */
package pritenia.zoleo.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.ble.events.CheckInIgnoredEvent;
import pritenia.ble.events.CheckinMOCreatedEvent;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.L;
import pritenia.core.LastMessagePerContactAndUnreadTotalCount;
import pritenia.core.PhoneUtils;
import pritenia.core.SettingsPrefs;
import pritenia.core.ViewUtils;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.events.MessageDataUpdatedEvent;
import pritenia.zoleo.events.SBDActionProgressTerminatedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.events.UpdateTabMessageBadge;
import pritenia.zoleo.utils.AlertUtils;

/**
 * Fragment that handles the chats tab.
 */

public class ChatsFragment extends Fragment {

    /**
     * Log tag passed to every L call in this class, including those from the inner loader.
     */
    private static final String TAG = "ChatsFragment";

    private FloatingActionButton fabNewMessage;
    private RecyclerView rvChats;
    private ProgressBar progressBar;
    private ProgressBar checkinProgressBar;
    private ImageView ivSearch;
    private ImageView ivCheckin;
    private SimpleSearchView searchView;
    /**
     * Created in onCreateView; getConversationsFromDatabaseAsync returns early while it is still
     * null.
     */
    private ChatsAdapter chatsAdapter;
    /**
     * Assigned only when a context is available at view creation; used to hide the keyboard on
     * search submit.
     */
    private InputMethodManager inputMethodManager;
    private Toolbar chatsToolbar;
    /**
     * Holds the most recently started load, so that the next call to
     * getConversationsFromDatabaseAsync can cancel it before starting another.
     */
    AsyncMessageLoader asyncMessageLoader;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_chats, container, false);

        L.d(TAG, "Loading input method manager");
        Context context = getContext();
        if (context != null) {
            inputMethodManager =
                   (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        }

        //find views
        chatsToolbar  = view.findViewById(R.id.chatsToolbar);
        rvChats       = view.findViewById(R.id.rvChats);
        progressBar = view.findViewById(R.id.progressBar);
        checkinProgressBar = view.findViewById(R.id.checkinProgressBar);
        fabNewMessage = view.findViewById(R.id.fabNewMessage);
        // The button does not open a screen directly; it posts a ChatsTransactionEvent tagged
        // NEW_MESSAGE_TAG, and a subscriber performs the fragment transaction.
        fabNewMessage.setOnClickListener(v -> {
            //pass data to activity to start a transaction with ChatFragment
            EventBus.getDefault().post(new ChatsTransactionEvent(ChatsContainerFragment.NEW_MESSAGE_TAG, null));
        });

        ivCheckin = view.findViewById(R.id.ivCheckin);
        ivCheckin.setOnClickListener(v -> {
            L.v(TAG, "Checkin clicked");
            // A check-in is sent only when BLE is connected and the device is linked; if either is
            // false, an error dialog is shown and nothing is sent.
            if (BLEManager.getInstance(getContext()).isConnected()
                 && SettingsPrefs.isLinked()) {
                // The icon is swapped for a spinner, and the CheckinMOCreated, CheckInIgnored or
                // SBDActionProgressTerminated subscribers below swap it back.
                ivCheckin.setVisibility(View.GONE);
                checkinProgressBar.setVisibility(View.VISIBLE);
                BLEApi.sendCheckInRequest(getContext());

                // updateCheckinIcon reads this flag, so an onStart after the tap shows the spinner
                // again instead of the icon.
                ZoleoDetails.setAwaitingCheckInResponse(true);
            } else {
                AlertUtils.showOKDialog(getContext(),
                       getString(R.string.title_text_error),
                       getString(R.string.general_text_cantSendCheckInNotLinked));
            }
        });

        rvChats.setLayoutManager(new LinearLayoutManager(getContext()));
        // Declares that changes to the adapter's contents never change the RecyclerView's own
        // size, which spares a full relayout on each update.
        rvChats.setHasFixedSize(true);
        chatsAdapter = new ChatsAdapter(getContext());
        // Stable ids let RecyclerView match old and new rows across updateData calls, which keeps
        // views and insert animations; the adapter must return a unique, unchanging id per item.
        chatsAdapter.setHasStableIds(true);
        rvChats.setAdapter(chatsAdapter);

        // Hides the FAB while scrolling down and shows it while scrolling up. Each branch checks
        // both pending states, so an animation already running in that direction is not restarted
        // on every scroll callback.
        rvChats.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Positive dy means the list moved toward its end and negative toward its start;
                // dy of 0 (a horizontal-only callback) leaves the FAB alone.
                if (dy > 0) {
                    // Scroll Down
                    if (fabNewMessage.isOrWillBeShown()
                           && !fabNewMessage.isOrWillBeHidden()) {
                        L.v(TAG, "Hiding FAB");
                        fabNewMessage.hide();
                    }
                }
                else if (dy < 0) {
                    // Scroll Up
                    if (fabNewMessage.isOrWillBeHidden()
                           && !fabNewMessage.isOrWillBeShown()) {
                        L.v(TAG, "Showing FAB");
                        fabNewMessage.show();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        searchView = view.findViewById(R.id.searchView);

        // The divider, back icon and hint all need a context, so they are skipped when getContext
        // returned null above.
        if (context != null) {
            //draw divider line
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                   context, DividerItemDecoration.VERTICAL);
            rvChats.addItemDecoration(dividerItemDecoration);

            searchView.setBackIconDrawable(
                   ContextCompat.getDrawable(context, R.drawable.direction_left_dark));

            searchView.setHint(getString(R.string.messaging_text_typeANameOrNumber));
        }

        ivSearch = view.findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(v -> {
            // The guard keeps a second tap from re-running the open animation on a search that is
            // already shown.
            if (!searchView.isSearchOpen()) {
                searchView.showSearch();
            }
        });

        searchView.setOnQueryTextListener(new SimpleSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                L.d(TAG, "Search Submit:" + query);
                // Only hides the keyboard; the list was already filtered as the text changed, so
                // submit does nothing else.
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(
                           searchView.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                L.d(TAG, "Search text changed:" + newText);
                // Every keystroke re-filters the adapter; Filter.filter runs the filtering on a
                // worker thread and publishes the result on the main thread.
                chatsAdapter.getFilter().filter(newText);
                // The FAB stays hidden while the query has text and comes back once the query is
                // null or empty.
                if (newText != null && !newText.equals("")) {
                    if (fabNewMessage.isOrWillBeShown()
                           && !fabNewMessage.isOrWillBeHidden()) {
                        L.v(TAG, "Hiding FAB");
                        fabNewMessage.hide();
                    }
                }
                else {
                    if (fabNewMessage != null
                           && fabNewMessage.isOrWillBeHidden()) {
                        fabNewMessage.show();
                    }
                }
                // Returning false does not report the change as consumed by this listener.
                return false;
            }

            @Override
            public boolean onQueryTextCleared() {
                L.d(TAG, "Search text cleared");
                // Filtering on an empty string brings back every conversation.
                chatsAdapter.getFilter().filter("");
                if (fabNewMessage != null
                       && fabNewMessage.isOrWillBeHidden()) {
                    fabNewMessage.show();
                }
                return false;
            }
        });

        return view;
    }//end onCreateView

    /**
     * Loads the last conversation per contact on a background task,
     * cancelling any load still running, and matches the conversations
     * to contact names and photos while showing progress to the user. Synchronized, as events
     * call it from other threads while onStart calls it on the main thread.
     */
    private synchronized void getConversationsFromDatabaseAsync() {
        // Events or onStart can call this before onCreateView has built the adapter; in that case
        // nothing is loaded.
        if (chatsAdapter == null) {
            return;
        }
        L.d(TAG, "updating message list");
        Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread because EventBus subscribers run on the thread that posted
            // the event, which need not be the main thread.
            activity.runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
        }

        // cancel(true) interrupts the running task. Its loop checks isCancelled before each
        // contact lookup and returns null, and AsyncTask then skips onPostExecute for a cancelled
        // task, so a stale list never replaces the new one.
        if (this.asyncMessageLoader != null) {
            this.asyncMessageLoader.cancel(true);
        }

        this.asyncMessageLoader = new AsyncMessageLoader();
        // The pool executor lets the new load start at once, instead of queuing on AsyncTask's
        // serial executor behind a cancelled task that is still inside a contact query.
        this.asyncMessageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart: visible? " + (getUserVisibleHint() && isVisible()));
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when it is not already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateMarginsForStatusBar(BLEManager.getInstance(getContext()).isConnected()
                                         && ZoleoDetails.isDeviceAuthed());
        // Reloaded on every start because the bus is unregistered while stopped, so
        // MessageDataUpdatedEvents that arrive in that time are missed.
        getConversationsFromDatabaseAsync();

        SOSUtils.updateSOSModeToolbar(getContext(), chatsToolbar, new ImageView[]{ivSearch});

        if (fabNewMessage != null
               && fabNewMessage.isOrWillBeHidden()) {
            fabNewMessage.show();
        }

        // The unread LED is cleared only when connected and a chats tab is the selected tab
        // (either the connected or the not-connected variant).
        if (BLEManager.getInstance(getContext()).isConnected()
              && MainTab.isTabSelected(MainTab.CHATS_TAB, MainTab.CHATS_TAB_NOT_CONNECTED)){
            L.v(TAG, "Clearing message LED");
            BLEApi.clearUnreadMessageLED(getContext());
        }

        // Restores the spinner or the icon from the shared awaiting flag, since the view may have
        // been rebuilt while a check-in was pending.
        updateCheckinIcon();
    }

    /**
     * Chooses between the check-in spinner and the check-in icon from ZoleoDetails' awaiting flag
     * alone; it ignores any pending request or connection state.
     */
    private void updateCheckinIcon() {
        if (ZoleoDetails.isAwaitingCheckInResponse() ) {
            //show spinner while awaiting the check in response
            L.d(TAG, "Awaiting check in response and conversation is checkin type, showing progress");
            checkinProgressBar.setVisibility(View.VISIBLE);
            ivCheckin.setVisibility(View.GONE);

        } else {
            //stop showing spinner and show check in icon
            L.d(TAG, "Not checkin, hiding progress and refresh");
            checkinProgressBar.setVisibility(View.GONE);
            ivCheckin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG, "onResume");
        // The margins are worked out again on resume because the connection or auth state may have
        // changed while paused.
        updateMarginsForStatusBar(BLEManager.getInstance(getContext()).isConnected()
                                         && ZoleoDetails.isDeviceAuthed());
    }

    @Override
    public void onStop() {
        L.v(TAG, "onStop");
        L.d(TAG, "Unregistering eventbus");
        // Mirrors the registration in onStart; from here until the next onStart, no subscriber
        // below is called.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.v(TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Not a framework override: the host must call it. It returns true when it used the back press
     * to close an open search, and false when it did not, so the caller can handle the press.
     */
    public boolean onBackPressed() {
        L.v(TAG, "onBackPressed");
        // Only the visible chats page reacts, so a back press meant for another tab leaves this
        // search alone.
        if (getUserVisibleHint() && isVisible()) {
            L.d(TAG, "Back Pressed - ChatsFragment Visible");
            if (searchView != null
                   && searchView.isSearchOpen()) {
                L.d(TAG, "Search open - Closing search");
                searchView.closeSearch(true);
                L.d(TAG, "Clearing search text");
                // The filter is reset explicitly so that every conversation shows again after the
                // search closes.
                chatsAdapter.getFilter().filter("");
                if (fabNewMessage != null
                       && fabNewMessage.isOrWillBeHidden()) {
                    fabNewMessage.show();
                }
                return true;
            }
        } else {
            L.d(TAG, "ChatsFragment NOT Visible - ignoring");
        }
        return false;
    }

    /**
     * Makes room at the bottom for the status bar when it is shown. The FAB margin goes from 16 to
     * 66 and the list margin from 0 to 50, so each grows by 50 and the FAB always sits 16 above
     * the list's edge.
     */
    private void updateMarginsForStatusBar(boolean statusVisible) {
        L.v(TAG, "updateMarginsForStatusBar, visible: "+statusVisible);
        Activity activity = getActivity();
        // Skipped before the view exists or while the activity is finishing, since there are then
        // no views worth moving.
        if (fabNewMessage != null && activity != null && !activity.isFinishing()) {
            ViewUtils.setViewBottomMargin(activity,
                    statusVisible ? 66 : 16,
                   fabNewMessage);
            ViewUtils.setViewBottomMargin(activity,
                   statusVisible ? 50 : 0,
                  rvChats);
        }
    }

    /**
     * Non-static so it can reach the fragment's views and adapter; while running it holds an
     * implicit reference to the fragment, which is why the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncMessageLoader extends AsyncTask<Void, Void, ArrayList<MessageModel>>{

        @Override
        protected ArrayList<MessageModel> doInBackground(Void... params) {
            L.d(TAG, "AsyncMessageLoader.doInBackground");

            // One call yields both the per-contact list and the total unread count, so the badge
            // and the list come from the same read.
            LastMessagePerContactAndUnreadTotalCount lastMessagePerContactAndUnreadTotalCount
                   = MessageData.getLastMessageAndUnreadCountPerContact();

            ArrayList<MessageModel> lastMessagesPerContactList = lastMessagePerContactAndUnreadTotalCount.getLastMessagesPerContactList();

            //update badge
            int totalUnreadMessages = lastMessagePerContactAndUnreadTotalCount.getTotalUnreadCount();
            // Posted from the background thread, so subscribers that touch views must switch to
            // the UI thread themselves.
            EventBus.getDefault().post(new UpdateTabMessageBadge(totalUnreadMessages));
            Context context = ChatsFragment.this.getContext();
            // Contact matching needs READ_CONTACTS; without it, or without a context, the rows are
            // returned with no contact name or photo set here.
            if (context != null
                   && ContextCompat.checkSelfPermission(ChatsFragment.this.getContext(),
                   android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                for (MessageModel model : lastMessagesPerContactList) {
                    // Checked once per contact, so a cancelled load stops within one query and
                    // returns null, which onPostExecute would ignore.
                    if (isCancelled()) {
                        L.d(TAG, "AsyncMessageLoader cancelled");
                        return null;
                    }
                    //try to match conversations to contacts
                    if (model.getSender() != null && !model.getSender().equals("")) {
                        try {
                            Query query = Contacts.getQuery();
                            // A contact containing "@" is treated as an email address and matched
                            // by email; one containing "+" is treated as a phone number.
                            if (model.getContact().contains("@")) {
                                //this is an email conversation
                                query.whereEqualTo(Contact.Field.Email, model.getContact());
                            } else if (model.getContact().contains("+")) {
                                //this is a phone conversation, match either the
                                //normalized number or the original number
                                L.d(TAG, "Getting original number to match conversation to contact: " + model.getContact());
                                // An empty result means no original form of the number was found,
                                // and only the normalized number is then queried.
                                String originalNumber = PhoneUtils.getOriginalNumber(context, model.getContact());

                                if (!originalNumber.equals("")) {
                                    Query normalizedNumberQuery = Contacts.getQuery();
                                    normalizedNumberQuery.whereEqualTo(Contact.Field.PhoneNormalizedNumber, model.getContact());
                                    Query phoneNumberQuery = Contacts.getQuery();
                                    phoneNumberQuery.whereEqualTo(Contact.Field.PhoneNumber, originalNumber);
                                    List<Query> queries = new ArrayList<>();
                                    queries.add(normalizedNumberQuery);
                                    queries.add(phoneNumberQuery);
                                    // The two queries are OR-ed, so a contact matches if either
                                    // its normalized number equals the stored contact or its phone
                                    // number equals the original form.
                                    query.or(queries);
                                } else {
                                    query.whereEqualTo(Contact.Field.PhoneNormalizedNumber, model.getContact());
                                }
                            }

                            List<Contact> contactsFound = query.find();
                            if (contactsFound.size() > 0) {
                                // use the first matching contact
                                model.setContactName(contactsFound.get(0).getDisplayName());
                                model.setContactPhotoURI(contactsFound.get(0).getPhotoUri());
                            }
                        } catch (RuntimeException exception) {
                            exception.printStackTrace();
                            L.e(TAG, "Permissions may have changed: " + exception.getMessage());
                        }
                    }
                }
            }

            // The same list instance is returned, with names and photos filled in wherever a match
            // was found.
            return lastMessagesPerContactList;
        }

        @Override
        protected void onPostExecute(ArrayList<MessageModel> models) {
            L.d(TAG, "AsyncMessageLoader.onPostExecute");
            L.d(TAG, "Finished obtaining last message per contact, " +
                    "size: "+(models == null ? 0 : models.size()));
            // Hidden before the null check, so a load that returned no list still clears the
            // spinner.
            progressBar.setVisibility(View.GONE);
            if (chatsAdapter !=null && models != null) {
                // An empty adapter means this is the first population, and only that one gets the
                // layout animation.
                if (chatsAdapter.getItemCount() == 0) {
                    chatsAdapter.updateData(models);
                    //schedule animation only when populating the list the
                    //first time so animation doesn't run every time a new message
                    //is updated and the default insert animation in the adapter
                    //looks better
                    rvChats.scheduleLayoutAnimation();
                } else {
                    chatsAdapter.updateData(models);
                    //scheduleLayoutAnimation not needed
                }
            }
        }
    }

    @Subscribe
    public void onMessageDataUpdatedEvent(MessageDataUpdatedEvent event) {
        L.i(TAG,"received MessageDataUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()
                && isAdded()) {
            getConversationsFromDatabaseAsync();
        }
    }

    @Subscribe
    public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
        L.i(TAG,"received onStatusBarVisibilityChangedEvent: visibility: "+event.visibility);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
           activity.runOnUiThread(() -> updateMarginsForStatusBar(event.visibility == View.VISIBLE));
        }
    }

    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG,"received SOSUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(),
                   chatsToolbar, new ImageView[]{ivSearch}));
        }
    }

    @Subscribe
    public void onCheckinMOCreatedEvent(CheckinMOCreatedEvent event) {
        L.i(TAG,"received SOSUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                  checkinProgressBar.setVisibility(View.GONE);
                  ivCheckin.setVisibility(View.VISIBLE);
            });
        }
    }

    @Subscribe
    public void onCheckInIgnoredEvent(CheckInIgnoredEvent event) {
        L.i(TAG,"received CheckInIgnoredEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                  checkinProgressBar.setVisibility(View.GONE);
                  ivCheckin.setVisibility(View.VISIBLE);
            });
        }
    }

    @Subscribe
    public void onLinkedStateChangedEvent(LinkedStateChangedEvent event) {
        L.i(TAG,"received SBDActionProgressTerminatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && chatsAdapter != null) {
            activity.runOnUiThread(() -> {
                chatsAdapter.notifyDataSetChanged();
            });
        }
    }

    @Subscribe
    public void onSBDActionProgressTerminatedEvent(SBDActionProgressTerminatedEvent event) {
        L.i(TAG,"received SBDActionProgressTerminatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                  checkinProgressBar.setVisibility(View.GONE);
                  ivCheckin.setVisibility(View.VISIBLE);
            });
        }
    }
}

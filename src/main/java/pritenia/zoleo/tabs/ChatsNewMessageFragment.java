/*
 * Shows the new-message contact picker and chooses between three states: a prompt to grant
 * READ_CONTACTS, a permanently-denied prompt that opens system settings, or the contact list.
 * updatePermissionViews is the hub of the fragment. It runs from onStart, from margin updates,
 * from permission callbacks and from EventBus events. When permission is granted it starts one
 * AsyncZoleoContactLoader, or marks a load as pending if one is already running. The loader reads
 * device contacts off the main thread, matches numbers against stored ZOLEO account numbers, sorts
 * the items and hands them to ContactsAdapter, which the search box and filter tabs then narrow.
 * EventBus registration lasts from onStart to onStop.
 */
package pritenia.zoleo.tabs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.kotlinpermissions.KotlinPermissions;
import com.l4digital.fastscroll.FastScrollRecyclerView;

import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.L;
import pritenia.core.PhoneUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.SystemUtils;
import pritenia.core.ViewUtils;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.events.ContactSyncCompletedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.ContactUtils;

public class ChatsNewMessageFragment extends Fragment {
    private static final String TAG = "ChatsNewMessageFragment";

    private FloatingActionButton fabContinue;
    private ConstraintLayout clContacts;
    private FastScrollRecyclerView rvContacts;
    private Button btnRequestContactPermission;
    private Button btnContactsPermanentlyDenied;
    private TextView tvContactPermissionRequired;
    private TextView tvContactsPermanentlyDenied;
    private SimpleSearchView searchView;
    private ContactsAdapter contactsAdapter;
    private InputMethodManager inputMethodManager;
    /**
     * At most one loader runs at a time; a new instance replaces this one only when it is null or
     * FINISHED.
     */
    private AsyncZoleoContactLoader asyncZoleoContactLoader;
    private ProgressBar progressBar;
    /**
     * Set true only by the forever-denied permission callback. It is cleared by an accept or plain
     * deny, or in onStart once the permission is found granted.
     */
    private boolean contactsPermanentlyDenied;
    /**
     * Set when a load is requested while a loader is still running. It is cleared when
     * updatePermissionViews starts a fresh loader, and read by shouldScheduleAnotherRun after each
     * load.
     */
    private boolean pendingRequestToLoadZoleoContact;
    private Toolbar chatsToolbar;
    private ImageView ivBack;
    private ImageView ivSearch;

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart");

        // onStart can run many times, so registration is guarded; onStop undoes it, so events
        // arrive only while started.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Fetched lazily and kept across restarts; the search submit handler uses it to hide the
        // keyboard.
        if (inputMethodManager == null) {
            L.d(TAG, "Loading input method manager");
            Context context = getContext();
            if (context != null) {
                inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            }
        }

        // Clear the permanently denied flag if the contacts permission has been granted in the meantime
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsPermanentlyDenied = false;
        }

        // updateMarginsForStatusBar also posts updatePermissionViews to the UI thread, so a second
        // load request follows this one; if the first loader is still running, that request is
        // only recorded as pending.
        updatePermissionViews();
        // A connected and authed device reserves a bottom margin of 50 for the status bar;
        // otherwise the margin is 0.
        updateMarginsForStatusBar(BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed());

        // Update toolbar for SOS mode
        SOSUtils.updateSOSModeToolbar(getContext(), chatsToolbar, new ImageView[]{ivBack, ivSearch});
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connection state may have changed while paused, so the margin is recomputed on every
        // resume.
        updateMarginsForStatusBar(BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed());
    }

    /**
     * Chooses the visible prompt in priority order: a permanent denial wins, then missing
     * permission, then the granted state, which loads contacts. A null adapter, before
     * onCreateView, takes the missing-permission branch.
     */
    private void updatePermissionViews() {
        L.v(TAG, "updatePermissionViews()");
        Context context = getContext();
        if (context != null) {
            if (contactsPermanentlyDenied) {
                L.v(TAG, "updatePermissionViews - contactsPermanentlyDenied");
                tvContactPermissionRequired.setVisibility(View.GONE);
                btnRequestContactPermission.setVisibility(View.GONE);
                tvContactsPermanentlyDenied.setVisibility(View.VISIBLE);
                btnContactsPermanentlyDenied.setVisibility(View.VISIBLE);
            } else if (contactsAdapter == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                L.v(TAG, "updatePermissionViews - requires permission");
                tvContactPermissionRequired.setVisibility(View.VISIBLE);
                btnRequestContactPermission.setVisibility(View.VISIBLE);
                tvContactsPermanentlyDenied.setVisibility(View.GONE);
                btnContactsPermanentlyDenied.setVisibility(View.GONE);
            } else {
                L.v(TAG, "updatePermissionViews - PERMISSION_GRANTED");
                tvContactPermissionRequired.setVisibility(View.GONE);
                tvContactsPermanentlyDenied.setVisibility(View.GONE);
                btnRequestContactPermission.setVisibility(View.GONE);
                btnContactsPermanentlyDenied.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // Example: if a loader is RUNNING when an event arrives, no second task starts;
                // the flag below makes the finished loader call back here once more instead.
                if (asyncZoleoContactLoader == null || asyncZoleoContactLoader.getStatus() == AsyncTask.Status.FINISHED) {
                    asyncZoleoContactLoader = new AsyncZoleoContactLoader();
                    // Runs on the shared thread pool rather than the serial default executor, so
                    // the load does not queue behind other AsyncTasks.
                    asyncZoleoContactLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    pendingRequestToLoadZoleoContact = false;
                } else {
                    pendingRequestToLoadZoleoContact = true;
                }

                // Every granted pass also calls contactSync. The fragment reruns this method when
                // it receives ContactSyncCompletedEvent.
                ContactUtils.contactSync(false, new Prefs(getContext()), getContext());
            }
        }
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");

        // Unregisters before super.onStop so no event handler runs on a stopped fragment.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.v(TAG, "onDestroy");
        super.onDestroy();
    }

    private void updateMarginsForStatusBar(boolean deviceConnectedAndEstablished) {
        Activity activity = getActivity();
        // clContacts is null before onCreateView, and a finishing activity should not be touched,
        // so both guard the margin change.
        if (clContacts != null && activity != null && !activity.isFinishing()) {
            ViewUtils.setViewBottomMargin(activity, deviceConnectedAndEstablished ? 50 : 0, clContacts);
            // Posted rather than called directly, so the permission views refresh on the UI thread
            // even when this runs from another path.
            activity.runOnUiThread(this::updatePermissionViews);
        }
    }

    /**
     * Inner non-static task: it uses the enclosing fragment for getContext, isAdded, getString and
     * the shared fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncZoleoContactLoader extends AsyncTask<Void, Void, List<ContactItem>> {
        /**
         * A field reused for each phone number in the loop; it is meaningful only for the number
         * being processed.
         */
        private boolean isZoleoContact;

        @Override
        protected List<ContactItem> doInBackground(Void... voids) {
            try {
                L.d(TAG, "AsyncZoleoContactLoader.doInBackground");
                // Returning null means nothing is shown; onPostExecute treats null as an empty
                // result.
                if (getContext() == null || !isAdded()) {
                    L.d(TAG, "No context or not added, skipping");
                    return null;
                }

                // The Contacts library must be initialised with a context before getQuery is used.
                Contacts.initialize(getContext());
                List<ContactItem> contactItems = new ArrayList<>();
                Query contactsQuery = Contacts.getQuery();
                // Restricts the first query to contacts that have at least one phone number.
                contactsQuery.hasPhoneNumber();
                List<Contact> contacts = contactsQuery.find();

                // Stored account numbers are in "+digits" form. List.contains scans this list once
                // for each phone number checked.
                List<String> zoleoAccountNumbers = ZoleoAccountNumberData.getAllZoleoAccountNumbers(ZoleoAccountNumberModel.COLUMN_PHONENUMBER, Sort.ASCENDING);

                boolean googleAccountLinked = SettingsPrefs.isLinked(); // If linked, include contacts without a ZOLEO account and contacts with email addresses
                for (Contact contact : contacts) {
                    // Add contacts with phone numbers
                    for (PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                        // isAdded is rechecked for each number, so a detach in the middle of the
                        // loop aborts the whole load with null.
                        if (isAdded()) {
                            // Example: "5551" (4 characters) and "*123#" (contains '#') are both
                            // skipped.
                            try {
                                // skip numbers of 4 or fewer characters and numbers containing '#' (short codes)
                                if (phoneNumber.getNumber().length() <= 4 || phoneNumber.getNumber().contains("#")) {
                                    L.d(TAG, "Ignoring contact due to hash or short code: " + phoneNumber.getNumber());
                                    continue;
                                }

                                // must append '+' prefix to phone number and remove non-numbers for address look-up
                                // try some number normalization
                                String normalizedAndCountrizedNumber = "+" + (phoneNumber.getNormalizedNumber() == null ? PhoneUtils.applyCountryPrefix(phoneNumber.getNumber()) : phoneNumber.getNormalizedNumber()).replaceAll("\\D", "");
                                // The library's normalized number is used when present, otherwise
                                // the raw number with a country prefix applied. All non-digits are
                                // then stripped and '+' is prepended. For example, a normalized
                                // "1-555-010-0100" becomes "+15550100100". The match is an exact
                                // string comparison with the stored account numbers.
                                isZoleoContact = zoleoAccountNumbers.contains(normalizedAndCountrizedNumber);

                                // When not linked, only numbers that match a ZOLEO account are
                                // kept.
                                if (!googleAccountLinked && !isZoleoContact)
                                    continue;

                                // A phone item has no email address. The label falls back to the
                                // generic phone string when the library gives none.
                                ContactItem contactItem = new ContactItem(normalizedAndCountrizedNumber, null, contact.getDisplayName(), ContactUtils.getPhoneLabel(phoneNumber, getString(R.string.contact_label_phone)), contact.getPhotoUri(), isZoleoContact);
                                // Duplicates are dropped according to ContactItem.equals; email
                                // items below are added without this check.
                                if (!contactItems.contains(contactItem))
                                    contactItems.add(contactItem);
                            } catch (IllegalStateException e) {
                                // getString throws IllegalStateException once the fragment is
                                // detached, so the load stops with null.
                                L.e(TAG, "IllegalStateException, no longer attached to context, returning");
                                return null;
                            }
                        } else {
                            L.e(TAG, "No longer attached to context, returning");
                            return null;
                        }
                    }
                }

                // Add all contacts with email address
                if (googleAccountLinked) {
                    // A second query for contacts whose email is not empty. Each address becomes
                    // its own item with no phone number and no ZOLEO flag.
                    Query emailQuery = Contacts.getQuery();
                    emailQuery.whereNotEqualTo(Contact.Field.Email, "");
                    List<Contact> emailContacts = emailQuery.find();
                    for (Contact emailContact : emailContacts) {
                        for (Email email : emailContact.getEmails()) {
                            contactItems.add(new ContactItem(null, email.getAddress(), emailContact.getDisplayName(), ContactUtils.getEmailLabel(email, getString(R.string.contact_label_email)), emailContact.getPhotoUri(), false));
                        }
                    }
                    contacts.addAll(emailContacts);
                }

                // Sort
                Collections.sort(contactItems, (o1, o2) -> {
                    // Orders by display name, ignoring case. Names that differ only in case
                    // count as one name. Within a name (equal ignoring case), ZOLEO numbers come
                    // first, and an email entry is placed after
                    // a ZOLEO number. Other entries compare by their text, ignoring case; since
                    // '+' sorts before letters, a plain number usually precedes an email.
                    if (o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()) == 0) {
                        // Example for one name "Ann" with items: ZOLEO +1555, plain +1666 and
                        // ann@x. The ZOLEO number wins the flag check. Then +1666 against ann@x
                        // compares the texts, and '+' sorts before 'a', so the result is +1555,
                        // +1666, ann@x.
                        if (o1.getPhoneNumber() == null) {
                            if (o2.getPhoneNumber() != null && o2.isZoleoAccount()) { // Email address should be the last item under a name
                                return 1;
                            } else { // Sort by email addresses
                                if (o2.getPhoneNumber() == null) { // Use the email addresses of the item being compared in order to avoid a null pointer exception
                                    // Two emails under one name are ordered by address, ignoring
                                    // case.
                                    return o1.getEmailAddress().compareToIgnoreCase(o2.getEmailAddress());
                                } else {
                                    return o1.getEmailAddress().compareToIgnoreCase(o2.getPhoneNumber());
                                }
                            }
                        } else {
                            // The ZOLEO flag is checked before any text comparison, so a ZOLEO
                            // number precedes every other entry with the same name.
                            if (o1.isZoleoAccount() && !o2.isZoleoAccount()) { // Phone numbers with Zoleo accounts should be listed first
                                return -1;
                            } else if (!o1.isZoleoAccount() && o2.isZoleoAccount()) {
                                return 1;
                            } else { // Sort by phone numbers
                                // Reached only by a non-ZOLEO number. An email on the other side
                                // is compared by its address text.
                                if (o2.getPhoneNumber() == null) {
                                    return o1.getPhoneNumber().compareToIgnoreCase(o2.getEmailAddress());
                                } else {
                                    return o1.getPhoneNumber().compareToIgnoreCase(o2.getPhoneNumber());
                                }
                            }
                        }
                    } else {
                        // Different names are ordered by display name, ignoring case, before any
                        // of the tie rules apply.
                        return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
                    }
                });

                return contactItems;
            } catch (IllegalStateException e) { // getString may throw IllegalStateException when not attached to a context
                // Any other detach during the query or sort ends up here, and the method returns
                // null.
                L.e(TAG, "Not attached to a context");
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ContactItem> contacts) {
            L.d(TAG, "Finished obtaining contacts, size: " + (contacts == null ? 0 : contacts.size()));
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                if (contacts != null) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            // The first fill animates the list in. Later fills reapply the current
                            // search text so a refreshed list stays filtered.
                            if (contactsAdapter.getItemCount() == 0) {
                                contactsAdapter.updateData(contacts);
                                rvContacts.scheduleLayoutAnimation();
                            } else {
                                contactsAdapter.updateData(contacts);
                                contactsAdapter.getFilter().filter(searchView.getSearchEditText().getText().toString().trim());
                            }
                        });
                    }
                }
            }

            // Called even when the result was dropped, so a pending request is not lost.
            shouldScheduleAnotherRun();
        }

        /**
         * During this operation updatePermissionViews() may have been called and set pendingRequestToLoadZoleoContact to true. If that is
         * the case then we should schedule another contact load on the main thread.
         */
        private void shouldScheduleAnotherRun() {
            L.d(TAG, "AsyncZoleoContactLoader should we schedule another run due to pending request: " + pendingRequestToLoadZoleoContact);
            // The call is posted instead of run directly. AsyncTask marks itself FINISHED only
            // after onPostExecute returns, so the deferred updatePermissionViews can start a new
            // loader.
            if (pendingRequestToLoadZoleoContact) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updatePermissionViews();
                        }
                    });
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        // Views are bound here; onStart later calls updatePermissionViews, which relies on these
        // fields being set.
        View view = inflater.inflate(R.layout.fragment_newmessage, container, false);

        // Chats Toolbar
        ivBack = view.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> {
            // The back arrow posts a ChatsTransactionEvent naming ChatsContainerFragment.CHATS_TAG
            // with a null second argument.
            EventBus.getDefault().post(new ChatsTransactionEvent(ChatsContainerFragment.CHATS_TAG, null));
        });
        chatsToolbar = view.findViewById(R.id.chatsToolbar);

        clContacts = view.findViewById(R.id.clContacts);
        fabContinue = view.findViewById(R.id.fabContinue);
        progressBar = view.findViewById(R.id.progressBar);
        tvContactPermissionRequired = view.findViewById(R.id.tvContactPermissionRequired);
        tvContactsPermanentlyDenied = view.findViewById(R.id.tvContactsPermanentlyDenied);
        btnRequestContactPermission = view.findViewById(R.id.btnRequestContactPermission);
        btnContactsPermanentlyDenied = view.findViewById(R.id.btnContactsPermanentlyDenied);

        // A plain deny clears the permanent flag and shows the request prompt again. A
        // forever-deny switches to the settings prompt, since asking again would not show a
        // dialog.
        btnRequestContactPermission.setOnClickListener(v -> {
            if (getActivity() != null) {
                KotlinPermissions.with(getActivity())
                        .permissions(Manifest.permission.READ_CONTACTS)
                        .onAccepted(permissions -> {
                            L.d(TAG, "Permission Accepted: " + TextUtils.join(", ", permissions));
                            contactsPermanentlyDenied = false;
                            updatePermissionViews();
                        })
                        .onDenied(permissions -> {
                            L.d(TAG, "Permission denied: " + TextUtils.join(", ", permissions));
                            contactsPermanentlyDenied = false;
                            updatePermissionViews();
                        })
                        .onForeverDenied(permissions -> {
                            L.d(TAG, "Permission forever denied: " + TextUtils.join(", ", permissions));
                            contactsPermanentlyDenied = true;
                            updatePermissionViews();
                        })
                        .ask();
            }
        });

        // Once permanently denied, the only route left is the system settings screen.
        btnContactsPermanentlyDenied.setOnClickListener(v -> {
            Context context = getContext();
            if (context != null) {
                SystemUtils.openSettings(context);
            }
        });

        rvContacts = view.findViewById(R.id.rvContacts);
        rvContacts.setLayoutManager(new LinearLayoutManager(getContext()));
        rvContacts.setHasFixedSize(true);
        contactsAdapter = new ContactsAdapter(getContext());
        // Stable ids let the RecyclerView keep item identity across updateData calls.
        contactsAdapter.setHasStableIds(true);
        rvContacts.setAdapter(contactsAdapter);

        // Init Search View
        searchView = view.findViewById(R.id.searchView);

        // The divider and search icon and hint are set only when a context is available.
        Context context = getContext();
        if (context != null) {
            // Init Divider
            DividerItemDecoration decoration = new DividerItemDecoration(getContext(),
                    DividerItemDecoration.VERTICAL);
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.divider_contacts_recycler);
            if (drawable != null) {
                decoration.setDrawable(drawable);
            }
            rvContacts.addItemDecoration(decoration);

            // Init Search EditText
            searchView.setBackIconDrawable(ContextCompat.getDrawable(context, R.drawable.direction_left_dark));
            searchView.setHint(getString(R.string.messaging_text_typeANameOrNumber));
        }

        // Get Search View show button
        ivSearch = view.findViewById(R.id.ivSearch);
        // Opens the search bar only if it is closed, so a second tap does nothing.
        ivSearch.setOnClickListener(v -> {
            if(!searchView.isSearchOpen()) {
                searchView.showSearch();
            }
        });

        searchView.setOnQueryTextListener(new SimpleSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                L.d(TAG, "Search Submit:" + query);
                // Submitting only hides the keyboard; filtering already happened as the text
                // changed. Returning true marks the submit as handled.
                if (inputMethodManager.isActive())
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                L.d(TAG, "Search text changed:" + newText.trim());
                // The filter is reapplied on every keystroke with trimmed text.
                contactsAdapter.getFilter().filter(newText.trim());

                return false;
            }

            @Override
            public boolean onQueryTextCleared() {
                L.d(TAG, "Search text cleared");
                contactsAdapter.getFilter().filter("");
                return false;
            }
        });

        // Tab Layout Filter
        TabLayout tlContactFilters = view.findViewById(R.id.tlContactFilters);

        // Tabs are added in the order of the ContactFilter constants (0 all, 1 ZOLEO app, 2 email,
        // 3 SMS), because the tab position is passed straight to the adapter.
        tlContactFilters.addTab(tlContactFilters.newTab().setText(getString(R.string.messaging_text_all)));
        tlContactFilters.addTab(tlContactFilters.newTab().setText(getString(R.string.messaging_text_zoleoApp)));
        tlContactFilters.addTab(tlContactFilters.newTab().setText(getString(R.string.messaging_text_email)));
        tlContactFilters.addTab(tlContactFilters.newTab().setText(getString(R.string.messaging_text_sms)));

        tlContactFilters.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                contactsAdapter.setContactFilter(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    /**
     * Returns true only when it consumed the press by closing the search; false lets the caller
     * handle back.
     */
    public boolean onBackPressed() {
        L.v(TAG, "onBackPressed");

        // check if this fragment is the visible one - otherwise we don't handle backPress
        if (!getUserVisibleHint() || !isVisible()) {
            L.d(TAG, "ChatsNewMessageFragment NOT Visible - ignoring");
            return false;
        }
        L.d(TAG, "Back Pressed - ChatsNewMessageFragment Visible");

        // If search view is not in use, back press is not handled here
        if(searchView != null && searchView.isSearchOpen()) {
            L.d(TAG, "Search open - Closing search");
            // Closing the search does not reset the adapter filter, so the empty filter below
            // restores the full list.
            searchView.closeSearch(true);
            L.d(TAG, "Clearing search text");
            contactsAdapter.getFilter().filter("");
            return true;
        }

        return false;
    }

    ////////////////////////// Event Listeners //////////////////////////

    @Subscribe
    public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
        L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing())
            activity.runOnUiThread(() -> updateMarginsForStatusBar(event.visibility == View.VISIBLE));
    }

    @Subscribe
    public void onLinkedStateChangedEvent(LinkedStateChangedEvent event) {
        // Linking changes which contacts the loader includes (unmatched numbers and emails), so
        // the list is reloaded.
        L.i(TAG, "received LinkedStateChangedEvent: " + event.linked);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(this::updatePermissionViews);
    }

    @Subscribe
    public void onContactSyncCompletedEvent(ContactSyncCompletedEvent event) {
        // A finished sync can change device contacts, so the list is reloaded through
        // updatePermissionViews.
        L.i(TAG, "received ContactSyncCompletedEvent");

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(this::updatePermissionViews);
    }

    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                // Restyles the toolbar and its back and search icons for the current SOS state, on
                // the UI thread.
                SOSUtils.updateSOSModeToolbar(getContext(), chatsToolbar, new ImageView[]{ivBack, ivSearch});
            });
        }
    }
}

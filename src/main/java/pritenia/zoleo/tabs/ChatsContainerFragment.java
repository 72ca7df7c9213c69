/*
 * Hosts the chats tab's screens in a child container and switches among three of them: the chat
 * list (ChatsFragment), a conversation (ChatsConversationFragment) and a new-message screen
 * (ChatsNewMessageFragment). mFragment holds the child in front, and the static currentFragmentTag
 * records its kind. setView commits each new screen onto the child back stack, and popBackStack
 * takes the top one off again. Navigation requests arrive as sticky ChatsTransactionEvent posts,
 * and back presses arrive through MainActivity's listener list; both are hooked up only between
 * onStart and onStop.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.L;
import pritenia.zoleo.R;
import pritenia.zoleo.events.ChatsTransactionEvent;

public class ChatsContainerFragment extends Fragment implements BackPressedListener {

    //properties
    private static final String TAG = ChatsContainerFragment.class.getSimpleName();
    /**
     * Screen kinds carried by ChatsTransactionEvent and stored in currentFragmentTag. They are
     * also appended to the child fragment tags and back-stack names.
     */
    public static final int CHATS_TAG = 0;
    public static final int CONVERSATION_TAG = 1;
    public static final int NEW_MESSAGE_TAG = 2;

    /**
     * Set in onStart, before EventBus registration. The event handler uses it without a null
     * check, so it relies on onStart having found a context.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Base for child tags and back-stack names. For example, a conversation is added as
     * "chats_container1".
     */
    private static final String CHATS_CONTAINER_FRAGMENT_TAG = "chats_container";

	//fragment
    private Fragment mFragment;

	//views
    private View flChatsContainer;

    /**
     * Static, so one value is shared by every instance and lasts as long as the process. It is set
     * only by updateCurrentFragmentTabFromFragment.
     */
    public static int currentFragmentTag = CHATS_TAG;

    public static ChatsContainerFragment newInstance() { return new ChatsContainerFragment(); }

    public ChatsContainerFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view;

        L.v(TAG,"onCreateView");

        view = inflater.inflate(R.layout.fragment_container_chats, container, false);

        flChatsContainer = view.findViewById(R.id.flChatsContainer);

        // mFragment survives view recreation. setView adds it only when it is not added yet; an
        // added one stays in the child fragment manager and gets its view back from it.
        if(mFragment == null) {
            mFragment = new ChatsFragment();
        }

        if(!mFragment.isAdded()) {
            setView(mFragment);
        }

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        L.v(TAG,"onStart");

        // The service is looked up only once, on the first start that has a context.
        if (mInputMethodManager == null) {
            L.d(TAG,"Loading input method manager");
            Context context = getContext();
            if(context != null) {
                mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            }
        }

        // The guard avoids registering twice. Because the subscriber is sticky, a
        // ChatsTransactionEvent posted while this fragment was stopped is delivered as soon as it
        // registers here.
        if (!EventBus.getDefault().isRegistered(this)) {
            L.d(TAG, "Registering eventbus");
            EventBus.getDefault().register(this);
        }

        // The host activity must be a MainActivity, or this cast fails.
        FragmentActivity activity = getActivity();
        if(activity != null) {
            ((MainActivity) activity).addBackPressedListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        L.v(TAG,"onStop");

        // Undoes onStart, so while stopped this fragment receives neither back presses nor events.
        FragmentActivity activity = getActivity();
        if(activity != null) {
            ((MainActivity) activity).removeBackPressedListener(this);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            L.d(TAG, "Unregistering eventbus");
            EventBus.getDefault().unregister(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        L.v(TAG,"onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        L.v(TAG,"onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.v(TAG,"onDestroy");
    }

    /**
     * Acts only while this tab is shown and visible. A conversation is popped. The new-message
     * screen first gets the press and is popped only if it does not handle it. Both of these cases
     * return true, and the chat list's own answer is returned otherwise.
     */
    @Override
    public boolean onBackPressed() {
        L.v(TAG,"onBackPressed");
        if(getUserVisibleHint() && isVisible()) {
            L.d(TAG,"Back Pressed - Chats Visible");
            if(mFragment instanceof ChatsConversationFragment) {
                L.d(TAG, "Resetting to chats fragment");
                popBackStack();
                return true;
            }else if(mFragment instanceof ChatsNewMessageFragment) {
                L.d(TAG, "Sending back to new_message_fragment");
                if(!((ChatsNewMessageFragment)mFragment).onBackPressed()){
                    popBackStack();
                }
                return true;
            }else{
                //we are in chats fragment, send the back command to it!
                return ((ChatsFragment)mFragment).onBackPressed();
            }
        }else{
            L.d(TAG,"Chats NOT Visible - ignoring");
            return false;
        }
    }

    /**
     * The pop runs immediately, so the child list already lacks the popped screen. For example,
     * [list, conversation] becomes [list], and index 0 makes the list the front child before its
     * onStart is called and the tag is updated.
     */
    private void popBackStack(){
        L.d(TAG, "Popping backstack");
        getChildFragmentManager().popBackStackImmediate();
        int idx = getChildFragmentManager().getFragments().size() > 0 ? (getChildFragmentManager().getFragments().size() - 1) : getChildFragmentManager().getFragments().size();
        mFragment = getChildFragmentManager().getFragments().get(idx);
        mFragment.onStart();
        updateCurrentFragmentTabFromFragment();
    }

    /**
     * mFragment and the tag are updated first, so the choice below follows the incoming screen.
     * The chat list replaces the container's content, while a conversation or new-message screen
     * is added on top, leaving the list under it for popBackStack. commitAllowingStateLoss lets
     * the commit run even after state was saved.
     */
    private void setView(Fragment fragment){
        L.v(TAG,"setView: id: " + fragment.getId() + ", currentFragmentTag: " + currentFragmentTag);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        mFragment = fragment;
        updateCurrentFragmentTabFromFragment();

        if(currentFragmentTag == CHATS_TAG){
            fragmentTransaction.replace(R.id.flChatsContainer, fragment, CHATS_CONTAINER_FRAGMENT_TAG + currentFragmentTag).setTransition(FragmentTransaction.TRANSIT_NONE)
                    .addToBackStack(CHATS_CONTAINER_FRAGMENT_TAG + currentFragmentTag);
        }else {
            fragmentTransaction.add(R.id.flChatsContainer, fragment, CHATS_CONTAINER_FRAGMENT_TAG + currentFragmentTag).setTransition(FragmentTransaction.TRANSIT_NONE)
                    .addToBackStack(CHATS_CONTAINER_FRAGMENT_TAG + currentFragmentTag);
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * A fragment of any other type leaves currentFragmentTag unchanged.
     */
    private void updateCurrentFragmentTabFromFragment() {

        if(mFragment instanceof ChatsFragment){
            currentFragmentTag = CHATS_TAG;
            L.d(TAG,"Current fragment = CHATS");
        }else if(mFragment instanceof ChatsConversationFragment){
            currentFragmentTag = CONVERSATION_TAG;
            L.d(TAG,"Current fragment = CONVERSATION");
        }else if(mFragment instanceof ChatsNewMessageFragment){
            currentFragmentTag = NEW_MESSAGE_TAG;
            L.d(TAG, "Current fragment = NEW MESSAGE");
        }

    }

    /**
     * The sticky subscription receives the last event posted even before registration. Removing it
     * means the next registration after a stop does not replay the same navigation.
     */
    @Subscribe(sticky = true)
    public void onChatsTransactionEvent(ChatsTransactionEvent event){
        L.i(TAG,"ChatsTransactionEvent received: " + event.fragmentTag);
        // We responded to this event; tell EventBus to stop delivering it
        EventBus.getDefault().removeStickyEvent(event);
        L.d(TAG, "ChatsTransactionEvent - removed sticky event");

        // The work is moved to the UI thread because EventBus calls this on the poster's thread by
        // default. With no activity the event is dropped, having already been removed.
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {

                if(event.fragmentTag == CONVERSATION_TAG) {
                    L.d(TAG,"event.fragmentTag == CONVERSATION_TAG");

                    L.d(TAG,"Hiding keyboard");
                    if (mInputMethodManager.isActive()) {
                        mInputMethodManager.hideSoftInputFromWindow(flChatsContainer.getWindowToken(), 0);
                    }

                    // The new-message screen is removed and its back-stack entry popped before the
                    // conversation is pushed, so back from the conversation leads to the chat
                    // list.
                    if (mFragment instanceof ChatsNewMessageFragment) {
                        L.d(TAG,"mFragment instanceof ChatsNewMessageFragment");
                        //we are in a new message fragment so with a new conversation set the details.
                        L.d(TAG,"Removing new message fragment from backstack");
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.remove(mFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.commitAllowingStateLoss();
                        getChildFragmentManager().popBackStack();
                        //so we need to create a new conversation fragment initialised with the new details and set view.
                        ChatsConversationFragment conversationFragment = new ChatsConversationFragment();
                        conversationFragment.setDetails(event.contactInfo);
                        setView(conversationFragment);

                    } else if (mFragment instanceof ChatsConversationFragment) {
                        L.d(TAG,"mFragment instanceof ChatsConversationFragment");
                        //we are in a conversation fragment so set the details on the current fragment.
                        L.d(TAG,"calling setDetails to current fragment instead");
                        ((ChatsConversationFragment) mFragment).setDetails(event.contactInfo);

                    } else {
                        L.d(TAG,"mFragment instanceof ChatsFragment?");
                        L.d(TAG,"Creating new ChatsConversationFragment and calling setDetails");
                        //we are in the chats fragment so open a new conversation fragment with the details.
                        ChatsConversationFragment conversationFragment = new ChatsConversationFragment();
                        conversationFragment.setDetails(event.contactInfo);
                        setView(conversationFragment);
                    }
                }else if(event.fragmentTag == NEW_MESSAGE_TAG){
                    if(mInputMethodManager.isActive()){
                        mInputMethodManager.hideSoftInputFromWindow(flChatsContainer.getWindowToken(), 0);
                    }
                    //open a new chat fragment to send a new message from
                    setView(new ChatsNewMessageFragment());
                }else{
                    // Only one level is popped. For example, a conversation over the list returns
                    // to the list, and a request while the list is already in front does nothing.
                    if(event.fragmentTag == CHATS_TAG){
                        //we are opening the chats tab.. check current location here..
                        if(currentFragmentTag != CHATS_TAG){
                            //first popBack any fragments
                            popBackStack();
                        }
                    }
                }
            });
        }
    }
}

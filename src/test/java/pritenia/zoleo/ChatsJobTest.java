/*
 * Runs the chats tab of MainActivity under Robolectric with the JobTestBase helpers. Incoming
 * messages are written straight into MessageData and contacts go through the contacts helper; the
 * screens are then worked by clicks, touch events and typed searches. The tests cover the
 * conversation list with its unread badge and search, and deleting a conversation while searched
 * or offline. They also cover starting a message to a contact, a number or an email, the fast
 * scroller over a nameless contact, and resending, copying, locating and deleting messages. A Peer
 * sends and reads as another account, and an offline conversation deletion waits in MTDeletionData
 * until connectivity returns.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import io.realm.Sort;

import pritenia.core.DateTimeUtils;
import pritenia.core.MessageDirection;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MTDeletionData;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MessagePosition;
import pritenia.rest.service.model.MessageProperties;
import pritenia.zoleo.tabs.ChatsConversationFragment;
import pritenia.zoleo.tabs.ChatsFragment;
import pritenia.zoleo.tabs.ChatsNewMessageFragment;
import pritenia.zoleo.tabs.MainActivity;

/** The chats tab, a new message, and the actions on messages and conversations. */
public class ChatsJobTest extends JobTestBase {

    /**
     * Stores an unread incoming message directly in MessageData, with the given sender, text and
     * time, as if it had already arrived.
     */
    private static void received(int id, String from, String text, long time) {
        MessageData.addOrUpdateMessage(new MessageModel(id, 100L + id, time, 0, null, null, text, false, null,
                "15550101", from, from, null, null, 1, 5, null, null, MessageDirection.MT_MESSAGE));
    }

    /** Drags a finger across the row from fromX to toX (a tap where they are the same), then lets the row settle. */
    private void drag(View row, float fromX, float toX) {
        // All events share the down time t. Each move goes a further quarter of the way, 10 ms
        // apart, so a drag from 90% to 20% of the width passes 72.5%, 55%, 37.5% and 20%.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        for (int i = 1; i <= 4; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 20, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 20, 0));
        // Lets 1000 ms pass so the row can settle before the caller checks it.
        advance(1000);
    }

    @Test
    public void conversationsAreListedWithTheUnreadBadgeSearchedAndOpened() {
        signUpWithAnaAndBoSaved();
        received(1, "+15550102", "Hello", 1000);
        received(2, "+15550102", "Are you there?", 2000);
        received(3, "+15550103", "Hi", 3000);

        MainActivity main = launch(MainActivity.class);
        ChatsFragment chats = shown(main, ChatsFragment.class);
        RecyclerView list = chats.getView().findViewById(R.id.rvChats);
        // There are two rows: the first two messages share a sender and form one conversation.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        TabLayout tabs = main.findViewById(R.id.tlMain);
        // The chats tab badge counts unread messages across conversations: 2 + 1 = 3.
        assertEquals(3, tabs.getTabAt(0).getBadge().getNumber());

        searchForAna(chats.getView(), list);
        assertEquals("Ana", ((TextView) list.getChildAt(0).findViewById(R.id.tvConversationTitle)).getText().toString());

        // A tap on the row opens the conversation, which reads it: Bo's message is left unread.
        drag(list.getChildAt(0), 100, 100);
        assertEquals("Ana", text(shown(main, ChatsConversationFragment.class), R.id.tvToolbarTitle));
        // After the opened conversation is read, the badge falls to the other conversation's
        // single message.
        waitFor(() -> tabs.getTabAt(0).getBadge().getNumber() == 1);
    }

    @Test
    public void conversationDeletedWhileSearchedLeavesTheList() {
        signUpWithAnaAndBoSaved();
        received(1, "+15550102", "Hello", 2000);
        received(2, "+15550103", "Hi", 3000);
        View chats = shown(launch(MainActivity.class), ChatsFragment.class).getView();
        RecyclerView list = chats.findViewById(R.id.rvChats);
        // Waiting for both rows and a hidden progress bar keeps a late reload from rebinding the
        // list after the search.
        waitFor(() -> list.getChildCount() == 2 && chats.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        searchForAna(chats, list);

        // Offline, the delete removes the row at once from the filtered list, leaving that list
        // empty.
        setOnline(false);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDeleteConversation).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Signs up and saves the contacts Ana (+15550102) and Bo (+15550103), readable by the app. */
    private void signUpWithAnaAndBoSaved() {
        signUp("+15550101", "Me");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.addPhone(contacts.addContact("Ana"), "555-0102", "+15550102", 2, null);
        contacts.addPhone(contacts.addContact("Bo"), "555-0103", "+15550103", 2, null);
    }

    /** Types "ana" into the chats search and waits for the one row left. */
    private void searchForAna(View chats, RecyclerView list) {
        chats.findViewById(R.id.ivSearch).performClick();
        ((SimpleSearchView) chats.findViewById(R.id.searchView)).getSearchEditText().setText("ana");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        idle();
    }

    private Peer ana;

    private ChatsConversationFragment pick(MainActivity main, String typed) {
        shown(main, ChatsFragment.class).getView().findViewById(R.id.fabNewMessage).performClick();
        idle();
        ChatsNewMessageFragment picker = shown(main, ChatsNewMessageFragment.class);
        RecyclerView list = picker.getView().findViewById(R.id.rvContacts);
        // Typed text filters the picker; a typed number or email becomes the first row to pick.
        if (typed != null) ((SimpleSearchView) picker.getView().findViewById(R.id.searchView)).getSearchEditText().setText(typed);
        // Unlinked, only numbers of accounts are listed: Ana's, once the contacts are looked up.
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.clContact).performClick();
        idle();
        return shown(main, ChatsConversationFragment.class);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void newMessageGoesToAContactANumberOrAnEmail() {
        ana = new Peer("+15550102", "Ana");
        signUp("+15550101", "Me");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.addPhone(contacts.addContact("Ana"), "555-0102", "+15550102", 2, null);
        MainActivity main = launch(MainActivity.class);

        ChatsConversationFragment chat = pick(main, null);
        assertEquals("Ana", text(chat, R.id.tvToolbarTitle));
        assertEquals("+15550102", text(chat, R.id.tvToolbarSubtitle));

        chat.getView().findViewById(R.id.ivBack).performClick();
        idle();
        // A typed number with no contact opens a chat titled with the number itself.
        chat = pick(main, "+15550199");
        assertEquals("+15550199", text(chat, R.id.tvToolbarTitle));
        chat.getView().findViewById(R.id.ivBack).performClick();
        idle();
        // An email address is taken the same way.
        assertEquals("bo@example.com", text(pick(main, "bo@example.com"), R.id.tvToolbarTitle));
    }

    @Test
    public void fastScrollerPassesAContactWithoutAName() {
        signUp("+15550101", "Me");
        // Linked, every number is listed: one saved without a name, then enough to scroll.
        connectAndLinkDevice();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.addPhone(contacts.addContact(""), "555-0110", "+15550110", 2, null);
        // Numbers 11 to 29 add 19 named contacts, so together with the nameless one the list holds
        // 20.
        for (int i = 11; i < 30; i++) contacts.addPhone(contacts.addContact("Contact " + i), "555-01" + i, "+155501" + i, 2, null);
        MainActivity main = launch(MainActivity.class);
        shown(main, ChatsFragment.class).getView().findViewById(R.id.fabNewMessage).performClick();
        idle();
        RecyclerView list = shown(main, ChatsNewMessageFragment.class).getView().findViewById(R.id.rvContacts);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        idle();

        // A finger on the scroller at the top, over the contact without a name, shows its bubble.
        long t = SystemClock.uptimeMillis();
        // A touch at the right edge, one pixel from the top, lands on the fast scroller over the
        // first row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 1, 1, 0));
        // Drawing the list draws the scroller and its bubble for the touched first row, whose name
        // is empty.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.tvContactDisplayName)).getText().toString());
    }

    /** The conversation with Ana, holding what the internet sync brought and a message of mine that failed. */
    private ChatsConversationFragment chatWithAna() throws Exception {
        ana = new Peer("+15550102", "Ana");
        signUp("+15550101", "Me");
        // The message is stored locally as FAILED so the message menu can offer to resend it.
        MessageData.addOrUpdateMessage(new MessageModel(1, null, 1000, 0, null, null, "Lost one", true, ana.phone,
                ana.phone, "15550101", ana.phone, null, null, 1, MessageStatus.FAILED, null, null, MessageDirection.MO_MESSAGE));
        // The peer sends a message with a position; it arrives here through the sync that
        // connectivityChanged starts.
        ana.send(new MOMessageRequest("AppToAppMessage", DateTimeUtils.getUTCDateFromTimestamp(2000), "44.64880, -63.57520", new MessagePosition(44.6488f, -63.5752f),
                new MessageProperties(null, null, "+15550101", "15550102", "2000", "44.6488", "-63.5752"), "+15550101"));
        connectivityChanged();
        // There are two messages once synced: the failed one and the peer's.
        waitFor(() -> MessageData.getAllMessages("timestamp", Sort.ASCENDING).size() == 2);
        ChatsConversationFragment chat = openChat(launch(MainActivity.class), "Ana", ana.phone, 0);
        waitFor(() -> ((RecyclerView) chat.getView().findViewById(R.id.rvMessages)).getChildCount() == 2);
        return chat;
    }

    private static View row(ChatsConversationFragment chat, int position) {
        return ((RecyclerView) chat.getView().findViewById(R.id.rvMessages)).getChildAt(position);
    }

    /** Long-presses the row and picks the menu item shown at that place. */
    private void menu(View row, int item) {
        row.performLongClick();
        idle();
        // The long press shows a popup; its content is walked down through first children to the
        // ListView of items.
        View items = shadowOf(app).getLatestPopupWindow().getContentView();
        while (!(items instanceof ListView)) items = ((ViewGroup) items).getChildAt(0);
        ((ListView) items).performItemClick(null, item, 0);
        idle();
    }

    @Test
    public void messagesAreResentCopiedAndTheirLocationOpened() throws Exception {
        ChatsConversationFragment chat = chatWithAna();

        row(chat, 1).performClick();
        // A tap on the peer's message opens a geo URI with six decimals; the floats 44.6488f and
        // -63.5752f print as 44.648800 and -63.575199.
        assertEquals("geo:44.648800,-63.575199?q=44.648800,-63.575199", shadowOf(chat.getActivity()).getNextStartedActivity().getDataString());
        // Menu item 0 on that row copies the location text as it was sent.
        menu(row(chat, 1), 0);
        assertEquals("44.64880, -63.57520", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        // Item 1 on the failed message resends it: its status turns SENT and the peer's inbox gets
        // the text.
        menu(row(chat, 0), 1);
        waitFor(() -> MessageData.getAllMessages("timestamp", Sort.ASCENDING).get(0).getStatus() == MessageStatus.SENT);
        assertEquals("Lost one", ana.inbox()[0].getMessageText());
    }

    @Test
    public void messageIsDeletedOnlineAndTheConversationOnceBackOnline() throws Exception {
        ChatsConversationFragment chat = chatWithAna();
        // The path of this account's incoming messages on the backend, read below as the account
        // to check the server copy.
        String inbox = "zoleo/" + SettingsPrefs.messagingAccountDeviceId + "/mtmessages/0";

        // Deleting while online removes the message locally, and the empty list read from the
        // backend shows it is gone there too.
        row(chat, 1).findViewById(R.id.ivDeleteMessage).performClick();
        waitFor(() -> MessageData.getAllMessages("timestamp", Sort.ASCENDING).size() == 1);
        assertEquals("[]", asAccount(SettingsPrefs.messagingAccountDeviceId, Api210RestClient.apiKey, "GET", inbox, null));

        MainActivity main = (MainActivity) chat.getActivity();
        chat.getView().findViewById(R.id.ivBack).performClick();
        idle();
        View chats = shown(main, ChatsFragment.class).getView();
        RecyclerView list = chats.findViewById(R.id.rvChats);
        // The list settles first: a reload landing after the swipe would rebind the row.
        waitFor(() -> list.getChildCount() == 1 && chats.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Offline, the conversation deletion goes into the queue instead of to the server.
        setOnline(false);
        // A left swipe uncovers the delete button behind the row, and opens nothing.
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        View delete = row.findViewById(R.id.ivDeleteConversation);
        // Dragging from 90% to 20% of the width makes the left swipe.
        drag(row, row.getWidth() * 0.9f, row.getWidth() * 0.2f);
        // The row's last child is shifted left by the delete button's width, within half a pixel.
        assertEquals(-delete.getWidth(), row.getChildAt(row.getChildCount() - 1).getTranslationX(), 0.5f);
        // The chats list is still the fragment shown, so the swipe opened nothing.
        shown(main, ChatsFragment.class);
        delete.performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        // The queued deletion names the peer's number, and the remaining message is kept but
        // flagged for deletion.
        assertEquals(ana.phone, MTDeletionData.getNextDeletion().getContact());
        assertTrue(MessageData.getAllMessages("timestamp", Sort.ASCENDING).get(0).isFlaggedForDeletion());

        // Back online, the connectivity change runs the queue: the message is removed and the
        // queue is emptied.
        setOnline(true);
        connectivityChanged();
        waitFor(() -> MessageData.getAllMessages("timestamp", Sort.ASCENDING).isEmpty() && MTDeletionData.getNextDeletion() == null);
    }
}

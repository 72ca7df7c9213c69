package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import io.realm.Sort;
import pritenia.core.DateTimeUtils;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;
import pritenia.core.message.AccessionData;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.rest.service.model.MessageProperties;
import pritenia.zoleo.tabs.MainActivity;

/** Messages from another account, over the satellite and by the internet sync. */
public class MessageReceiveJobTest extends JobTestBase {
    /**
     * me is created after ana, so the prefs and the api key that signUp leaves behind belong to
     * ME, which makes this phone the ME account.
     */
    private static final String ME = "+15550101";
    private Peer ana;
    private Peer me;

    @Before
    public void twoAccounts() {
        ana = new Peer("+15550102", "Ana");
        me = new Peer(ME, "Me");
        // Ana's number is marked as an app user so texts to it go app to app; the contact row and
        // the permission let the app show the name Ana, which the notification-title checks depend
        // on.
        ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel(ana.phone));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.addPhone(contacts.addContact("Ana"), "555-0102", ana.phone, 2, null);
    }

    /**
     * Scans every stored message in messageId order and keeps the exact text matches, so a
     * duplicate shows up as a list longer than one.
     */
    private static List<MessageModel> withText(String text) {
        List<MessageModel> found = new ArrayList<>();
        for (MessageModel message : MessageData.getAllMessages("messageId", Sort.ASCENDING)) {
            if (text.equals(message.getTextAsString())) found.add(message);
        }
        return found;
    }

    /**
     * String.valueOf turns a missing title into the text "null" rather than failing.
     */
    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /**
     * Fetches Ana's MT messages from the backend as Ana; an IOException becomes an assertion
     * failure so the method can run inside waitFor.
     */
    private boolean anaGot(String type) {
        try {
            for (MTMessageListResponse mt : ana.inbox()) {
                if (type.equals(mt.getMessageType())) return true;
            }
            return false;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void satelliteMessageIsStoredOnceNotifiedAcknowledgedAndClearedFromTheDevice() throws Exception {
        connectAndLinkDevice();
        // Offline, the receipt goes back over the satellite too.
        setOnline(false);
        MainActivity main = launch(MainActivity.class);
        // The send time is one minute in the past.
        long sent = System.currentTimeMillis() - 60000;
        // The gateway hands the same message over twice.
        ana.sendText(ME, "Over the hill", sent);
        ana.sendText(ME, "Over the hill", sent);

        click(main, R.id.btnStatusBarSendReceive);
        // Waits until the message is stored and no accession id is left queued for deletion on the
        // device.
        waitFor(() -> !withText("Over the hill").isEmpty() && AccessionData.getNextMTAccessionIdForDeletion() == null);
        // One more second lets follow-up work finish before the counts are taken.
        advance(1000);

        // The duplicate handed over by the gateway is stored only once, and notified only once.
        assertEquals(1, withText("Over the hill").size());
        assertEquals(MessageStatus.RECEIVED, withText("Over the hill").get(0).getStatus());
        assertEquals(1, Collections.frequency(notificationTitles(), "Ana"));
        waitFor(() -> anaGot("AppToAppDeliveryReceipt"));
    }

    @Test
    public void satelliteMessageForTheOpenConversationIsReadThere() throws Exception {
        connectAndLinkDevice();
        MainActivity main = launch(MainActivity.class);
        // The conversation is opened before the message arrives.
        openChat(main, "Ana", ana.phone, 0);
        ana.sendText(ME, "I see you", System.currentTimeMillis());

        click(main, R.id.btnStatusBarSendReceive);
        waitFor(() -> !withText("I see you").isEmpty());
        // The unread count reaching zero shows that the open conversation marked the message read,
        // and no notification is posted for Ana.
        waitFor(() -> MessageData.getTotalUnreadCount() == 0);
        assertFalse(notificationTitles().contains("Ana"));
    }

    @Test
    public void deliveryReceiptOverTheSatelliteMarksMyMessageDelivered() throws Exception {
        connectAndLinkDevice();
        setOnline(false);
        MainActivity main = launch(MainActivity.class);
        send(openChat(main, "Ana", ana.phone, 0), "Did you get this?");
        // Waits until the message is sent over the satellite; its stored timestamp then becomes
        // the reference that the receipt carries.
        waitFor(() -> !withText("Did you get this?").isEmpty() && withText("Did you get this?").get(0).getStatus() == MessageStatus.SENT);

        // Ana's app reads it and answers with a receipt addressed as the message was.
        long time = withText("Did you get this?").get(0).getTimestamp();
        // The receipt's properties hold Ana's number without the plus, ME, and the original
        // timestamp as text, in the same layout sendText uses.
        ana.send(new MOMessageRequest("AppToAppDeliveryReceipt", DateTimeUtils.getUTCDateFromTimestamp(System.currentTimeMillis()), null, null,
                new MessageProperties(null, null, "15550102", ME, String.valueOf(time), null, null), ME));
        click(main, R.id.btnStatusBarSendReceive);

        waitFor(() -> withText("Did you get this?").get(0).getStatus() == MessageStatus.DELIVERED);
    }

    @Test
    public void internetSyncBringsMessagesThenNotifiesAndAcknowledgesNewOnes() throws Exception {
        // Timestamps of 1000 and 2000 ms make both texts history that predates the first sync.
        me.sendText(ana.phone, "Sent from the web", 1000);
        ana.sendText(ME, "Old news", 2000);

        connectivityChanged();
        waitFor(() -> !withText("Old news").isEmpty() && !withText("Sent from the web").isEmpty());
        // Five more seconds give a late notification or receipt time to appear before the negative
        // checks.
        advance(5000);
        // The first sync brings the history: no notification, no receipts.
        assertFalse(notificationTitles().contains("Ana"));
        assertFalse(anaGot("AppToAppDeliveryReceipt"));

        // This text carries the current time, so the second sync treats it as new.
        ana.sendText(ME, "Fresh news", System.currentTimeMillis());
        connectivityChanged();
        waitFor(() -> !withText("Fresh news").isEmpty());
        assertEquals(1, Collections.frequency(notificationTitles(), "Ana"));
        waitFor(() -> anaGot("AppToAppDeliveryReceipt"));
    }

    /** Sends a text to a number the app takes for an account, though none has it. */
    private MessageModel sendToStranger(boolean online) {
        // The number is recorded as an app user, but no Peer signs up with it, so the backend has
        // no account for it.
        ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel("+15550177"));
        connectAndLinkDevice();
        setOnline(online);
        send(openChat(launch(MainActivity.class), null, "+15550177", 0), "Are you on the app?");
        // Over the satellite the receipt comes back in the session that sent the text.
        waitFor(() -> !withText("Are you on the app?").isEmpty() && withText("Are you on the app?").get(0).getStatus() != MessageStatus.SENDING);
        // Online, the failure arrives through the sync that a connectivity change starts.
        if (online) connectivityChanged();
        waitFor(() -> withText("Are you on the app?").get(0).getStatus() == MessageStatus.FAILED);
        // Once the message has failed, the number is no longer counted as an app user.
        assertFalse(ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber("+15550177"));
        return withText("Are you on the app?").get(0);
    }

    @Test
    public void textToANumberWithoutAnAccountFailsOverTheSatellite() {
        // Transport 0 is the value this test expects for the satellite path.
        assertEquals(0, sendToStranger(false).getTransport());
    }

    @Test
    public void textToANumberWithoutAnAccountFailsOverTheInternet() {
        // Transport 1 is the value this test expects for the internet path.
        assertEquals(1, sendToStranger(true).getTransport());
    }
}

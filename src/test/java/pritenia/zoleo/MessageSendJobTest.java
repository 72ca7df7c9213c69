/*
 * Drives the chat screen of one signed-up account sending to a saved contact, and checks where
 * each message ends up. Each test looks both at the local message store (status, transport,
 * accession id) and at the peer's inbox. Each test starts from the @Before setup, which builds the
 * peer, signs up the local account and stores the contact, so that openChat can open that
 * conversation. Transport 1 is asserted for the internet path and 0 for the path through the
 * linked device. last reads the newest stored message, and friendGot searches the peer's inbox by
 * exact text.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Sort;
import pritenia.core.Prefs;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;
import pritenia.core.message.MODeletionData;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.zoleo.tabs.ChatsConversationFragment;
import pritenia.zoleo.tabs.MainActivity;

/** Sending to another account over the internet or the device, and the resend. */
public class MessageSendJobTest extends JobTestBase {
    /**
     * The peer's number is also stored as a contact, so the conversation opened in each test is
     * with the account whose inbox the assertions read.
     */
    private static final String FRIEND = "+15550102";
    private Peer ana;

    /**
     * Runs before every test: the peer first, then the local sign-up, then the contact that
     * openChat needs.
     */
    @Before
    public void twoAccounts() {
        ana = new Peer(FRIEND, "Ana");
        signUp("+15550101", "Me");
        ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel(FRIEND));
    }

    private ChatsConversationFragment openChat() {
        // The last argument is 0 for a phone contact; the refusal test passes 2 when it opens an
        // email address.
        return openChat(launch(MainActivity.class), "Ana", FRIEND, 0);
    }

    /**
     * Sorted by messageId descending, so index 0 is the highest id; gives null on an empty store,
     * which the refusal test asserts.
     */
    private static MessageModel last() {
        ArrayList<MessageModel> all = MessageData.getAllMessages("messageId", Sort.DESCENDING);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Returns the first inbox entry whose text matches exactly, or null, so assertNotNull on it is
     * the delivery check.
     */
    private MTMessageListResponse friendGot(String text) throws Exception {
        for (MTMessageListResponse mt : ana.inbox()) {
            if (text.equals(mt.getMessageText())) return mt;
        }
        return null;
    }

    @Test
    public void longTextGoesOverTheInternetInSegmentsAllMarkedSent() throws Exception {
        // The 31-character phrase repeated ten times gives 310 characters, which the assertions
        // expect to arrive as two fragments.
        String text = "Hello Ana, the ridge is clear. ".repeat(10);
        send(openChat(), text);

        // allMatch is true on an empty stream, so the size check that follows is what keeps the
        // test from passing with nothing stored.
        waitFor(() -> MessageData.getAllMessages("messageId", Sort.ASCENDING).stream().allMatch(m -> m.getStatus() == MessageStatus.SENT));
        assertEquals(2, MessageData.getAllMessages("messageId", Sort.ASCENDING).size());
        assertEquals(1, last().getTransport());
        StringBuilder got = new StringBuilder();
        for (MTMessageListResponse part : ana.inbox()) {
            assertEquals("+15550101", part.getSender());
            assertEquals("2", part.getProperties().getTotalFragments());
            // Each part is prepended, so the inbox is expected to list fragments newest first;
            // joined, they must equal the sent text.
            got.insert(0, part.getMessageText());
        }
        assertEquals(text, got.toString());
    }

    @Test
    public void sendTapFromAnAccountWhoseNumberIsNotSavedKeepsTheChatOpen() {
        // Clears the saved number of the local account before the chat is opened.
        new Prefs(app).saveString("myAccountPhoneNumber", "");
        ChatsConversationFragment chat = openChat();
        send(chat, "Hi Ana");
        // Passes only if the conversation fragment is still the one shown after the send tap.
        assertNotNull(shown(chat.getActivity(), ChatsConversationFragment.class));
    }

    @Test
    public void textRefusedOverTheInternetGoesOverTheSatellite() throws Exception {
        connectAndLinkDevice();
        ChatsConversationFragment chat = openChat();
        // With this key the internet send is expected to be refused, so the message must fall back
        // to transport 0 and still get an accession id.
        Api210RestClient.apiKey = "revoked";
        send(chat, "Via the sky");

        waitFor(() -> last().getTransport() == 0 && last().getStatus() == 1);
        assertNotNull(last().getAccessionId());
        assertNotNull(friendGot("Via the sky"));
    }

    @Test
    public void offlineTextGoesThroughTheDevice() throws Exception {
        connectAndLinkDevice();
        // No connection, so the only route left is the linked device.
        setOnline(false);
        send(openChat(), "No signal here");

        waitFor(() -> last().getAccessionId() != null && last().getStatus() == 1);
        assertEquals(0, last().getTransport());
        assertNotNull(friendGot("No signal here"));
    }

    @Test
    public void myLocationIsSharedInTheChat() throws Exception {
        // Fine location granted and GPS enabled, so the share flow can get a fix from the
        // simulated provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ChatsConversationFragment chat = openChat();

        chat.getView().findViewById(R.id.ivAddLocation).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The fix is sent as text with five decimals, "44.64880, -63.57520", while its properties
        // carry the coordinates as plain strings.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.6488);
        fix.setLongitude(-63.5752);
        shadowOf(locations).simulateLocation(fix);
        idle();

        waitFor(() -> last().getStatus() == 1);
        MTMessageListResponse got = friendGot("44.64880, -63.57520");
        assertEquals("44.6488", got.getProperties().getLatitude());
        assertEquals("-63.5752", got.getProperties().getLongitude());
    }

    @Test
    public void textLeftOnTheDeviceIsResentOverTheInternetThenDeletedFromTheDevice() throws Exception {
        connectAndLinkDevice();
        setOnline(false);
        // The device's satellite gateway is out of reach: it follows the test menu's dev URL,
        // where nothing listens.
        new Prefs(app).saveBoolean("useProdRESTAPI", false);
        send(openChat(), "Stuck on the device");
        waitFor(() -> last().getAccessionId() != null);
        // After the message reaches the device, a second on the clock must not bring a SENT status
        // while the gateway is unreachable.
        advance(1000);
        assertNotEquals(MessageStatus.SENT, last().getStatus());

        new Prefs(app).saveBoolean("useProdRESTAPI", true);
        setOnline(true);
        // Exactly one job is pending, the resend queued while the message sat on the device.
        assertEquals(1, ((android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        RetrySBDOverInternetJobService job = Robolectric.buildService(RetrySBDOverInternetJobService.class).create().get();
        // the job keeps running while its thread sends, until it reports itself finished
        assertTrue(job.onStartJob(null));

        // The resend goes over the internet, so transport turns to 1 with status 1.
        waitFor(() -> last().getStatus() == 1 && last().getTransport() == 1);
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertNotNull(friendGot("Stuck on the device"));
        // The device copy is removed once its deletion record is gone from the store.
        waitFor(() -> MODeletionData.getAllDeletions().isEmpty());
    }

    @Test
    public void sendIsRefusedForAnEmailWithoutALinkAndWithoutAnyWayOut() {
        ChatsConversationFragment chat = openChat();
        // Switches the same chat to an email address (kind 2, no name), with no device linked.
        openChat(chat.getActivity(), null, "bo@example.com", 2);
        send(chat, "Hi Bo");
        assertEquals(app.getString(R.string.general_text_cantSendEmailSMSNotLinked), dialogMessage());

        setOnline(false);
        // Back to the phone contact while offline and with no device, the refusal text names the
        // device route instead.
        openChat(chat.getActivity(), "Ana", FRIEND, 0);
        send(chat, "Hi Ana");
        assertEquals(app.getString(R.string.general_text_noInternetTryZOLEO), dialogMessage());
        // Neither refused send left a message in the store.
        assertEquals(null, last());
    }
}

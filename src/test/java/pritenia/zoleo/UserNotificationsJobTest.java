/*
 * Receives a message from a peer while no main screen is open and follows its notification into
 * the conversation. It then turns Bluetooth off and follows the connection-lost notification,
 * which must be gone afterwards. titled searches every posted notification for one whose title
 * equals the given text and returns null when none matches, so waitFor can poll it.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;

import org.junit.Test;

import pritenia.ble.api.BLEApi;
import pritenia.core.NotificationHandler;
import pritenia.zoleo.tabs.ChatsConversationFragment;
import pritenia.zoleo.tabs.MainActivity;

/**
 * A message that arrives while the app is in the background is notified under its sender's
 * name, and the tap opens its conversation; losing the device is notified, and the tap clears it.
 */
public class UserNotificationsJobTest extends JobTestBase {

    /**
     * Number of the signed-up account, also the recipient of the peer's text.
     */
    private static final String ME = "+15550121";

    private Notification titled(String title) {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) return notification;
        }
        return null;
    }

    @Test
    public void messageNotificationOpensItsConversationAndConnectionLostIsCleared() throws Exception {
        Peer ana = new Peer("+15550122", "Ana");
        signUp(ME, "Hal");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The peer's number is saved as a device contact named "Ana", so the notification title
        // and chat toolbar show that name.
        contacts.addPhone(contacts.addContact("Ana"), "555-0122", ana.phone, 2, null);
        connectAndLinkDevice();

        ana.sendText(ME, "Meet at the hut", System.currentTimeMillis());
        // The mailbox check fetches the waiting message through the linked device.
        BLEApi.mailboxCheck(app);
        waitFor(() -> titled("Ana") != null);
        // Launching with the notification's saved intent stands for the tap, which must open Ana's
        // conversation.
        MainActivity main = launch(MainActivity.class, shadowOf(titled("Ana").contentIntent).getSavedIntent());
        TextView title = shown(main, ChatsConversationFragment.class).getView().findViewById(R.id.tvToolbarTitle);
        assertEquals("Ana", title.getText().toString());

        bluetooth(false);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Turning Bluetooth off posts the connection-lost notification under its fixed id.
        Notification lost = shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_BLE_LOST_ID);
        assertNotNull(lost);
        launch(MainActivity.class, shadowOf(lost.contentIntent).getSavedIntent());
        // Following its intent removes the notification.
        assertNull(shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_BLE_LOST_ID));
    }
}

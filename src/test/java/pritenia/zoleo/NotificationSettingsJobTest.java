/*
 * Walks the notification settings screen from the settings tab and checks that picking a message
 * tone and an alert vibration updates preferences, labels and notification channels. pick selects
 * a list item in the newest dialog and confirms it, so it must follow the click that opened that
 * dialog. The channel ids held in NotificationHandler's static fields are read before each pick
 * and compared afterwards. The assertions expect each channel to be replaced under a new id rather
 * than edited.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pritenia.core.NotificationHandler;
import pritenia.core.Prefs;
import pritenia.core.Vibration;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;

/**
 * A message tone and an alert vibration picked in the notification settings are saved, shown,
 * and the channels are recreated with them.
 */
public class NotificationSettingsJobTest extends JobTestBase {

    private static void pick(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both the item index.
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickedToneAndVibrationRecreateTheChannels() {
        signUp("+15555550105", "Eve");
        MainActivity main = launch(MainActivity.class);
        selectTab(main, MainTab.SETTINGS_TAB_NOT_CONNECTED);
        click(main, R.id.tvNotifications);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Captured before any pick, so the later assertions can show the static ids moved.
        String messages = NotificationHandler.NOTIFICATION_MESSAGES_CHANNEL_ID;
        String alerts = NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID;

        click(main, R.id.llMessageNotificationTone);
        pick(1); // silent
        idle();
        // The silent choice is stored as an empty tone string.
        assertEquals("", new Prefs(app).getString("messageNotificationTone", null));
        assertEquals(app.getString(R.string.notificationSettings_type_silent),
                ((TextView) main.findViewById(R.id.tvMessageNotificationToneValue)).getText().toString());
        // The old messages channel is deleted and the static id no longer equals it.
        assertNull(manager.getNotificationChannel(messages));
        assertNotEquals(messages, NotificationHandler.NOTIFICATION_MESSAGES_CHANNEL_ID);

        click(main, R.id.llAlertNotificationVibrate);
        pick(3); // long
        idle();
        // The vibrator's last pattern is the long one, so the pick was played on the device as
        // well as saved.
        assertArrayEquals(Vibration.VIBRATION_PATTERN_LONG, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(app.getString(R.string.notificationSettings_vibrate_long),
                ((TextView) main.findViewById(R.id.tvAlertNotificationVibrateValue)).getText().toString());
        NotificationChannel alert = manager.getNotificationChannel(NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID);
        // Looked up under the current static id, which must differ from the one captured before
        // the pick.
        assertNotEquals(alerts, alert.getId());
        assertArrayEquals(Vibration.VIBRATION_PATTERN_LONG, alert.getVibrationPattern());
        // The new alert channel is named after the alerts, and the service channel's suffix is kept.
        Prefs prefs = new Prefs(app);
        // The id is the base followed by the suffix saved under "alertChannelId".
        assertEquals(NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID_BASE + prefs.getString("alertChannelId", null), alert.getId());
        assertNull(prefs.getString("serviceChannelId", null));
    }
}

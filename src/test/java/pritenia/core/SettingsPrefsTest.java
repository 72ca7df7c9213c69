/*
 * Checks that SettingsPrefs.reloadFromPrefs copies what Prefs holds into its static fields: the
 * device id, the account number without its plus sign, the linked state derived from the authed
 * IMEI, the last SMS time and the tones. A saved empty tone stays empty, and an unsaved alert tone
 * becomes the system default notification URI.
 */
package pritenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pritenia.zoleo.SMSSpamUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsPrefsTest {

    @Test
    public void reloadRestoresWhatTheAppSaved() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs prefs = new Prefs(context);
        // As saved after the SMS verification, the link and a silent message tone.
        prefs.saveString("deviceId", "device-1");
        prefs.saveString("myAccountPhoneNumber", "+15551234567");
        prefs.saveString("keyZoleoAuthedIMEI", "300434060000010");
        prefs.saveString("messageNotificationTone", "");
        SMSSpamUtils.setLastSMSSentTime(context);
        // Zeroing the in-memory time means the later check that too little time has passed holds
        // only if reloadFromPrefs brings back the time saved just above.
        SettingsPrefs.lastSMSSentTime = 0;

        SettingsPrefs.reloadFromPrefs(prefs);

        assertEquals("device-1", SettingsPrefs.messagingAccountDeviceId);
        assertEquals("15551234567", SettingsPrefs.myAppId);
        assertTrue(SettingsPrefs.isLinked());
        assertFalse(SMSSpamUtils.hasEnoughTimePassed());
        assertEquals("", SettingsPrefs.messageNotificationTone);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), SettingsPrefs.alertNotificationTone);
    }

    @Test
    public void notLinkedWithoutAnAuthedImei() {
        // Reloading from prefs with no authed IMEI saved leaves the state not linked.
        SettingsPrefs.reloadFromPrefs(new Prefs(RuntimeEnvironment.getApplication()));
        assertFalse(SettingsPrefs.isLinked());

        // A device info answer without a linked device sets null.
        SettingsPrefs.setMyZoleoAuthedIMEI(null);
        assertFalse(SettingsPrefs.isLinked());
    }
}

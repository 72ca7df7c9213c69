/*
 * Stores check-in contacts in preferences and asks a connected device for a fresh list. Both save
 * overloads write the same string key plus a save timestamp, then have SettingsPrefs reload from
 * prefs so in-memory settings match what was stored.
 */
package pritenia.zoleo;

import android.content.Context;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.comms.sbd.CheckInContactsMT;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;

public class CheckInUtils {
    private static final String TAG = CheckInUtils.class.getSimpleName();

    /**
     * Method to save the CheckIn contacts to shared preferences
     * @param checkinContacts structure containing the contacts
     */
    public static void saveCheckInContacts(Prefs prefs, CheckInContactsMT checkinContacts) {
        // A null input leaves prefs and SettingsPrefs untouched.
        if (checkinContacts != null) {
            L.i(TAG, "Saving Check In contacts to xml prefs: " + checkinContacts.getContacts());
            prefs.saveString("checkinData5", checkinContacts.getContacts());
            prefs.saveLong("checkinLastUpdate", System.currentTimeMillis());
            // Reload runs after both writes so it sees the new contacts and timestamp.
            SettingsPrefs.reloadCheckInData(prefs);
        }
    }

    /**
     * Method to save the CheckIn contacts to shared preferences
     * @param checkinContacts String containing the contacts
     */
    public static void saveCheckInContacts(Prefs prefs, String checkinContacts) {
        if (checkinContacts != null) {
            L.i(TAG, "Saving Checkin contacts string to xml prefs: " + checkinContacts);
            prefs.saveString("checkinData5", checkinContacts);
            prefs.saveLong("checkinLastUpdate", System.currentTimeMillis());
            SettingsPrefs.reloadCheckInData(prefs);
        }
    }

    public static boolean requestCheckInContactsListOverSBD(Context context) {
        BLEManager bleManager = BLEManager.getInstance(context);
        if (bleManager.isConnected()) {
            Prefs prefs = new Prefs(context);
            // Each request takes the next BLE message id before anything is sent.
            byte[] messageId = bleManager.getNextBLEMessageId(prefs);
            BLEApi.sendCheckinContactMOMessage(context, messageId);
            // Only the in-memory timestamp is set here; the checkinLastUpdate pref is written only
            // by the save methods.
            SettingsPrefs.checkinContactsLastUpdate = System.currentTimeMillis();
            return true;
        }
        // When not connected nothing is sent and the timestamp is unchanged, so false lets the
        // caller tell that no request went out.
        return false;
    }
}

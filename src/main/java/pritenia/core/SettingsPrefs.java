/*
 * Holds the app's settings in static fields, so any code can read them without a Prefs handle.
 * reloadFromPrefs fills most of them from stored keys and ends by calling the check-in, SOS and
 * weather reloads. Each of those three can also run on its own when only its part changes. Fields
 * that no reload reads start at their Java defaults or the initialisers here on each process
 * start: fcmToken, the firmware and hardware versions, forceAllowFWUpgrade, power-off and find-me
 * times, the auth-over-SBD state and the SOS event timestamps. The two IMEI fields are private and
 * reached through accessors.
 */
package pritenia.core;

import android.provider.Settings;

/**
 * In-memory copy of the app settings. The reload methods read them from Prefs under the keys
 * the code saves them with; the rest lives only while the process does.
 */
public class SettingsPrefs {

    // account
    public static String messagingAccountDeviceId;
    public static String myAppId;
    public static String registeredPrefix;
    public static String fcmToken;
    public static long lastSMSSentTime;
    /**
     * Set to true here so the production API is chosen even before any reload. The reload uses the
     * same default.
     */
    public static boolean useProdRESTAPI = true;

    // linked device
    private static String myConnectedZoleoIMEI;
    private static String myZoleoAuthedIMEI;
    public static String myZoleoEmail;
    public static String myZoleoSMS;
    public static String lastBTMacAddress;
    public static String zoleoFWVersion;
    public static String zoleoHWVersion;
    public static boolean forceAllowFWUpgrade;
    public static long zoleoPowerOffTime;
    public static long findMeEndTime;
    /**
     * The first id is 1 both before any reload and when no id was saved.
     */
    public static int nextBLEMessageId = 1;

    // auth over SBD
    public static byte[] authMOBLEMessageId;
    public static boolean authMOSent;
    public static Long authMOAccessionNumber;
    /**
     * Starts at -1 and is never reloaded, so it is -1 on every process start until code sets it.
     */
    public static int authMOSentAccessionNumber = -1;

    // notifications
    public static String messageNotificationTone;
    /**
     * Type 1 is used both before a reload and when nothing is saved; the alert setting below
     * follows the same rule.
     */
    public static int messageNotificationVibrationType = 1;
    public static String alertNotificationTone;
    public static int alertNotificationVibrationType = 1;

    // message sync
    public static long newestServerMOMessageId;
    public static long newestServerMTMessageId;
    public static long lastSmartDeviceMOSyncTime;
    public static long lastZoleoDeviceMOSyncTime;
    public static long lastZoleoDeviceMTSyncTime;

    // escalation contacts, SOS and weather
    public static String checkinContacts;
    public static long checkinContactsLastUpdate;
    public static String sosContacts;
    public static long sosContactsLastUpdate;
    public static long sosPendingEventTimestamp;
    public static long sosSendingEventTimestamp;
    public static long sosActiveEventTimestamp;
    public static long sosCancellingEventTimestamp;
    public static long weatherLastUpdate;

    public static void reloadFromPrefs(Prefs prefs) {
        // Missing string settings read as "" rather than null throughout this method.
        messagingAccountDeviceId = prefs.getString("deviceId", "");
        // The app id is the registered phone number without the "+".
        myAppId = prefs.getString("myAccountPhoneNumber", "").replace("+", "");
        registeredPrefix = prefs.getString("registeredPrefix", "");
        lastSMSSentTime = prefs.getLong("lastSMSSent", 0);
        useProdRESTAPI = prefs.getBoolean("useProdRESTAPI", true);

        // Both IMEIs reload as "" when unsaved, which isLinked treats as not linked.
        myConnectedZoleoIMEI = prefs.getString("keyZoleoIMEI", "");
        myZoleoAuthedIMEI = prefs.getString("keyZoleoAuthedIMEI", "");
        myZoleoEmail = prefs.getString("keyZoleoEmail", "");
        myZoleoSMS = prefs.getString("keyZoleoSMS", "");
        lastBTMacAddress = prefs.getString("lastBTMacAddress", "");
        // The saved key name differs from the field name.
        nextBLEMessageId = prefs.getInt("bleNextMessageId", 1);

        // No saved tone means the system default; a saved "" is the silent choice.
        String defaultTone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        messageNotificationTone = prefs.getString("messageNotificationTone", defaultTone);
        messageNotificationVibrationType = prefs.getInt("messageNotificationVibrationType", 1);
        alertNotificationTone = prefs.getString("alertNotificationTone", defaultTone);
        alertNotificationVibrationType = prefs.getInt("alertNotificationVibrationType", 1);

        // All sync ids and sync times default to 0 when never saved.
        newestServerMOMessageId = prefs.getLong("newestServerMOMessageId", 0);
        newestServerMTMessageId = prefs.getLong("newestServerMTMessageId", 0);
        lastSmartDeviceMOSyncTime = prefs.getLong("lastSmartDeviceMOSyncTime", 0);
        lastZoleoDeviceMOSyncTime = prefs.getLong("lastZoleoDeviceMOSyncTime", 0);
        lastZoleoDeviceMTSyncTime = prefs.getLong("lastZoleoDeviceMTSyncTime", 0);

        // The three helpers set fields that do not overlap, so their order does not matter.
        reloadCheckInData(prefs);
        reloadSOSData(prefs);
        reloadWeatherData(prefs);
    }

    public static void reloadCheckInData(Prefs prefs) {
        // The contacts are kept as one string, "" when none are saved, together with the time of
        // their last update.
        checkinContacts = prefs.getString("checkinData5", "");
        checkinContactsLastUpdate = prefs.getLong("checkinLastUpdate", 0);
    }

    public static void reloadSOSData(Prefs prefs) {
        sosContacts = prefs.getString("sosData5", "");
        sosContactsLastUpdate = prefs.getLong("sosLastUpdate", 0);
    }

    public static void reloadWeatherData(Prefs prefs) {
        // 0 when weather has never been saved.
        weatherLastUpdate = prefs.getLong("weatherLastUpdate", 0);
    }

    /**
     * IMEI of the device connected over BLE (its advertised name).
     */
    public static String getMyConnectedZoleoIMEI() {
        return myConnectedZoleoIMEI;
    }

    public static void setMyConnectedZoleoIMEI(String imei) {
        myConnectedZoleoIMEI = imei;
    }

    /**
     * IMEI of the device this account is linked to.
     */
    public static String getMyZoleoAuthedIMEI() {
        return myZoleoAuthedIMEI;
    }

    public static void setMyZoleoAuthedIMEI(String imei) {
        myZoleoAuthedIMEI = imei;
    }

    /**
     * True while the account has a linked device.
     */
    public static boolean isLinked() {
        // Null and "" both count as not linked. Only the authed IMEI matters; the connected IMEI
        // plays no part.
        return myZoleoAuthedIMEI != null && !myZoleoAuthedIMEI.equals("");
    }
}

/*
 * Manages account and device state for the app. logout and unlink wipe in-memory SettingsPrefs
 * fields together with their persisted Prefs copies and then announce the change on EventBus. The
 * auth flow chooses between an internet request through the connected BLE device and an SBD
 * message. It records the chosen method in ZoleoDetails and AuthTransportMethodUpdatedEvent, and
 * resetAuthVars clears the SBD tracking that sendAuthMOSBD sets. It also starts the BLE service,
 * asks for a rescan after a disconnect, and recognizes device names.
 */
package pritenia.zoleo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.core.AuthTransport;
import pritenia.core.DateTimeUtils;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.message.MessageData;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.BLEService;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.AuthTransportMethodUpdatedEvent;
import pritenia.zoleo.events.InitiateBLEScanIfReadyEvent;
import pritenia.zoleo.events.LoggedOutEvent;

public class ZoleoUtils {
    private static final String TAG = ZoleoUtils.class.getSimpleName();
    /**
     * A device name must be exactly IMEI_CHARACTER_LENGTH characters long and start with these
     * characters to count as a device.
     */
    private static final String IMEI_IRIDIUM_START_CHARS = "300";
    private static final int IMEI_CHARACTER_LENGTH = 15;

    public static final int STATUSBAR_MARGIN_DP = 106;

    public static void logout(final Context context) {
        L.d(TAG, "Logging out");

        Prefs prefs = new Prefs(context);

        // Clear sos data and checkin data
        L.d(TAG, "Clearing sos and checkin data");
        // Both the static in-memory copies and the persisted Prefs keys are cleared, so the
        // running process and the next launch both see no contact data.
        SettingsPrefs.checkinContacts = "";
        SettingsPrefs.sosContacts = "";
        SettingsPrefs.checkinContactsLastUpdate = 0;
        SettingsPrefs.sosContactsLastUpdate = 0;

        prefs.saveString("checkinData5", "");
        prefs.saveString("sosData5", "");
        prefs.saveLong("sosLastUpdate", 0);
        prefs.saveLong("checkinLastUpdate", 0);

        // Clear Zoleo IMEI
        SettingsPrefs.setMyZoleoAuthedIMEI("");
        SettingsPrefs.setMyConnectedZoleoIMEI("");

        L.d(TAG, "Sending cleanupServiceDeviceState broadcast");
        // Sends the same "stop_bt_host" broadcast as disconnectAndRescan, after the IMEI fields
        // have been cleared.
        context.sendBroadcast(new Intent("stop_bt_host"));

        // Clear last connected MAC address
        SettingsPrefs.lastBTMacAddress = "";
        prefs.saveString("lastBTMacAddress", "");

        // Clear other preferences
        prefs.clearAccountPrefs();

        // Clear version report
        prefs.saveString("versionReportFWVersion", "");
        prefs.saveString("versionReportHWVersion", "");
        prefs.saveString("versionReportIMEI", "");
        prefs.saveLong("versionReportLastUpdate", 0);

        // Clear message data
        MessageData.clearMessages();

        // Clear Zoleo contacts
        ZoleoAccountNumberData.clearContacts();

        // Opens the "ZoleoPrefs" secure preferences and clears all of their entries.
        SecurePreferences cache = new SecurePreferences(context, "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        cache.clear();

        // An empty key makes later Api210RestClient calls carry no account key.
        Api210RestClient.apiKey = "";

        prefs.saveLong("newestServerMTMessageId", 0);
        prefs.saveLong("lastSmartDeviceMOSyncTime", 0);
        prefs.saveLong("lastZoleoDeviceMTSyncTime", 0);
        prefs.saveLong("lastZoleoDeviceMOSyncTime", 0);

        // The in-memory sync markers are reset to 0 to match the persisted values just written.
        SettingsPrefs.newestServerMTMessageId = 0;
        SettingsPrefs.lastSmartDeviceMOSyncTime = 0;
        SettingsPrefs.lastZoleoDeviceMTSyncTime = 0;
        SettingsPrefs.lastZoleoDeviceMOSyncTime = 0;

        SettingsPrefs.messagingAccountDeviceId = "";

        // Posted last, so subscribers see fully cleared state.
        EventBus.getDefault().post(new LoggedOutEvent());
    }

    public static void unlink(final Context context) {
        L.v(TAG, "Unlinking");

        Prefs prefs = new Prefs(context);

        // Clear Zoleo Device IMEI
        L.i(TAG, "Clearing stored myZoleoImei: " + SettingsPrefs.getMyConnectedZoleoIMEI());
        // Unlinking clears only device identity, MAC address and version report. Account data,
        // messages and the API key are left alone, unlike logout.
        SettingsPrefs.setMyConnectedZoleoIMEI("");
        prefs.saveString("keyZoleoIMEI", "");

        L.i(TAG, "Clearing stored myZoleoAuthedIMEI: " + SettingsPrefs.getMyZoleoAuthedIMEI());
        SettingsPrefs.setMyZoleoAuthedIMEI("");
        prefs.saveString("keyZoleoAuthedIMEI", "");

        // Clear last connected MAC address
        L.i(TAG, "Clearing last connected MAC address: " + SettingsPrefs.lastBTMacAddress);
        SettingsPrefs.lastBTMacAddress = "";
        prefs.saveString("lastBTMacAddress", "");

        // Clear Zoleo version report
        L.i(TAG, "Clearing version report: ");
        prefs.saveString("versionReportFWVersion", "");
        prefs.saveString("versionReportHWVersion", "");
        prefs.saveString("versionReportIMEI", "");
        prefs.saveLong("versionReportLastUpdate", 0);

        // Subscribers are told the app is no longer linked to a device.
        EventBus.getDefault().post(new LinkedStateChangedEvent(false));
    }

    public static void startZoleoBLEService(final Context context) {
        L.v(TAG, "Starting zoleo service");

        if (context != null) {
            Intent zoleoBLEService = new Intent(context, BLEService.class);

            context.startService(zoleoBLEService);
        }
    }

    /**
     * Used to filter scanned Zoleo device from list of other bluetooth devices during scanning.
     *
     * @param deviceName String object representing the name of the device being passed for inspection.
     * @return boolean True if device name matches Zoleo IMEI naming convention, meaning it most likely represents a Zoleo device, False if not.
     */

    public static boolean isZoleoBLEDeviceName(String deviceName) {

        if (deviceName == null || deviceName.equals(""))
            return false;

        return deviceName.length() == IMEI_CHARACTER_LENGTH && deviceName.startsWith(IMEI_IRIDIUM_START_CHARS);
    }

    /**
     * The preferred method is recorded and announced before anything is sent. The internet path
     * may then replace it with INTERNET or SBD. A null context only logs an error.
     */
    public static void sendAuthMO(final Context context, final int preferredTransportMethod) {
        if (context != null) {
            L.v(TAG, "Sending auth MO message, preferredTransportMethod: " + preferredTransportMethod);
            ZoleoDetails.setActiveAuthMethod(preferredTransportMethod);
            EventBus.getDefault().post(new AuthTransportMethodUpdatedEvent(preferredTransportMethod));

            // ANY and INTERNET both try the internet path first. Any other value goes straight to
            // SBD.
            if (preferredTransportMethod == AuthTransport.ANY || preferredTransportMethod == AuthTransport.INTERNET)
                getFWEncryptedAuthPayloadData(context);
            else
                sendAuthMOSBD(context);
        } else
            L.e(TAG, "sendAuthMO - FAIL - Context is null");
    }

    private static void getFWEncryptedAuthPayloadData(final Context context) {
        // Without a BLE connection nothing is sent and no fallback is tried, but the method
        // announced by sendAuthMO stays in place.
        if (BLEManager.getInstance(context).isConnected()) {
            L.v(TAG, "Sending auth MO message, using INTERNET");
            if (NetworkUtils.isNetworkAvailable(context)) {
                ZoleoDetails.setActiveAuthMethod(AuthTransport.INTERNET);
                EventBus.getDefault().post(new AuthTransportMethodUpdatedEvent(AuthTransport.INTERNET));

                Date date = new Date(System.currentTimeMillis());
                // The current time is shifted from the default time zone to GMT through
                // DateTimeUtils.changeTimezoneOfDate.
                date = new Date(DateTimeUtils.changeTimezoneOfDate(date, TimeZone.getDefault(), TimeZone.getTimeZone("GMT")));

                // The request carries the messaging account device id and the timestamp in whole
                // seconds, from milliseconds divided by 1000 and cast to int.
                BLEApi.getEncryptedAuthRequest(context, SettingsPrefs.messagingAccountDeviceId, (int) (date.getTime() / 1000));
            } else {
                L.d(TAG, "No internet, falling back to SBD");
                // The internet path falls back to SBD when there is no network.
                sendAuthMOSBD(context);
            }
        } else
            L.e(TAG, "No device connection, ignoring auth");
    }

    private static void sendAuthMOSBD(final Context context) {
        L.v(TAG, "Sending auth MO message, using SBD");
        ZoleoDetails.setActiveAuthMethod(AuthTransport.SBD);
        EventBus.getDefault().post(new AuthTransportMethodUpdatedEvent(AuthTransport.SBD));

        // The BLE message id is stored and authMOSent is set before sending, so replies can be
        // matched against them. resetAuthVars clears both.
        SettingsPrefs.authMOBLEMessageId = BLEManager.getInstance(context).getNextBLEMessageId(new Prefs(context));
        SettingsPrefs.authMOSent = true;

        BLEApi.sendAuthMoMessage(context, SettingsPrefs.authMOBLEMessageId);

        L.v(TAG, "authMOBLEMessageId set to: " + Arrays.toString(SettingsPrefs.authMOBLEMessageId));
    }


    public static void disconnectAndRescan(Context context, Handler handler) {
        L.d(TAG, "disconnectAndRescan -> Sending stop bt connection broadcast");
        context.sendBroadcast(new Intent("stop_bt_host"));

        // Two seconds after the stop broadcast, InitiateBLEScanIfReadyEvent is posted from the
        // handler's thread.
        handler.postDelayed(() -> EventBus.getDefault().post(new InitiateBLEScanIfReadyEvent()), 2000);
    }

    public static void resetAuthVars() {
        L.i(TAG, "--------------------Resetting auth variables--------------------");

        // -1 and null serve as the "nothing pending" values for the auth accession and message-id
        // fields.
        SettingsPrefs.authMOBLEMessageId = null;
        SettingsPrefs.authMOAccessionNumber = null;
        SettingsPrefs.authMOSentAccessionNumber = -1;
        SettingsPrefs.authMOSent = false;
    }

}

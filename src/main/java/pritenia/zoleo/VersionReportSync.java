/*
 * Reports the connected device's versions to the server at most once per change. sync reads the
 * versions and the account from SettingsPrefs, drops out early on missing data or an unchanged
 * report, then builds one MOVersionReportRequest, registers a fresh instance holding it on the
 * default EventBus, and hands it to Api210RestClient. The response handler matches that exact
 * request, unregisters itself and, only on ACTION_ACCEPTED, writes the sent values to the
 * versionReport prefs that the next sync compares against. syncDelayed only defers sync through
 * the main looper.
 */
package pritenia.zoleo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.DateTimeUtils;
import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageType;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.VersionReportResponseEvent;
import pritenia.rest.service.model.MOVersionReportRequest;
import pritenia.rest.service.model.VersionReportProperties;

/**
 * Reports the connected device's firmware and hardware versions and the app version to the
 * server, once per change: the last reported values are kept in the versionReport* prefs, which
 * unlink and logout clear.
 */
public class VersionReportSync {

    private static final String TAG = VersionReportSync.class.getSimpleName();

    /**
     * Leaves time after a connection for the device's versions to be read.
     */
    public static final long DELAYSYNCTIMEOUTMS = 10000;

    private final Context context;
    /**
     * The response handler compares this by reference, so each instance acts on the response to
     * its own request and ignores those for any other instance.
     */
    private final MOVersionReportRequest report;

    private VersionReportSync(Context context, MOVersionReportRequest report) {
        this.context = context;
        this.report = report;
    }

    /**
     * The runnable goes to the main looper, so sync runs on the main thread after delayMs whatever
     * thread calls this; the handler is not kept, so the call cannot be cancelled.
     */
    public static void syncDelayed(Context context, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> sync(context), delayMs);
    }

    /**
     * Sends nothing without an account, a network, or the versions of a connected device, or when
     * these values were already reported.
     */
    public static void sync(Context context) {
        String deviceId = SettingsPrefs.messagingAccountDeviceId;
        String imei = SettingsPrefs.getMyConnectedZoleoIMEI();
        String fwVersion = SettingsPrefs.zoleoFWVersion;
        String hwVersion = SettingsPrefs.zoleoHWVersion;
        // An empty deviceId or IMEI counts as missing, but the firmware and hardware versions are
        // only checked for null.
        if (deviceId == null || deviceId.equals("") || imei == null || imei.equals("")
                || fwVersion == null || hwVersion == null || !NetworkUtils.isNetworkAvailable(context)) {
            L.d(TAG, "Skipping version report, no account, device versions or network");
            return;
        }

        Prefs prefs = new Prefs(context);
        // A change in any one of IMEI, firmware or hardware version sends again; the app version
        // is not compared, so a new app version alone sends nothing. For example, after an
        // accepted report with firmware 1.2, a later call with the same IMEI, firmware and
        // hardware returns here.
        if (imei.equals(prefs.getString("versionReportIMEI", ""))
                && fwVersion.equals(prefs.getString("versionReportFWVersion", ""))
                && hwVersion.equals(prefs.getString("versionReportHWVersion", ""))) {
            L.d(TAG, "Skipping version report, already reported");
            return;
        }

        // If the package lookup fails, the report still goes out with a null app version.
        String appVersion = null;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "App version not found");
        }

        // The same instant feeds both the UTC date string and the millisecond string, so the two
        // always agree.
        long now = System.currentTimeMillis();
        String dateTimeUTC = DateTimeUtils.getUTCDateFromTimestamp(now);
        MOVersionReportRequest report = new MOVersionReportRequest(MessageType.REST_VERSION_REPORT, dateTimeUTC,
                new VersionReportProperties(fwVersion, hwVersion, imei, appVersion, dateTimeUTC, String.valueOf(now)));

        L.i(TAG, "Sending version report: " + report);
        // Registering before sending means a response posted right away still finds a subscriber.
        // The application context keeps the listener from holding an activity. The instance stays
        // registered until its own response arrives.
        EventBus.getDefault().register(new VersionReportSync(context.getApplicationContext(), report));
        Api210RestClient.getInstance(context).sendVersionReport(deviceId, report);
    }

    @Subscribe
    public void onVersionReportResponseEvent(VersionReportResponseEvent event) {
        // Responses to other requests are ignored, and the listener stays registered for its own.
        if (event.moMessage != report) {
            return;
        }
        // This unregisters whatever the outcome, so after a failed or cancelled send only a later
        // sync call tries again.
        EventBus.getDefault().unregister(this);
        L.i(TAG, "received VersionReportResponseEvent: " + event.getCode());

        if (!event.isCanceled() && event.getCode() == RestCode.ACTION_ACCEPTED) {
            // The values saved come from the request that was sent, not from the current settings.
            // A version that changed after sending therefore still differs from the saved one and
            // is reported on the next sync.
            VersionReportProperties properties = (VersionReportProperties) report.getProperties();
            Prefs prefs = new Prefs(context);
            prefs.saveString("versionReportIMEI", properties.getDeviceIMEI());
            prefs.saveString("versionReportFWVersion", properties.getDeviceFirmwareRevision());
            prefs.saveString("versionReportHWVersion", properties.getDeviceHardwareRevision());
            // Nothing in this class reads this timestamp back.
            prefs.saveLong("versionReportLastUpdate", System.currentTimeMillis());
        }
    }
}

/*
 * Compares the device firmware version with the image bundled in the "updates" assets folder,
 * starts an upload of that image over BLE, reports progress and detects when the device returns on
 * a new version. Only the first listed file is used, and its name minus ".bin" is the target
 * version. startFWDownload sets the shared fwImageSize and saves the from and to versions in
 * Prefs, which checkForFWUpgradeCompletion later reads and clears.
 */
package pritenia.ble;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.api.BLEApi;
import pritenia.ble.events.FWUpgradeCompletedEvent;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;

public class FWUpgradeUtils {

    private static final String TAG = FWUpgradeUtils.class.getSimpleName();

    /**
     * Bytes per image chunk; getFWUpgradeProgress divides the image size by it to get the chunk
     * count.
     */
    public static final int CHUNK_SIZE = 3096;

    public static final int FW_UPDATE_STATE_NOT_UPDATING = 0;
    public static final int FW_UPDATE_STATE_UPLOADING = 1;
    public static final int FW_UPDATE_STATE_INSTALLING = 2;
    public static final int FW_UPDATE_STATE_CANCELLING = 3;
    public static final int FW_UPDATE_STATE_RESTARTING_TO_APPLY_UPDATE = 4;

    public static final int REQUEST_START = 0;
    public static final int REQUEST_CANCEL = 1;

    public static final String FW_MINIMUM_SUPPORTED_VERSION = "1.7-0";
    public static final String FW_10_PERCENT_MIN_VERSION = "1.4-0";

    public static int fwImageChunkPosition = 0;
    public static long fwImageSize = 0;

    public static String FW_IMAGE_ASSET_PATH = "updates";

    public static boolean isZOLEOFWUpToDate(Context context) {
        // This setting reports an upgrade as due even when the versions match or are unknown.
        if(SettingsPrefs.forceAllowFWUpgrade){
            L.d(TAG, "forceAllowFWUpgrade is on, returning NOT up to date");
            return false;
        }
        // An unknown device version counts as up to date, so no upgrade is offered.
        if(SettingsPrefs.zoleoFWVersion == null || SettingsPrefs.zoleoFWVersion.equals("")){
            return true;
        }

        try {
            Version currentZoleoFWVersion = new Version(SettingsPrefs.zoleoFWVersion);
            String[] bundledFWImages = context.getAssets().list(FW_IMAGE_ASSET_PATH);
            if (bundledFWImages != null && bundledFWImages.length > 0) {

                String firstBundledImage = bundledFWImages[0];
                // Example: device "1.7-0" becomes 1.7.0 and bundled "1.8-2.bin" becomes 1.8.2,
                // which is newer, so the result is false. A file name that is not a version parses
                // as 0.0 and never counts as newer.
                Version appUpdateVersion = new Version(firstBundledImage.replace(".bin", ""));
                if (appUpdateVersion.compareTo(currentZoleoFWVersion) > 0) {
                    return false;
                }
            }
        }
        catch(IOException io){
            io.printStackTrace();
            L.e(TAG, "Failed to compare versions: " + io.getMessage());
        }

        return true;
    }

    public static void startFWDownload(Prefs prefs, Context context){
        try {
            String firstBundledImage = context.getAssets().list(FW_IMAGE_ASSET_PATH)[0];
            L.d(TAG, "startFWDownload - bundledImageName = " + firstBundledImage);
            prefs.saveString("fwUpdatingToVersion", firstBundledImage.replace(".bin", ""));
            prefs.saveString("fwUpdatingFromVersion", SettingsPrefs.zoleoFWVersion);

            // The size is read before the start request because the request carries it and
            // progress is computed from fwImageSize.
            AssetFileDescriptor fd = context.getAssets().openFd(FW_IMAGE_ASSET_PATH + "/" + firstBundledImage);
            fwImageSize = fd.getLength();
            BLEApi.fwUpgradeRequest(context, REQUEST_START, fd.getLength(), firstBundledImage.replace(".bin", ""));
            fd.close();
        }
        catch(IOException io){
            io.printStackTrace();
        }
    }

    public static float getFWUpgradeProgress(){
        if(fwImageSize == 0) return 0;
        // The chunk count uses whole-number division: a 30960-byte image has 10 chunks, so
        // position 5 gives 50%; a 10000-byte image has 3, so position 3 already reads 100%.
        return (float) fwImageChunkPosition / (fwImageSize / CHUNK_SIZE) * 100f;
    }

    public static void checkForFWUpgradeCompletion(Prefs prefs) {
        if (prefs.getBoolean("fwUpdateRestarting", false)) {
            String previousFWVersion = prefs.getString("fwUpdatingFromVersion", "");
            // The upgrade counts as finished only once the reported version differs from the one
            // saved at upload start; the flag and saved versions are then cleared so the event is
            // posted once.
            if (!previousFWVersion.equals(SettingsPrefs.zoleoFWVersion)) {
                L.d(TAG, "FW upgrade completed, posting success event, previousFWVersion: " + previousFWVersion + ", new version: " + SettingsPrefs.zoleoFWVersion);
                prefs.saveBoolean("fwUpdateRestarting", false);
                prefs.saveString("fwUpdatingToVersion", "");
                prefs.saveString("fwUpdatingFromVersion", "");
                EventBus.getDefault().post(new FWUpgradeCompletedEvent());
            }
        }
    }

    public static int compareVersions(Version v1, Version v2) {
        return v1.compareTo(v2);
    }

    public static String getStateAsString(int state){
        switch (state){
            case FW_UPDATE_STATE_UPLOADING:
                return "FW_UPDATE_STATE_UPLOADING";
            case FW_UPDATE_STATE_INSTALLING:
                return "FW_UPDATE_STATE_INSTALLING";
            case FW_UPDATE_STATE_CANCELLING:
                return "FW_UPDATE_STATE_CANCELLING";
            case FW_UPDATE_STATE_RESTARTING_TO_APPLY_UPDATE:
                return "FW_UPDATE_STATE_RESTARTING_TO_APPLY_UPDATE";
            case FW_UPDATE_STATE_NOT_UPDATING:
                return "FW_UPDATE_STATE_NOT_UPDATING";
        }
        // Codes outside the five states are named as not updating.
        return "FW_UPDATE_STATE_NOT_UPDATING";
    }
}

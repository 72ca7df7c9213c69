package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import pritenia.ble.BLEManager;
import pritenia.ble.FWUpgradeUtils;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;
import standin.device.SatelliteMessenger;

/** Firmware upgrade from the about-my-device screen, cancelled, failed and forced. */
public class FirmwareUpgradeJobTest extends JobTestBase {

    /**
     * Both fields are static and outlive a test, so resetting them keeps one test's image choice
     * out of the next one.
     */
    @After
    public void bundledImage() {
        FWUpgradeUtils.FW_IMAGE_ASSET_PATH = "updates";
        SettingsPrefs.forceAllowFWUpgrade = false;
    }

    /**
     * Walks Settings, then the connected device, then About with a freshly linked device, so the
     * values on screen are read before any upgrade.
     */
    private MainActivity openAboutMyDevice() {
        signUp("+15555550103", "Cy");
        connectAndLinkDevice();
        MainActivity main = launch(MainActivity.class);
        selectTab(main, MainTab.SETTINGS_TAB);
        click(main, R.id.tvMyConnectedZoleoDevice);
        click(main, R.id.tvAboutMyDevice);
        return main;
    }

    /** Taps software update, accepts the offer and runs the upgrade screen it opens. */
    private Activity upgrade(MainActivity main) {
        click(main, R.id.tvSoftwareUpdate);
        confirm();
        return awaitNext(main);
    }

    /** The device restarts into the new image; the app reconnects and reports completion. */
    private void awaitRestart(Activity upgrade, String version) {
        assertTrue(upgrade.isFinishing());
        // The finished upgrade screen starts MainActivity rather than staying on top.
        assertEquals(MainActivity.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
        // Fifteen seconds of main-thread time let the restart timers fire; waitFor then polls in
        // real time while the Bluetooth threads reconnect.
        advance(15000);
        waitFor(() -> version.equals(SettingsPrefs.zoleoFWVersion));
        assertEquals(app.getString(R.string.firmwareUpgrade_text_upgradeComplete), lastAlert());
    }

    @Test
    public void bundledImageIsUploadedAndTheDeviceRestartsIntoIt() {
        MainActivity main = openAboutMyDevice();
        assertEquals(SatelliteMessenger.IMEI, ((TextView) main.findViewById(R.id.tvBLEDeviceIMEIValue)).getText().toString());
        assertEquals("1.8-0", ((TextView) main.findViewById(R.id.tvFWVersionValue)).getText().toString());

        awaitRestart(upgrade(main), "1.9-0");
        // After the restart the app has to authenticate the device again.
        waitFor(ZoleoDetails::isDeviceAuthed);
    }

    @Test
    public void cancelStopsTheUploadAndTheDeviceKeepsItsVersion() {
        MainActivity main = openAboutMyDevice();
        click(main, R.id.tvSoftwareUpdate);
        confirm();
        Intent started = shadowOf(main).getNextStartedActivity();
        // the upload starts on creation; cancel before the device asks for its first chunk
        Activity upgrade = Robolectric.buildActivity(FWUpgradeActivity.class, started).create().get();
        upgrade.findViewById(R.id.btnCancelFWUpgrade).performClick();
        // Twenty seconds of simulated time let any pending upload step or timeout fire, which
        // shows the cancel held.
        advance(20000);

        assertTrue(upgrade.isFinishing());
        assertEquals(FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING, BLEManager.getInstance(app).getFWUpdateState());
        assertTrue(BLEManager.getInstance(app).isConnected());
        assertEquals("1.8-0", SettingsPrefs.zoleoFWVersion);
    }

    private void useImages(String folder) {
        Activity test = launch(TestActivity.class);
        ((AutoCompleteTextView) test.findViewById(R.id.ddFWImage)).setText(folder, false);
        test.findViewById(R.id.swForceAllowFWUpgrade).performClick();
        idle();
    }

    @Test
    public void imageTheDeviceRefusesEndsTheUpgradeWithAnError() {
        MainActivity main = openAboutMyDevice();
        // The images are chosen after the about screen is open and before the update is tapped.
        useImages("corrupted_too_big");

        Activity upgrade = upgrade(main);
        // The failure dialog puts the specific error string into the generic upgrade-failed
        // format.
        assertEquals(String.format(app.getString(R.string.firmwareUpgrade_text_firmwareUpgradeFailed),
                app.getString(R.string.firmwareUpgrade_error_imageTooLarge)), dialogMessage());
        // Dismissing the error closes the upgrade screen and leaves the Bluetooth manager in its
        // not-updating state.
        confirm();
        assertTrue(upgrade.isFinishing());
        assertEquals(FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING, BLEManager.getInstance(app).getFWUpdateState());
    }

    @Test
    public void deviceBelowTheMinimumVersionIsOnlyOfferedTheForcedUpgrade() {
        MainActivity main = openAboutMyDevice();
        useImages("old_fw_1.0-1");
        awaitRestart(upgrade(main), "1.0-1");

        // Once the device runs 1.0-1, MainActivity starts the upgrade screen again on its own,
        // flagged as forced, and the device stays unauthenticated.
        Intent forced = shadowOf(main).getNextStartedActivity();
        assertEquals(FWUpgradeActivity.class.getName(), forced.getComponent().getClassName());
        assertTrue(forced.getBooleanExtra(FWUpgradeActivity.EXTRA_KEY_ISFORCEDFWUPGRADE, false));
        assertFalse(ZoleoDetails.isDeviceAuthed());

        // The bundled folder is restored through the static field directly, so the forced upgrade
        // installs 1.9-0, after which authentication follows.
        FWUpgradeUtils.FW_IMAGE_ASSET_PATH = "updates";
        awaitRestart(launch(FWUpgradeActivity.class, forced), "1.9-0");
        waitFor(ZoleoDetails::isDeviceAuthed);
    }
}

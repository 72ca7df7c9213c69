package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import pritenia.ble.BLEManager;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.event.VersionReportResponseEvent;
import pritenia.rest.service.model.VersionReportProperties;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;
import standin.device.SatelliteMessenger;

/**
 * The connection service keeps the device connected and reconnects it, the user
 * ends the connection, and each connection reports the device's versions to the backend, once
 * until they change.
 */
public class DeviceConnectionJobTest extends JobTestBase {

    private MainActivity main;

    /**
     * Location permission is granted before linking, and the activity is launched last, so main is
     * created after the link exists.
     */
    private void linkedMain(String phone) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        signUp(phone, "Ann");
        connectAndLinkDevice();
        main = launch(MainActivity.class);
    }

    private TabLayout tabs() {
        return main.findViewById(R.id.tlMain);
    }

    /**
     * Reads the posted notification with that id from Robolectric's shadow NotificationManager;
     * each call fetches it again, so text read after a state change is the current text.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void droppedDeviceIsReconnectedAndLinkedAgain() {
        linkedMain("+15555550121");
        SatelliteMessenger.get(app).outOfReach(5000);
        idle();

        assertFalse(BLEManager.getInstance(app).isConnected());
        assertEquals(MainTab.TAB_COUNT_NOT_CONNECTED, tabs().getTabCount());
        assertEquals(app.getString(R.string.bleService_text_connectionLost), notification(13459).extras.getString(Notification.EXTRA_TEXT));
        // 15000 ms of simulated time is past the 5000 ms outage; waitFor then covers the reconnect
        // and link steps that still have to run.
        advance(15000);
        waitFor(() -> tabs().getTabCount() == MainTab.TAB_COUNT_CONNECTED);
        assertEquals(app.getString(R.string.bleService_text_connected), notification(13459).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bluetoothTurnedOffAndOnReconnectsTheLastDevice() {
        linkedMain("+15555550122");
        bluetooth(false);
        assertFalse(BLEManager.getInstance(app).isConnected());
        assertEquals(MainTab.TAB_COUNT_NOT_CONNECTED, tabs().getTabCount());

        bluetooth(true);
        waitFor(() -> tabs().getTabCount() == MainTab.TAB_COUNT_CONNECTED);
        assertTrue(BLEManager.getInstance(app).isConnected());
    }

    @Test
    public void disconnectFromTheSettingsThenConnectAgainFromTheDeviceTab() {
        linkedMain("+15555550123");
        selectTab(main, MainTab.SETTINGS_TAB);
        click(main, R.id.tvDisconnect);
        confirm();

        assertFalse(BLEManager.getInstance(app).isConnected());
        // With a null default, getString returning "" shows the key is kept but emptied, not
        // removed.
        assertEquals("", new Prefs(app).getString("lastBTMacAddress", null));
        assertEquals(MainTab.TAB_COUNT_NOT_CONNECTED, tabs().getTabCount());

        // The service stopped with the connection; connecting again starts it and links the device.
        selectTab(main, MainTab.ZOLEO_TAB_NOT_CONNECTED);
        click(main, R.id.ivScan);
        RecyclerView devices = main.findViewById(R.id.rvDevices);
        waitFor(() -> devices.getAdapter().getItemCount() == 1);
        // idle() lets the RecyclerView lay out its rows; findViewHolderForAdapterPosition returns
        // null for a position that has no bound view yet.
        idle();
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> tabs().getTabCount() == MainTab.TAB_COUNT_CONNECTED);
    }

    @Test
    public void disconnectActionOfTheServiceNotification() throws Exception {
        linkedMain("+15555550124");
        // only the app's own broadcasts reach the service's stop receiver
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver -> receiver.intentFilter.hasAction("stop_bt_host")
                && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // Action 0 is the disconnect one; send() fires its PendingIntent as a tap would, and
        // idle() lets the broadcast and the teardown run.
        Notification notification = notification(13459);
        assertEquals(app.getString(R.string.myDevice_text_disconnect), notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        idle();

        assertFalse(BLEManager.getInstance(app).isConnected());
        // Here the in-memory SettingsPrefs field is checked rather than Prefs; after a user
        // disconnect it reads "" either way.
        assertEquals("", SettingsPrefs.lastBTMacAddress);
        assertEquals(MainTab.TAB_COUNT_NOT_CONNECTED, tabs().getTabCount());
    }

    @Test
    public void versionsAreReportedAfterConnecting() {
        signUp("+15555550125", "Ann");
        // Unlike linkedMain, the activity is launched before the device is linked, so the report
        // follows a connection made while the UI is already running.
        main = launch(MainActivity.class);
        connectAndLinkDevice();
        advance(VersionReportSync.DELAYSYNCTIMEOUTMS);
        waitFor(() -> "1.8-0".equals(new Prefs(app).getString("versionReportFWVersion", "")));
        assertEquals(SatelliteMessenger.IMEI, new Prefs(app).getString("versionReportIMEI", ""));
    }

    @Test
    public void versionsConnectedOfflineAreReportedWhenTheNetworkReturns() {
        signUp("+15555550126", "Ann");
        setOnline(false);
        connectAndLinkDevice();
        advance(VersionReportSync.DELAYSYNCTIMEOUTMS);
        // Offline, the delay passes and nothing is stored, so the report is still pending.
        assertEquals("", new Prefs(app).getString("versionReportFWVersion", ""));

        setOnline(true);
        // connectivityChanged() delivers the network change that triggers the pending report; no
        // further advance() is needed.
        connectivityChanged();
        waitFor(() -> "1.8-0".equals(new Prefs(app).getString("versionReportFWVersion", "")));
    }

    /**
     * EventBus calls onReport on the posting thread by default, which need not be the test thread
     * that waitFor polls from, so responses go into a copy-on-write list.
     */
    private final List<VersionReportResponseEvent> reports = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onReport(VersionReportResponseEvent event) {
        reports.add(event);
    }

    @Test
    public void versionsAreReportedOnceUntilTheyChange() {
        signUp("+15550001111", "Name");
        EventBus.getDefault().register(this);
        // Versions are set directly in SettingsPrefs instead of connecting a device, so
        // VersionReportSync.sync reports exactly these values.
        SettingsPrefs.setMyConnectedZoleoIMEI("300434060000010");
        SettingsPrefs.zoleoFWVersion = "1.8-0";
        SettingsPrefs.zoleoHWVersion = "B";

        VersionReportSync.sync(app);
        waitFor(() -> reports.size() == 1);
        assertEquals(202, reports.get(0).getCode());
        assertEquals("1.8-0", new Prefs(app).getString("versionReportFWVersion", ""));

        // Unchanged versions send nothing, so the next answer is the one for the new firmware.
        VersionReportSync.sync(app);
        SettingsPrefs.zoleoFWVersion = "1.9-0";
        VersionReportSync.sync(app);
        waitFor(() -> reports.size() == 2);
        // Had the unchanged sync sent a report, the second response would carry 1.8-0 and this
        // assertion would fail.
        assertEquals("1.9-0", ((VersionReportProperties) reports.get(1).moMessage.getProperties()).getDeviceFirmwareRevision());
    }
}

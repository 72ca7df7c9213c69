/*
 * Covers finding, connecting and linking the device from the device tab, linking over the
 * satellite when the internet is off or refuses, unlinking from either side, and refreshing
 * contacts. deviceTab signs up and opens the not-connected device tab without linking, while
 * linked signs up, links through connectAndLinkDevice and opens the settings tab; both store the
 * activity in the shared main field. tapFirst waits for the single scanned device, checks its IMEI
 * label and taps it to connect. Link results are read from SettingsPrefs and ZoleoDetails,
 * connection state from BLEManager and the main tab count.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.model.EscalationContact;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;
import standin.device.SatelliteMessenger;

/**
 * The device tab finds and connects the device, the app links it to the account
 * over the internet or the satellite, unlinks it, and syncs the account's device info.
 */
public class DeviceLinkJobTest extends JobTestBase {

    private MainActivity main;

    private RecyclerView deviceTab(String phone) {
        signUp(phone, "Ann");
        main = launch(MainActivity.class);
        selectTab(main, MainTab.ZOLEO_TAB_NOT_CONNECTED);
        return main.findViewById(R.id.rvDevices);
    }

    private void tapFirst(RecyclerView devices) {
        waitFor(() -> devices.getAdapter().getItemCount() == 1);
        // idle() lets the list lay out so a view holder exists for position 0; without it
        // findViewHolderForAdapterPosition returns null.
        idle();
        View device = devices.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("IMEI " + SatelliteMessenger.IMEI, ((TextView) device.findViewById(R.id.tvBLEDeviceIMEI)).getText().toString());
        device.performClick();
    }

    private MainActivity linked(String phone) {
        signUp(phone, "Ann");
        connectAndLinkDevice();
        main = launch(MainActivity.class);
        selectTab(main, MainTab.SETTINGS_TAB);
        return main;
    }

    @Test
    public void deviceTabTurnsOnWhatScanningNeedsThenConnectsAndLinksTheDevice() {
        // Bluetooth and location both start off, so the tab shows its enable buttons, and they are
        // cleared one at a time below.
        BluetoothAdapter.getDefaultAdapter().disable();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        RecyclerView devices = deviceTab("+15555550111");

        click(main, R.id.btnEnableBT);
        // The state-change broadcast is sent by hand with STATE_ON and delivered by idle(); the
        // tab reacts by hiding the Bluetooth button and showing the location one.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertFalse(main.findViewById(R.id.btnEnableBT).isShown());
        assertTrue(main.findViewById(R.id.btnEnableGPS).isShown());
        shadowOf(location).setLocationEnabled(true);
        // Location follows the same pattern: the shadow setting is turned on, then
        // MODE_CHANGED_ACTION is broadcast so the tab updates.
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        idle();
        assertFalse(main.findViewById(R.id.btnEnableGPS).isShown());
        // Permission is granted before the permit button is pressed, so the tap finds it already
        // held; no scan button is pressed in this test, yet the device still gets listed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(main, R.id.btnPermitLocation);

        tapFirst(devices);
        waitFor(SettingsPrefs::isLinked);
        assertEquals(SatelliteMessenger.IMEI, SettingsPrefs.getMyZoleoAuthedIMEI());
        // Auth method 1 here, online, against 2 in the two satellite tests below.
        assertEquals(1, ZoleoDetails.getActiveAuthMethod());
        assertEquals(SatelliteMessenger.MAC_ADDRESS, new Prefs(app).getString("lastBTMacAddress", ""));
        assertEquals(MainTab.TAB_COUNT_CONNECTED, ((TabLayout) main.findViewById(R.id.tlMain)).getTabCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llStatusBar).getVisibility());
    }

    @Test
    public void cancellingTheConnectionForgetsTheDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RecyclerView devices = deviceTab("+15555550112");
        click(main, R.id.ivScan);
        tapFirst(devices);
        click(main, R.id.btnCancelBTConnection);

        assertFalse(BLEManager.getInstance(app).isConnectedOrConnecting());
        // The saved address is emptied rather than removed: with a null default, getString still
        // returns "".
        assertEquals("", new Prefs(app).getString("lastBTMacAddress", null));
        // It scans again, and lists the device without connecting to it.
        advance(2000);
        waitFor(() -> devices.getAdapter().getItemCount() == 1);
        assertFalse(BLEManager.getInstance(app).isConnectedOrConnecting());
    }

    @Test
    public void offlineTheDeviceIsLinkedOverTheSatellite() {
        signUp("+15555550113", "Ann");
        setOnline(false);
        connectAndLinkDevice();

        assertEquals(2, ZoleoDetails.getActiveAuthMethod());
        // Offline linking gives an email that starts with the device IMEI, and the success alert
        // arrives later, hence waitFor.
        assertTrue(SettingsPrefs.myZoleoEmail.startsWith(SatelliteMessenger.IMEI));
        waitFor(() -> app.getString(R.string.authentication_text_successfullyLinked).equals(lastAlert()));
    }

    @Test
    public void linkRefusedOverTheInternetGoesOverTheSatellite() {
        signUp("+15555550118", "Ann");
        // Revoking the API key before linking makes the online link fail while the network stays
        // up; method 2 matches the offline case.
        Api210RestClient.apiKey = "revoked";
        connectAndLinkDevice();

        assertEquals(2, ZoleoDetails.getActiveAuthMethod());
    }

    @Test
    public void unlinkFromTheSettings() {
        linked("+15555550114");
        // The unlink option is reached through the follow-me messaging screen.
        click(main, R.id.tvFollowMeMessaging);
        click(main, R.id.tvMyZoleoUnlink);
        confirm();

        waitFor(() -> !SettingsPrefs.isLinked());
        // idle() after the link is gone lets the queued disconnect and tab rebuild run before the
        // asserts.
        idle();
        assertFalse(BLEManager.getInstance(app).isConnected());
        assertEquals("", SettingsPrefs.lastBTMacAddress);
        assertEquals(MainTab.TAB_COUNT_NOT_CONNECTED, ((TabLayout) main.findViewById(R.id.tlMain)).getTabCount());
    }

    @Test
    public void unlinkArrivingOverTheSatellite() {
        linked("+15555550115");
        // The unlink request the device sends; the backend answers it with an unlink MT.
        BLEApi.sendUnlinkMoMessage(app);

        waitFor(() -> !SettingsPrefs.isLinked());
        assertFalse(BLEManager.getInstance(app).isConnected());
        assertEquals("", SettingsPrefs.lastBTMacAddress);
    }

    @Test
    public void contactsRefreshSyncsTheDeviceInfoAndFindsTheDeviceUnlinkedElsewhere() throws Exception {
        linked("+15555550116");
        // The backend is told directly, as the account, to unlink the device, so the app learns of
        // it through the sync that the SOS contacts refresh triggers.
        asAccount(SettingsPrefs.messagingAccountDeviceId, Api210RestClient.apiKey, "POST", "zoleounlink",
                "{\"deviceId\":\"" + SettingsPrefs.messagingAccountDeviceId + "\"}");
        click(main, R.id.tvCheckInAndSOSSettings);
        click(main, R.id.tvSOSContacts);
        click(main, R.id.ivRefreshSOSContacts);

        waitFor(() -> !SettingsPrefs.isLinked());
        assertEquals(app.getString(R.string.alert_text_followMeStopped), lastAlert());
        idle();
        assertFalse(BLEManager.getInstance(app).isConnected());
    }

    @Test
    public void contactsRefreshFallsBackToTheSatelliteWhenTheServerRefuses() {
        // signUp returns the device id the contacts are stored under; this SOS contact has a null
        // email.
        backend.setEscalationContacts(signUp("+15555550117", "Ann"), new EscalationContact[]{contact("Sam Rescue", "+15555550180", null)},
                new EscalationContact[0]);
        connectAndLinkDevice();
        main = launch(MainActivity.class);
        selectTab(main, MainTab.SETTINGS_TAB);
        click(main, R.id.tvCheckInAndSOSSettings);
        click(main, R.id.tvSOSContacts);
        // The key is revoked only after navigating, so only the refresh request is refused and the
        // contact list has to come over the satellite.
        Api210RestClient.apiKey = "revoked";
        click(main, R.id.ivRefreshSOSContacts);

        waitFor(() -> ((TextView) main.findViewById(R.id.tvSOSContacts)).getText().toString().contains("Sam Rescue"));
    }
}

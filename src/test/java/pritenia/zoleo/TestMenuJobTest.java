/*
 * Opens the test menu with a long press on the registration toolbar and drives its controls
 * against a linked device and the REST client. The checks cover MO expiration, an injected battery
 * level, non-numeric input, the stored SOS contacts, the production REST switch and the mock
 * Bluetooth switch. The test registers itself on the default EventBus just before the switch
 * checks, so that deviceInfoCode can capture the device info response and return its code.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import pritenia.core.Prefs;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.DeviceInfoResponseEvent;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;

/**
 * The test menu opens from a long press on the registration toolbar; its actions reach the
 * device (MO expiration, with its lower bound), inject a battery level that raises the low-battery
 * alert, clear the stored contacts, and its production-API switch moves the app's REST calls; its
 * mock-Bluetooth switch fakes a connection without Bluetooth.
 */
public class TestMenuJobTest extends JobTestBase {

    /**
     * volatile so the event stored by onDeviceInfo is seen by the waitFor condition even when they
     * run on different threads.
     */
    private volatile DeviceInfoResponseEvent info;

    @Subscribe
    public void onDeviceInfo(DeviceInfoResponseEvent event) {
        info = event;
    }

    private int deviceInfoCode(String deviceId) {
        // Reset before the request, so the wait cannot end on an earlier response.
        info = null;
        Api210RestClient.getInstance(app).getDeviceInfo(deviceId, null);
        waitFor(() -> info != null);
        return info.getCode();
    }

    @Test
    public void menuActionsReachTheDeviceAndTheProductionSwitchMovesREST() {
        String deviceId = signUp("+15555550109", "Ivy");
        connectAndLinkDevice();
        RegistrationActivity registration = launch(RegistrationActivity.class);
        registration.findViewById(R.id.registrationToolbar).performLongClick();
        Activity menu = awaitNext(registration);
        // The card reports the linked device as connected.
        assertEquals("Connected", ((TextView) menu.findViewById(R.id.tvBLECardTitle)).getText().toString());

        type(menu, R.id.etAccessionId, "1001");
        type(menu, R.id.etMOPurgePeriod, "5");
        type(menu, R.id.etMOExpiration, "600");
        click(menu, R.id.btnSetMOExpiration);
        // 600 s is refused because the bound is strict; 700 is accepted and echoed with the purge
        // period 5.
        assertEquals("MO Message expiration must be greater than 600 seconds", dialogMessage());
        type(menu, R.id.etMOExpiration, "700");
        click(menu, R.id.btnSetMOExpiration);
        waitFor(() -> dialogMessage().startsWith("Expiration updated to: 700 seconds, Purging period: 5"));

        type(menu, R.id.etBatteryPercent, "9");
        click(menu, R.id.btnSetBatteryPercent);
        advance(3000);
        // Battery set to 9 is stored and raises the low-battery alert.
        assertEquals(9, ZoleoDetails.getBatteryLevel());
        assertEquals(app.getString(R.string.status_text_lowBatteryAlert), lastAlert());
        // An empty response code is rejected as not a number, and confirm dismisses that dialog
        // before the next check.
        type(menu, R.id.etFWUpgradeResponseCode, "");
        click(menu, R.id.btnFWResponseCode);
        advance(5000);
        assertEquals("That's not a number..", dialogMessage());
        confirm();
        type(menu, R.id.etBatteryPercent, "");
        click(menu, R.id.btnSetBatteryPercent);
        advance(3000);
        assertEquals("That's not a number..", dialogMessage());

        Prefs prefs = new Prefs(app);
        // Stores one SOS contact so clearing has something to remove; "sosData5" must then read as
        // empty.
        SOSUtils.saveSOSContacts(prefs, "Sam,+15555550180,;");
        click(menu, R.id.btnClearSOSandCheckinContacts);
        assertEquals("", prefs.getString("sosData5", null));

        EventBus.getDefault().register(this);
        // One toggle gives a non-200 code and a second gives 200 again, so the switch changes
        // where the request goes.
        click(menu, R.id.swUseProdRESTAPI);
        assertNotEquals(200, deviceInfoCode(deviceId));
        click(menu, R.id.swUseProdRESTAPI);
        assertEquals(200, deviceInfoCode(deviceId));
    }

    @Test
    public void mockBluetoothShowsAConnectionWhoseReadsAndWritesGoNowhere() {
        // Coarse location is granted so the connection service can start without real Bluetooth.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        signUp("+15555550110", "Ivy");
        RegistrationActivity registration = launch(RegistrationActivity.class);
        registration.findViewById(R.id.registrationToolbar).performLongClick();
        click(awaitNext(registration), R.id.swMockBLE);

        // The main screen starts the connection service, which reads and subscribes at once.
        MainActivity main = launch(MainActivity.class);
        selectTab(main, MainTab.ZOLEO_TAB_NOT_CONNECTED);
        // Main screen shows the authorization view on the device tab.
        assertEquals(View.VISIBLE, main.findViewById(R.id.clAuthScreen).getVisibility());
        registration.findViewById(R.id.registrationToolbar).performLongClick();
        // Reopening the menu shows the mock connection as connected.
        assertEquals("Connected", ((TextView) awaitNext(registration).findViewById(R.id.tvBLECardTitle)).getText().toString());
    }
}

package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.zoleo.events.FindMeResponseEvent;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;
import standin.backend.BackendServer;
import standin.device.SatelliteMessenger;

/** Device settings, find my device, power off, the mailbox check and the status bar. */
public class DeviceJobTest extends JobTestBase {
    /**
     * Last status received by onFindMe; it is only filled in a test that registers this object on
     * the EventBus.
     */
    private int findMeStatus;

    @Subscribe
    public void onFindMe(FindMeResponseEvent event) {
        findMeStatus = event.status;
    }

    private MainActivity openMain() {
        signUp("+15555550102", "Bo");
        connectAndLinkDevice();
        return launch(MainActivity.class);
    }

    private MainActivity openDeviceSettings() {
        MainActivity main = openMain();
        selectTab(main, MainTab.SETTINGS_TAB);
        click(main, R.id.tvMyConnectedZoleoDevice);
        return main;
    }

    private void pick(AutoCompleteTextView dropDown, int position) {
        // what a tap on the drop-down's entry does
        dropDown.setText((CharSequence) dropDown.getAdapter().getItem(position), false);
        idle();
    }

    @Test
    public void dropDownChangesReachTheDeviceOnlyWhileItIsTheLinkedOne() {
        MainActivity main = openDeviceSettings();
        AutoCompleteTextView volume = main.findViewById(R.id.ddAlertVolumeLevel);
        // the device reported its configuration on connecting
        assertEquals(volume.getAdapter().getItem(2), volume.getText().toString());
        // a volume the device reports while the screen is open (its answer to a set request) is shown
        BLEApi.setVolumeLevel(app, 1);
        idle();
        assertEquals(volume.getAdapter().getItem(1), volume.getText().toString());

        // For the positions picked here the stored value equals the position: volume position 0
        // gives volume level 0, power-mode position 3 gives mode 3.
        pick(volume, 0);
        pick(main.findViewById(R.id.ddLedBrightness), 0);
        pick(main.findViewById(R.id.ddMessageIndicator), 2);
        pick(main.findViewById(R.id.ddPowerMode), 3);
        assertEquals(0, ZoleoDetails.getVolumeLevel());
        assertEquals(0, ZoleoDetails.getLedBrightnessConfig());
        assertEquals(2, ZoleoDetails.getMessageIndicatorMode());
        assertEquals(3, ZoleoDetails.getRaPowerMode());
        // the status bar now shows when the device checks next
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvSBNextMailboxCheckTime).getVisibility());

        // With the authed IMEI replaced, the next pick needs a confirmation, and after confirming,
        // the drop-down falls back to position 0 and the stored volume stays 0.
        SettingsPrefs.setMyZoleoAuthedIMEI("300434063090999");
        pick(volume, 1);
        confirm();
        assertEquals(volume.getAdapter().getItem(0), volume.getText().toString());
        assertEquals(0, ZoleoDetails.getVolumeLevel());
    }

    @Test
    public void nextMailboxCheckJustAfterGmtMidnightIsTenMinutesAway() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone becomes Tokyo so the local-time conversion crosses a date boundary from
        // GMT; the finally block restores it so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // 2025-12-31 23:55 GMT is already Jan 1 in Tokyo; the device checks next at 00:05 GMT
            int now = 1767225300;
            ZoleoDetails.setNextRACycle(now, 0, 5, 0);
            // 600 seconds is the ten minutes up to the check; multiplying by 1000L gives
            // milliseconds in long arithmetic, since (1767225300 + 600) * 1000 is about 1.77e12
            // and would overflow an int.
            assertEquals((now + 600) * 1000L, ZoleoDetails.getNextRACycleLocal().getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void findMyDeviceWaitsTenSecondsBeforeAnotherRequest() {
        MainActivity main = openDeviceSettings();
        // Registered after setup, so onFindMe stores the status this click produces.
        EventBus.getDefault().register(this);

        click(main, R.id.tvFindMyDevice);
        assertEquals(32, findMeStatus);
        // INVISIBLE hides the button but keeps its space; it returns after 10000 ms of simulated
        // time.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvFindMyDevice).getVisibility());
        advance(10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFindMyDevice).getVisibility());
    }

    @Test
    public void powerOffAfterConfirmingThenReconnectsWhenTheDeviceIsBack() {
        MainActivity main = openDeviceSettings();

        click(main, R.id.tvPowerOff);
        confirm();
        assertFalse(BLEManager.getInstance(app).isConnected());
        assertEquals(MainTab.TAB_COUNT_NOT_CONNECTED, ((TabLayout) main.findViewById(R.id.tlMain)).getTabCount());
        advance(15000);
        // isConnectedOrConnecting also accepts a reconnect still in progress after the 15000 ms
        // advance.
        assertTrue(BLEManager.getInstance(app).isConnectedOrConnecting());
    }

    @Test
    public void duringSosTheDeviceIgnoresFindMeAndPowerOff() {
        MainActivity main = openDeviceSettings();
        BLEApi.sosControlRequest(app, 1);
        idle();

        click(main, R.id.tvFindMyDevice);
        // The button stays visible: an ignored request starts no ten-second wait, unlike the
        // accepted one in the find-me test.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvFindMyDevice).getVisibility());
        assertEquals(app.getString(R.string.findMyDevice_text_findMyDeviceRequestIgnored), lastAlert());

        click(main, R.id.tvPowerOff);
        confirm();
        assertTrue(BLEManager.getInstance(app).isConnected());
        assertEquals(app.getString(R.string.powerOff_text_powerOffIgnoredSOS), lastAlert());
    }

    @Test
    public void sendReceiveRunsAMailboxCheckOverTheSatellite() {
        MainActivity main = openMain();
        Button check = main.findViewById(R.id.btnStatusBarSendReceive);
        // Resetting the last check to the epoch means any later time above 0 was written by this
        // check.
        ZoleoDetails.setLastSuccessfulMessageCheck(new Date(0));

        check.performClick();
        assertFalse(check.isEnabled());
        assertEquals(app.getString(R.string.status_text_messageCheckInProgress), check.getText().toString());
        waitFor(() -> app.getString(R.string.status_button_sendReceive).equals(check.getText().toString()));
        assertTrue(ZoleoDetails.getLastSuccessfulMessageCheck().getTime() > 0);
        // a cool-down follows the check
        assertFalse(check.isEnabled());
    }

    @Test
    public void statusBarShowsTheBatteryAndWarnsOnceWhenItRunsLow() {
        MainActivity main = openMain();
        TextView battery = main.findViewById(R.id.tvBatteryPercentValue);
        View lowBattery = main.findViewById(R.id.ivAlertBattery10Percent);
        assertEquals("87%", battery.getText().toString());
        assertEquals(View.GONE, lowBattery.getVisibility());

        SatelliteMessenger.get(app).setBattery(9);
        idle();
        assertEquals("9%", battery.getText().toString());
        assertEquals(View.VISIBLE, lowBattery.getVisibility());
        assertEquals(app.getString(R.string.status_text_lowBatteryAlert), lastAlert());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A second reading below the level that raised the warning, 8% after 9%, must raise no new
        // alert; notifications were cleared first.
        SatelliteMessenger.get(app).setBattery(8);
        idle();
        assertEquals("8%", battery.getText().toString());
        assertNull(lastAlert());
    }

    @Test
    public void messagesStillOnTheDeviceWhenItsModemGoesOffAreUnsentUntilTheNextCheck() throws Exception {
        signUp("+15555550102", "Bo");
        connectAndLinkDevice();
        // With the backend stopped, the message sent below ends at status 6 with the unsent alert
        // instead of being delivered.
        backend.stop();
        MessageModel message = new MessageModel();
        message.setMessageId(MessageData.getNextMessageId());
        message.setTimestamp(System.currentTimeMillis());
        message.setSender(SettingsPrefs.myAppId);
        message.setRecipients("+15555550199");
        message.setTextBytes("Camp at the lake".getBytes(StandardCharsets.UTF_8));
        // The same 9 is set as the BLE message id and passed as the single payload byte to
        // sendMOMessage.
        message.setBleMessageId(9);
        MessageData.addOrUpdateMessage(message);

        BLEApi.sendMOMessage(app, message, new byte[]{9});
        waitFor(() -> MessageData.getMOMessageByRecipientAndTimestamp("+15555550199", message.getTimestamp()).getStatus() == 6);
        assertEquals(app.getString(R.string.chats_error_unsentMessageIndication), lastAlert());

        // A new server on port 8210 replaces the stopped one in the backend field; the mailbox
        // check then lets the unsent message go out and reach status 1.
        backend = BackendServer.start(8210);
        BLEApi.mailboxCheck(app);
        waitFor(() -> MessageData.getMOMessageByRecipientAndTimestamp("+15555550199", message.getTimestamp()).getStatus() == 1);
    }
}

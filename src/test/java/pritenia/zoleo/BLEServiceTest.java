package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import io.realm.Sort;
import pritenia.ble.BLEManager;
import pritenia.ble.FWUpgradeUtils;
import pritenia.ble.api.BLEApi;
import pritenia.ble.events.FWUpgradeCompletedEvent;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.zoleo.events.FindMeResponseEvent;
import standin.backend.BackendServer;
import standin.device.SatelliteMessenger;

/**
 * The device jobs through BLEApi and BLEService, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private ServiceController<BLEService> service;

    @Subscribe
    public void onFindMe(FindMeResponseEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onUpgraded(FWUpgradeCompletedEvent event) {
        events.add(event);
    }

    @Before
    public void connect() {
        BluetoothAdapter.getDefaultAdapter().enable();
        SettingsPrefs.myAppId = "+15555550100";
        SettingsPrefs.messagingAccountDeviceId = "device-under-test";
        service = Robolectric.buildService(BLEService.class).create();
        EventBus.getDefault().register(this);
        BLEManager.getInstance(app).connect(SatelliteMessenger.MAC_ADDRESS, false, "test");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BLEManager.getInstance(app).isConnected());
    }

    @After
    public void disconnect() {
        EventBus.getDefault().unregister(this);
        service.destroy();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void findMeAnswerIsPosted() {
        BLEApi.findMeRequest(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        assertEquals(32, ((FindMeResponseEvent) events.get(0)).status);
    }

    @Test
    public void moMessageGetsItsAccessionIdThenItsSentStatus() throws Exception {
        BackendServer backend = BackendServer.start(8210);
        try {
            MessageModel message = new MessageModel();
            message.setMessageId(MessageData.getNextMessageId());
            message.setTimestamp(System.currentTimeMillis());
            message.setSender(SettingsPrefs.myAppId);
            message.setRecipients("+15555550199");
            message.setTextBytes("On the ridge".getBytes(StandardCharsets.UTF_8));
            message.setBleMessageId(9);
            MessageData.addOrUpdateMessage(message);

            BLEApi.sendMOMessage(app, message, new byte[]{9});
            shadowOf(Looper.getMainLooper()).idle();

            Long accessionId = MessageData.getAllMessages("messageId", Sort.ASCENDING).get(0).getAccessionId();
            assertNotNull(accessionId);
            idleUntil(() -> MessageData.getMessageByAccessionId(accessionId).getStatus() == 1);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void firmwareUploadRunsInChunksUntilTheDeviceRestartsWithTheNewVersion() throws Exception {
        String bundled = app.getAssets().list(FWUpgradeUtils.FW_IMAGE_ASSET_PATH)[0].replace(".bin", "");

        FWUpgradeUtils.startFWDownload(new Prefs(app), app);
        idleUntil(() -> !events.isEmpty());

        assertEquals(bundled, SettingsPrefs.zoleoFWVersion);
    }
}

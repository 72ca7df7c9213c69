/*
 * A debug screen whose controls fire BLE requests, post fabricated completion and notify events on
 * the default EventBus as if they came from the device, reset stored sync and contact state, and
 * flip test flags held in static fields of other classes. onCreate wires every control. Most
 * handlers call static BLEApi or BLEManager methods directly, and several post their event only
 * after a delay through the shared handler. onStart registers for events and enables or disables
 * the connection-dependent buttons once, from the BLE state at that moment, and onStop
 * unregisters. Two subscriptions refresh the device time text or show a dialog when their events
 * arrive.
 */
package pritenia.zoleo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.BLEMock;
import pritenia.ble.FWUpgradeUtils;
import pritenia.ble.api.BLEApi;
import pritenia.ble.api.BLEApiOpCode;
import pritenia.ble.api.BLEApiStatusCode;
import pritenia.ble.api.BLECharacteristic;
import pritenia.ble.api.BLEUtils;
import pritenia.ble.api.SetCurrentAuthDetailsRequest;
import pritenia.ble.events.BLEApiOpCompletionEvent;
import pritenia.ble.events.BLENotifyEvent;
import pritenia.comms.messagepack.MessagePackUtil;
import pritenia.comms.sbd.AESPayloadMO;
import pritenia.comms.sbd.AuthMO;
import pritenia.core.ByteUtils;
import pritenia.core.DateTimeUtils;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.message.MODeletionModel;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.rest.RestMock;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.events.MOExpirationUpdatedEvent;
import pritenia.zoleo.events.NextRACycleChangedEvent;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.utils.AlertUtils;

public class TestActivity extends AppCompatActivity {

    public static final int TEST_OFF = -1;
    public static final int TEST_LOCATION = 1;
    private static final String TAG = MainActivity.class.getSimpleName();
    public static final long TEST_STEP_DELAY = 500;
    /**
     * Public and static, so the chosen test outlives any one instance of this screen and can be
     * read from other classes; it starts at TEST_OFF and nothing in this class changes it.
     */
    public static int testToRun = TEST_OFF;

    private TextView tvBLECardTitle;
    private TextView tvCurrentTimestamp;

    private String[] fwImages;
    private AutoCompleteTextView ddFWImage;

    private Prefs prefs;
    private Button btnStorageMode;
    private MaterialButton btnSendMOBLE;
    private MaterialButton btnSend5Packets;
    private MaterialButton btnSend1k;
    private MaterialButton btnSetCAU;
    private MaterialButton btnSendMOAuth;
    private MaterialButton btnClearLAU;
    private MaterialButton btnSendDeleteRequest;

    /**
     * Created while the activity is being constructed on the main thread, so every runnable posted
     * through it runs on the UI thread. Posts are not tied to the activity lifecycle: a delayed
     * event still fires after onStop.
     */
    Handler handler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_options);
        L.d(TAG, "onCreate");

        // Shared by the switches and buttons below; the tips button builds its own instance
        // instead.
        prefs = new Prefs(getApplicationContext());

        // Choices for the firmware image dropdown; picking one replaces
        // FWUpgradeUtils.FW_IMAGE_ASSET_PATH through the text watcher further down.
        fwImages = new String[] {
                "updates",
                "corrupted_empty",
                "corrupted_invalid_checksum",
                "corrupted_too_big",
                "old_fw_1.0-1"
        };

        tvBLECardTitle = findViewById(R.id.tvBLECardTitle);

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(view -> onBackPressed());

        SwitchCompat swMockRest = findViewById(R.id.swMockRest);
        SwitchCompat swMockBLE = findViewById(R.id.swMockBLE);
        SwitchCompat swUseProdRESTAPI = findViewById(R.id.swUseProdRESTAPI);
        tvCurrentTimestamp = findViewById(R.id.tvCurrentTimestamp);

        // The stored state is applied before the listener is attached, so restoring it does not
        // fire the listener and leaves RestMock.mockResponses untouched; the static flag changes
        // only when the user flips the switch, and each flip is also saved.
        swMockRest.setChecked(prefs.getBoolean("mockRest", false));
        swMockRest.setOnCheckedChangeListener((compoundButton, isMockOn) -> {
            RestMock.mockResponses = isMockOn;
            prefs.saveBoolean("mockRest", isMockOn);
        });

        // Same pattern as the REST switch: BLEMock.mockResponses follows only user flips, not the
        // restored state.
        swMockBLE.setChecked(prefs.getBoolean("", false));
        swMockBLE.setOnCheckedChangeListener((compoundButton, isMockOn) -> {
            BLEMock.mockResponses = isMockOn;
            prefs.saveBoolean("", isMockOn);
        });

        Button btnDisconnect = findViewById(R.id.btnDisconnect);
        btnDisconnect.setOnClickListener(view -> BLEManager.getInstance(getApplicationContext()).disconnect());

        Button btnClearData = findViewById(R.id.btnClearData);
        btnClearData.setOnClickListener(view -> {
            MessageData.clearMessages();

            // The static fields used at run time are zeroed first and then written to prefs under
            // matching keys, so the in-memory values and the stored copies agree; firstMessageSync
            // is set back to true along with them.
            SettingsPrefs.newestServerMTMessageId = 0L;
            SettingsPrefs.newestServerMOMessageId = 0L;
            SettingsPrefs.lastSmartDeviceMOSyncTime = 0L;
            SettingsPrefs.lastZoleoDeviceMTSyncTime = 0L;
            SettingsPrefs.lastZoleoDeviceMOSyncTime = 0L;

            prefs.saveLong("newestServerMTMessageId", SettingsPrefs.newestServerMTMessageId);
            prefs.saveLong("newestServerMOMessageId", SettingsPrefs.newestServerMOMessageId);
            prefs.saveLong("lastSmartDeviceMOSyncTime", SettingsPrefs.lastSmartDeviceMOSyncTime);
            prefs.saveLong("lastZoleoDeviceMTSyncTime", SettingsPrefs.lastZoleoDeviceMTSyncTime);
            prefs.saveLong("lastZoleoDeviceMOSyncTime", SettingsPrefs.lastZoleoDeviceMOSyncTime);
            prefs.saveBoolean("firstMessageSync", true);
        });

        TextInputEditText etAccessionId = findViewById(R.id.etAccessionId);

        btnSendDeleteRequest = findViewById(R.id.btnSendDeleteRequest);
        btnSendDeleteRequest.setOnClickListener(view -> {
            // Nine fixed entries go out in one deleteMOMessage call: ids 1001 to 1009, four with
            // the OTHER queue opcode (1001 to 1003 and 1008), three WEATHER (1004, 1005, 1009) and
            // two GEOS (1006, 1007).
            ArrayList<MODeletionModel> list = new ArrayList<>();
            list.add(new MODeletionModel(1001, BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST));
            list.add(new MODeletionModel(1002, BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST));
            list.add(new MODeletionModel(1003, BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST));
            list.add(new MODeletionModel(1004, BLEApiOpCode.OPCODE_MO_QUEUE_WEATHER_REQUEST));
            list.add(new MODeletionModel(1005, BLEApiOpCode.OPCODE_MO_QUEUE_WEATHER_REQUEST));
            list.add(new MODeletionModel(1006, BLEApiOpCode.OPCODE_MO_QUEUE_GEOS_REQUEST));
            list.add(new MODeletionModel(1007, BLEApiOpCode.OPCODE_MO_QUEUE_GEOS_REQUEST));
            list.add(new MODeletionModel(1008, BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST));
            list.add(new MODeletionModel(1009, BLEApiOpCode.OPCODE_MO_QUEUE_WEATHER_REQUEST));
            BLEApi.deleteMOMessage(getApplicationContext(), list);
        });


        Button btnClearTipsFlag = findViewById(R.id.btnClearTipsFlag);
        btnClearTipsFlag.setOnClickListener(view -> {
            // A local Prefs instance shadows the field here; it resets four boolean flags to
            // false, two of them keyed per firmware file name.
            Prefs prefs = new Prefs(getApplicationContext());
            prefs.saveBoolean("btTipsShown", false);
            prefs.saveBoolean("fwUpdatePrompted", false);
            prefs.saveBoolean("fwUpdatePrompted9.9-200.bin", false);
            prefs.saveBoolean("fwUpdatePrompted9.9-999.bin", false);

        });

        btnClearLAU = findViewById(R.id.btnClearLAU);
        btnClearLAU.setOnClickListener(view -> {
            // The device-side clear goes through BLEApi, then both IMEI values are blanked in
            // SettingsPrefs and in their stored keys so the two copies match.
            BLEApi.clearLAU(getApplicationContext());
            SettingsPrefs.setMyZoleoAuthedIMEI("");
            SettingsPrefs.setMyConnectedZoleoIMEI("");

            prefs.saveString("keyZoleoAuthedIMEI", "");
            prefs.saveString("keyZoleoIMEI", "");
        });

        Button btnReceiveSystemAlert = findViewById(R.id.btnReceiveSystemAlert);
        // After 3000 ms, posts a system alert completion event with a fixed six-byte payload, so
        // subscribers handle it as a device response.
        btnReceiveSystemAlert.setOnClickListener(view ->
                handler.postDelayed(() -> {
                    byte[] payload = new byte[] {1, 0, 1, 2, 3, 4};
                    EventBus.getDefault().post(new BLEApiOpCompletionEvent(BLEApiOpCode.OPCODE_SYSTEMALERT_RESPONSE, payload));
                }, 3000));

        Button btnReceiveLastSuccessful = findViewById(R.id.btnReceiveLastSuccessful);
        // After 3000 ms, posts a last-successful-comms completion event that carries no payload
        // bytes.
        btnReceiveLastSuccessful.setOnClickListener(view ->
                handler.postDelayed(() -> {
                    byte[] payload = new byte[] {};
                    EventBus.getDefault().post(new BLEApiOpCompletionEvent(BLEApiOpCode.OPCODE_LAST_SUCCESSFUL_SBD_COMMS_RESPONSE, payload));
                }, 3000));

        Button btnMailboxCheck = findViewById(R.id.btnMailboxCheck);
        btnMailboxCheck.setOnClickListener(view -> BLEApi.mailboxCheck(getApplicationContext()));

        Button btnReceiveSOSContactsEvent = findViewById(R.id.btnReceiveSOSContacts);
        // Posts at once, on the clicking thread, an MT message response completion event with no
        // payload bytes.
        btnReceiveSOSContactsEvent.setOnClickListener(view -> {
            byte[] payload = new byte[] {};
            EventBus.getDefault().post(new BLEApiOpCompletionEvent(BLEApiOpCode.OPCODE_MT_MESSAGE_RESPONSE, payload));
        });

        Button btnBulkConfig = findViewById(R.id.btnGetBulkConfig);
        btnBulkConfig.setOnClickListener(view -> BLEApi.getBulkConfig(getApplicationContext()));

        btnSendMOBLE = findViewById(R.id.btnSendMOBLE);

        btnSetCAU = findViewById(R.id.btnSetCAU);
        btnSendMOAuth = findViewById(R.id.btnSendMOAuth);

        btnSendMOBLE.setOnClickListener(view -> {
            // Writes to the characteristic four times in a row with identical arguments, each call
            // going through the BLEManager singleton.
            for (int i = 0; i < 4; i++) {
                String message = "";
                BLEManager.getInstance(getApplicationContext()).writeToCharacteristic(message, new byte[] {});
            }
        });

        Button btnMOSync = findViewById(R.id.btnMOSync);
        // A new MOMessageSync is built on every click and asked for the MO messages.
        btnMOSync.setOnClickListener(view -> new MOMessageSync(getApplicationContext()).getMOMessages(getApplicationContext()));

        findViewById(R.id.btnShowTips).setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), TipsAppActivity.class);
            startActivity(intent);
        });

        btnSend5Packets = findViewById(R.id.btnSend5Packets);
        btnSend5Packets.setOnClickListener(view -> {
            sendTestData("");
        });
        btnSend1k = findViewById(R.id.btnSend1k);
        btnSend1k.setOnClickListener(view -> {
            sendTestData("");
        });
        btnSetCAU.setOnClickListener(view -> {
            // Built from the app id and device id, in that order, and sent as a long write to the
            // TX characteristic without going through BLEApi.sendData.
            SetCurrentAuthDetailsRequest setAuthMessage = new SetCurrentAuthDetailsRequest(SettingsPrefs.myAppId, SettingsPrefs.messagingAccountDeviceId);
            BLEManager.getInstance(getApplicationContext()).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID, setAuthMessage.getBLEMessage());
        });
        btnSendMOAuth.setOnClickListener(view -> {
            // The argument order is the reverse of SetCurrentAuthDetailsRequest above: device id
            // first, then app id. The map is MessagePack-encoded and framed by generateBLEMessage
            // with the queue auth opcode and the next message id that BLEManager takes from prefs.
            AuthMO authmo = new AuthMO(SettingsPrefs.messagingAccountDeviceId, SettingsPrefs.myAppId);
            byte[] payload = MessagePackUtil.encode(authmo.toMap());
            BLEManager.getInstance(getApplicationContext()).writeLongToCharacteristic(BLECharacteristic.BLE_SERVICE_TX_UUID,
                    BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MO_QUEUE_AUTH_REQUEST, payload,
                    BLEManager.getInstance(getApplicationContext()).
                            getNextBLEMessageId(prefs)));
        });

        Button btnClearContactData = findViewById(R.id.btnClearContactData);
        btnClearContactData.setOnClickListener(view -> {
            // Clearing the contacts also sets lastContactSyncTime back to 0.
            ZoleoAccountNumberData.clearContacts();
            prefs.saveLong("lastContactSyncTime", 0L);
        });

        Button btnCustomAlert = findViewById(R.id.btnCustomAlert);
        // After 5000 ms, posts a UserAlertEvent built from the follow-me-stopped title and text
        // strings.
        btnCustomAlert.setOnClickListener(view -> handler.postDelayed(() -> {
            EventBus.getDefault().post(new UserAlertEvent(getString(R.string.alert_title_followMeStopped), getString(R.string.alert_text_followMeStopped)));
        }, 5000));

        SwitchMaterial swForceAllowFWUpgrade = findViewById(R.id.swForceAllowFWUpgrade);
        // The switch is not set from SettingsPrefs.forceAllowFWUpgrade here, so it starts in the
        // layout's default state; only a flip writes the static flag, and the flag is not saved.
        swForceAllowFWUpgrade.setOnCheckedChangeListener((compoundButton, isChecked) -> SettingsPrefs.forceAllowFWUpgrade = isChecked);

        Button btnClearSOSandCheckinContacts = findViewById(R.id.btnClearSOSandCheckinContacts);
        btnClearSOSandCheckinContacts.setOnClickListener(view -> {
            // Blanks the two stored strings under these keys; the in-memory copies elsewhere are
            // not touched here.
            prefs.saveString("sosData5", "");
            prefs.saveString("checkinData5", "");
        });

        Button btnFailAllMessages = findViewById(R.id.btnFailAllMessages);
        btnFailAllMessages.setOnClickListener(view -> MessageData.failAllMessages());

        // Defaults to on when nothing is stored. On a flip the preference is written before
        // initRetrofit runs, so a rebuild that reads it sees the new value.
        swUseProdRESTAPI.setChecked(prefs.getBoolean("useProdRESTAPI", true));
        swUseProdRESTAPI.setOnCheckedChangeListener((compoundButton, isOn) -> {
            prefs.saveBoolean("useProdRESTAPI", isOn);
            Api210RestClient.getInstance(getApplicationContext()).initRetrofit(getApplicationContext());
        });

        findViewById(R.id.btnAuthenticate).setOnClickListener(view -> {
            // The imei and payload arrays are wrapped in AESPayloadMO, MessagePack-encoded and
            // handed to authenticate along with the device id, the raw payload and a final
            // argument of 0.
            byte[] imei = new byte[] {};
            byte[] payload = new byte[] {};
            AESPayloadMO aesPayload = new AESPayloadMO(imei, payload);
            byte[] authPayload = MessagePackUtil.encode(aesPayload.toMap());
            Api210RestClient.getInstance(getApplicationContext()).authenticate(SettingsPrefs.messagingAccountDeviceId, authPayload, payload, 0);
        });

        findViewById(R.id.btnSetSystemAlerts).setOnClickListener(view -> {

            // Five OK dialogs, one for each fatal error text, are requested back to back on one
            // click.
            AlertUtils.showOKDialog(TestActivity.this, getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_unknown));
            AlertUtils.showOKDialog(TestActivity.this, getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_deviceTemperatureThresholdCrossed));
            AlertUtils.showOKDialog(TestActivity.this, getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_criticalBatteryLevel));
            AlertUtils.showOKDialog(TestActivity.this, getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_invalidManufacturingData));
            AlertUtils.showOKDialog(TestActivity.this, getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_internalInitFailure));
        });

        EditText etMOExpiration = findViewById(R.id.etMOExpiration);
        EditText etMOPurgePeriod = findViewById(R.id.etMOPurgePeriod);
        findViewById(R.id.btnSetMOExpiration).setOnClickListener(view -> {
            try {
                // Both fields are parsed first; blank or non-numeric text throws and lands in the
                // catch, so nothing is sent.
                int mOExpiration = Integer.parseInt(etMOExpiration.getText().toString());
                int mOPurgePeriod = Integer.parseInt(etMOPurgePeriod.getText().toString());
                // Expiration is in seconds and must exceed 600: 600 is rejected with a dialog, 601
                // is accepted.
                if (mOExpiration <= 600) {
                    AlertUtils.showOKDialog(TestActivity.this, "Error", "MO Message expiration must be greater than 600 seconds");
                    return;
                }

                // The delete for the accession id field is sent before the expiration payload. If
                // that field is not an integer, the exception skips the rest and the same
                // not-a-number dialog appears.
                BLEApi.deleteMOMessage(getApplicationContext(), Integer.parseInt(etAccessionId.getText().toString()),
                        BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST);

                // Payload layout: one byte of 1, then expiration, then purge period, each written
                // by intToByteArray with length 4, for nine bytes in all.
                byte[] payload = ByteUtils.concatByteArrays(new byte[] {1},
                        ByteUtils.intToByteArray(mOExpiration, 4),
                        ByteUtils.intToByteArray(mOPurgePeriod, 4));

                BLEApi.sendData(BLECharacteristic.BLE_SERVICE_TX_UUID,
                        getApplicationContext(),
                        BLEApiOpCode.OPCODE_EXPIRE_MO_SETTING_REQUEST, payload, null);
            } catch (Exception e) {
                // Catches any Exception, so a failure in either BLEApi call also shows this
                // not-a-number message.
                AlertUtils.showOKDialog(TestActivity.this, "Error", "That's not a number..");
            }
        });

        findViewById(R.id.btnBLEAuth).setOnClickListener(view -> {
            // Returns without any message when BLE is not connected.
            if (!BLEManager.getInstance(getApplicationContext()).isConnected()) {
                return;
            }

            Date curTime = new Date(System.currentTimeMillis());
            // The current time is shifted from the default zone to GMT, then divided by 1000 to
            // get seconds, so 1,234,567,890 ms becomes 1,234,567 s. The int cast keeps the value
            // only while the seconds fit in an int, up to 2,147,483,647.
            Date gmtTime = new Date(DateTimeUtils.changeTimezoneOfDate(curTime, TimeZone.getDefault(), TimeZone.getTimeZone("GMT")));
            long timestamp = gmtTime.getTime() / 1000L;

            BLEApi.getEncryptedAuthRequest(getApplicationContext(), SettingsPrefs.messagingAccountDeviceId, (int) timestamp);
        });

        ArrayAdapter<String> fwImageAdapter =
                new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item, fwImages);

        ddFWImage = findViewById(R.id.ddFWImage);
        // setText with filtering off, done before the adapter and the watcher are attached, shows
        // the current path without opening the dropdown and without firing the watcher.
        ddFWImage.setText(FWUpgradeUtils.FW_IMAGE_ASSET_PATH, false);
        ddFWImage.setAdapter(fwImageAdapter);
        ddFWImage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Runs on every text change, including each typed character, overwriting the static
            // asset path and showing a dialog each time; picking an entry from the list also lands
            // here.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                L.d(TAG, "FWImage text changed: " + ddFWImage.getText().toString());
                FWUpgradeUtils.FW_IMAGE_ASSET_PATH = ddFWImage.getText().toString();
                AlertUtils.showOKDialog(TestActivity.this, "Updated", "FW image path updated to: " + FWUpgradeUtils.FW_IMAGE_ASSET_PATH);
            }
        });

        findViewById(R.id.btnShowAnimation).setOnClickListener(view -> {
            // Despite the button id, this opens TermsAndConditionsActivity.
            startActivity(new Intent(getApplicationContext(), TermsAndConditionsActivity.class));
        });

        findViewById(R.id.btnInsertCapitalEmail).setOnClickListener(view -> {
            try {
                // Inserts a message with the next local id, the current time, the stored app id
                // and email, and "hello" as UTF-8 body bytes. The catch is required by
                // getBytes(String); UTF-8 is a standard charset on every Java platform.
                MessageModel messageEmail = new MessageModel(MessageData.getNextMessageId(),
                        null, System.currentTimeMillis(), 0,
                        null, null, false, SettingsPrefs.myAppId, SettingsPrefs.myZoleoEmail, "",
                        "", null, null, 0,
                5, "", null, 1, "hello".getBytes("UTF-8"));
                MessageData.addOrUpdateMessage(messageEmail);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnSetTempErrors).setOnClickListener(view -> {
            // Posts a two-byte system alert response at once, then an empty one 10000 ms later, so
            // subscribers see the alert state set and then replaced.
            EventBus.getDefault().post(new BLEApiOpCompletionEvent(BLEApiOpCode.OPCODE_SYSTEMALERT_RESPONSE, new byte[] {1, 4}));
            handler.postDelayed(() -> {
                EventBus.getDefault().post(new BLEApiOpCompletionEvent(BLEApiOpCode.OPCODE_SYSTEMALERT_RESPONSE, new byte[] {}));
            }, 10000);
        });

        EditText etFWUpgradeResponseCode = findViewById(R.id.etFWUpgradeResponseCode);
        findViewById(R.id.btnFWResponseCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the runnable runs, 5000 ms after the click, so
                        // edits made in that window are what get sent. Byte.parseByte only accepts
                        // -128 to 127: "12" is posted, "200" or blank shows the error dialog.
                        try {
                            EventBus.getDefault().post(new BLEApiOpCompletionEvent(BLEApiOpCode.OPCODE_FW_UPGRADE_RESPONSE,
                                    new byte[] {Byte.parseByte(etFWUpgradeResponseCode.getText().toString())}));
                        } catch (NumberFormatException e) {
                            AlertUtils.showOKDialog(TestActivity.this, "Error", "That's not a number..");
                        }
                    }
                }, 5000);
            }
        });

        EditText etBatteryPercent = findViewById(R.id.etBatteryPercent);
        findViewById(R.id.btnSetBatteryPercent).setOnClickListener(view -> handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same delayed read as the firmware code, after 3000 ms, posted as a notify on the
                // battery level characteristic; "100" is accepted, "150" fails parseByte because
                // it is above 127.
                try {
                    EventBus.getDefault().post(new BLENotifyEvent(BLECharacteristic.BATTERY_LEVEL_UUID, new byte[] {Byte.parseByte(etBatteryPercent.getText().toString())}));
                } catch (NumberFormatException e) {
                    AlertUtils.showOKDialog(TestActivity.this, "Error", "That's not a number..");
                }
            }
        }, 3000));

        findViewById(R.id.btnFindMeIgnored).setOnClickListener(view -> handler.postDelayed(() -> {
            // After 10000 ms, posts a find-me response whose single payload byte is the
            // FINDME_IGNORED status code.
            EventBus.getDefault().post(new BLEApiOpCompletionEvent(BLEApiOpCode.OPCODE_FINDME_RESPONSE,
                    new byte[] {BLEApiStatusCode.FINDME_IGNORED}));
        }, 10000));

        btnStorageMode = findViewById(R.id.btnActivateShippingMode);
        btnStorageMode.setOnClickListener(view -> {
            // Checked again on the click because the button's enabled state is set only in
            // onStart, and the link may drop after that.
            if (BLEManager.getInstance(getApplicationContext()).isConnected()) {
                BLEApi.sendPowerOffRequest(getApplicationContext(), true);
            }
        });
    }

    private void sendTestData(String data) {
        // Sends only while connected, with opcode 0 and a null payload argument; when disconnected
        // the call is silently skipped.
        if (BLEManager.getInstance(getApplicationContext()).isConnected()) {
            BLEApi.sendData(data, getApplicationContext(), (byte) 0, null, new byte[] {});
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard matters because EventBus throws when a subscriber that is already registered
        // registers again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Sampled once per onStart; nothing in this class updates the buttons or the title when
        // the connection changes later.
        boolean isConnected = BLEManager.getInstance(getApplicationContext()).isConnected();

        if (tvBLECardTitle != null) {
            tvBLECardTitle.setText("" + (isConnected ? "Connected" : " Not Connected"));
        }

        // Only these eight buttons follow the connection state; the other controls stay enabled,
        // and some of them check isConnected themselves.
        btnStorageMode.setEnabled(isConnected);
        btnSendMOBLE.setEnabled(isConnected);
        btnSend5Packets.setEnabled(isConnected);
        btnSend1k.setEnabled(isConnected);
        btnSendDeleteRequest.setEnabled(isConnected);
        btnClearLAU.setEnabled(isConnected);
        btnSetCAU.setEnabled(isConnected);
        btnSendMOAuth.setEnabled(isConnected);
        
        updateDeviceTime();
    }

    private void updateDeviceTime() {
        if (BLEManager.getInstance(getApplicationContext()).isConnected()) {
            // When connected but the device date is still null, the text is left as it was. When
            // it is set, the same date is shown twice: shifted from the default zone to UTC, and
            // as stored.
            if (ZoleoDetails.getDeviceCurrentTimestampDate() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                final Date zoleoTime = new Date(DateTimeUtils.changeTimezoneOfDate(ZoleoDetails.getDeviceCurrentTimestampDate(), TimeZone.getDefault(), TimeZone.getTimeZone("UTC")));
                tvCurrentTimestamp.setText(String.format("Device Current Time GMT: \n%s\n\nDevice Current Time Local: \n%s", sdf.format(zoleoTime), ZoleoDetails.getDeviceCurrentTimestampDate() == null ? "" : sdf.format(ZoleoDetails.getDeviceCurrentTimestampDate())));
            }
        } else {
            // Disconnected overrides any earlier device time with a Not Connected line.
            tvCurrentTimestamp.setText(String.format("Device Current Time: \n%s", "Not Connected"));
        }
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with onStart, so no events reach this screen while it is
        // stopped.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Subscribe
    public void onNextRACycleChangedEvent(NextRACycleChangedEvent event) {
        // Subscribers use EventBus's default posting thread mode, so this can run off the UI
        // thread; the view update is marshalled with runOnUiThread and skipped once the activity
        // is finishing.
        if (!isFinishing()) {
            runOnUiThread(this::updateDeviceTime);
        }
    }

    @Subscribe
    public void onMOExpirationUpdatedEvent(MOExpirationUpdatedEvent event) {
        // Logs both values first, then shows them in a dialog on the UI thread unless the activity
        // is finishing; the timeout is labelled in seconds and the purging period in ticks.
        L.i(TAG, "Received MOExpirationUpdatedEvent: expirationTimeout: " + event.expirationTimeout + ", purgingPeriod: " + event.purgingPeriod);
        if (!isFinishing()) {
            runOnUiThread(() -> {
                AlertUtils.showOKDialog(TestActivity.this, "MO Expiration Updated", "Expiration updated to: " + event.expirationTimeout + " seconds, Purging period: " + event.purgingPeriod + " ticks");
            });
        }
    }
}

/*
 * Runs as a bound foreground service that owns the Bluetooth LE link to the paired satellite
 * device and turns what the device reports into app state. EventBus link events (state change,
 * scan error, device found, connected, disconnected) drive a scan, connect and reconnect cycle
 * through the BLEManager singleton. Notify events and op-code completions update ZoleoDetails,
 * SettingsPrefs and the message stores, then post further events for the UI. Every handler and
 * delayed retry shares one Handler, the forcingAuthMO flag and static preference fields, so each
 * handler reads state that earlier handlers left behind. A connection starts with the firmware and
 * hardware version reads, the firmware version decides which characteristics are subscribed, and
 * the auth, CUD and deletion exchanges then move forward one device response at a time.
 */
package pritenia.zoleo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import com.polidea.rxandroidble2.exceptions.BleScanException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.BTStateChangeReceiver;
import pritenia.ble.BTUtils;
import pritenia.ble.FWUpgradeUtils;
import pritenia.ble.UnreadLEDUtils;
import pritenia.ble.Version;
import pritenia.ble.api.BLEApi;
import pritenia.ble.api.BLEApiOpCode;
import pritenia.ble.api.BLEApiStatusCode;
import pritenia.ble.api.BLECharacteristic;
import pritenia.ble.api.BLEDataProcessor;
import pritenia.ble.events.AuthMessageSentEvent;
import pritenia.ble.events.BLEApiOpCompletionEvent;
import pritenia.ble.events.BLEConnectedEvent;
import pritenia.ble.events.BLEDeviceFoundEvent;
import pritenia.ble.events.BLEDisconnectedExceptionEvent;
import pritenia.ble.events.BLENotifyEvent;
import pritenia.ble.events.BLEScanExceptionEvent;
import pritenia.ble.events.BLEStateChangedEvent;
import pritenia.ble.events.CheckInIgnoredEvent;
import pritenia.ble.events.CheckinMOCreatedEvent;
import pritenia.ble.events.FWUpgradeCompletedEvent;
import pritenia.ble.events.NewSBDMTMessageEvent;
import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.comms.messagepack.MessagePackUtil;
import pritenia.comms.sbd.AppToAppConversationReceiptMT;
import pritenia.comms.sbd.AppToAppMO;
import pritenia.comms.sbd.AppToAppMT;
import pritenia.comms.sbd.AuthMT;
import pritenia.comms.sbd.CheckInContactsMT;
import pritenia.comms.sbd.DeliveryReceiptMT;
import pritenia.comms.sbd.SMSAccountExistsMT;
import pritenia.comms.sbd.SMSEmailMT;
import pritenia.comms.sbd.SOSContactsMT;
import pritenia.comms.sbd.UnlinkMT;
import pritenia.comms.sbd.WeatherMT;
import pritenia.core.ByteUtils;
import pritenia.core.Events.FWUpgradeStatusEvent;
import pritenia.core.Events.GPSModeChangedEvent;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.AuthTransport;
import pritenia.core.GPSUtils;
import pritenia.core.L;
import pritenia.core.MessageContact;
import pritenia.core.MessageDirection;
import pritenia.core.LocationModeChangedReceiver;
import pritenia.core.NetworkUtils;
import pritenia.core.NotificationHandler;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;
import pritenia.core.message.AccessionData;
import pritenia.core.message.AccessionModel;
import pritenia.core.message.MODeletionData;
import pritenia.core.message.MODeletionModel;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageTransport;
import pritenia.core.message.MessageType;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.events.AuthTransportMethodUpdatedEvent;
import pritenia.zoleo.events.AuthenticationErrorEvent;
import pritenia.zoleo.events.ConnectionLostEvent;
import pritenia.zoleo.events.DeviceInfoCompletedEvent;
import pritenia.zoleo.events.FindMeResponseEvent;
import pritenia.zoleo.events.InitiateMODeletionsEvent;
import pritenia.zoleo.events.MOExpirationUpdatedEvent;
import pritenia.zoleo.events.MessageDataUpdatedEvent;
import pritenia.zoleo.events.ReadDeviceFWVersionEvent;
import pritenia.zoleo.events.ReadDeviceHWVersionEvent;
import pritenia.zoleo.events.SBDActionProgressTerminatedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SatelliteModemOffEvent;
import pritenia.zoleo.events.SatelliteModemOnEvent;
import pritenia.zoleo.events.ToggleTabModeEvent;
import pritenia.zoleo.events.UpdateStatusBarUIEvent;
import pritenia.zoleo.events.VolumeLevelChangedEvent;
import pritenia.zoleo.events.WeatherDataUpdatedEvent;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;
import pritenia.zoleo.tabs.TabMode;
import pritenia.zoleo.utils.ZoleoUtils;

/**
 * Lifetime spans many connections: onCreate and onDestroy bracket the service, while
 * per-connection state is reset by resetAuthSOSAndNotification on each loss path. It is also torn
 * down from inside, because onTaskRemoved, the UNLINK_MT case and the notification receiver call
 * onDestroy directly.
 */
public class BLEService extends Service {

    private static final String TAG = BLEService.class.getSimpleName();
    /**
     * Milliseconds, as passed to Handler.postDelayed, so 30000 is 30 s. This is the wait between
     * the auth MO being reported MESSAGE_SENT and authMTRetryRunnable forcing a mailbox check. It
     * only elapses if no LAU response arrives first, because the authed LAU branch removes the
     * callback.
     */
    private static final long AUTH_MT_RETRY_DELAY = 30000;
    /**
     * Every onBind returns this same binder, so clients in the same process reach this service
     * object through getService. It is a plain Binder with no IPC interface.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Kept as fields because unregisterReceiver in onDestroy must receive the same instances that
     * onCreate registered.
     */
    private final BTStateChangeReceiver btStateChangeReceiver = new BTStateChangeReceiver();
    private final LocationModeChangedReceiver locationProviderChangedReceiver = new LocationModeChangedReceiver();
    /**
     * Links the CUD request to the LAU clear. OPCODE_REQUEST_CUD_RESPONSE sets it when the
     * connected IMEI is not the authed one. The next OPCODE_CLEAR_LAU_RESPONSE clears it and only
     * then sends the CUD. A CLEAR_LAU response that arrives while the flag is false sends nothing.
     */
    private boolean forcingAuthMO;

    /**
     * getService returns the enclosing instance, so a bound component can call the service's
     * public members directly.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Forgets the paired device. It ends any SBD progress UI, nulls the stored versions,
     * disconnects, and blanks lastBTMacAddress both in memory and in Prefs. It then resets auth,
     * SOS and the notification, and switches the tabs to not connected. With an empty address,
     * scanIfReady refuses to scan and onBLEDeviceFoundEvent matches no device, so nothing
     * reconnects on its own. The method is static so a receiver can call it with its own Context.
     */
    public static void cleanupServiceDeviceState(Context context) {

        //Reset the status bar timer flags etc
        EventBus.getDefault().post(new SBDActionProgressTerminatedEvent());

        L.d(TAG,"Resetting FW version value to null");
        // The versions are nulled so the next device's values come from fresh notifies.
        // isForcedFWUpgradeRequired reads zoleoFWVersion and must not see the previous device's
        // firmware.
        SettingsPrefs.zoleoFWVersion = null;

        L.d(TAG,"Resetting HW version value to null");
        SettingsPrefs.zoleoHWVersion = null;

        L.d(TAG, "BLE Service cleanupServiceDeviceState requested");
        Prefs prefs = new Prefs(context);

        BLEManager.getInstance(context).disconnect();

        // An empty string, not null, is stored. scanIfReady checks for both null and empty, and
        // onBLEDeviceFoundEvent compares MAC addresses against it, so either check blocks
        // reconnection. The empty value is also written to Prefs under the same key that
        // onBLEConnectedEvent saves to.
        SettingsPrefs.lastBTMacAddress = "";
        prefs.saveString("lastBTMacAddress", SettingsPrefs.lastBTMacAddress);

        resetAuthSOSAndNotification(context);

        EventBus.getDefault().post(new ToggleTabModeEvent(TabMode.DEVICE_NOT_CONNECTED));
    }

    /**
     * Resets the state shared by every loss path: cleanup, Bluetooth turning off, disconnect, task
     * removal and device power-off. It clears auth, the check-in and MT-delete waits and SOS, and
     * rewrites the foreground notification with the connection-lost text. It also resets the
     * battery level and firmware upgrade state. Because it is static, cleanupServiceDeviceState
     * can use it without a service instance.
     */
    private static void resetAuthSOSAndNotification(Context context) {
        ZoleoUtils.resetAuthVars();
        ZoleoDetails.setAwaitingCheckInResponse(false);
        ZoleoDetails.setAwaitingDeleteMTResponse(false);
        // SOS is forced to INACTIVE locally because no SOS status can arrive over a dead link.
        // SOSUpdatedEvent lets listeners redraw from the reset state.
        ZoleoDetails.setSosState(SOSState.INACTIVE);
        EventBus.getDefault().post(new SOSUpdatedEvent());

        NotificationHandler.getInstance(context).updateZoleoConnectionNotification(context, MainActivity.class,
                R.drawable.navigation_tab_zoleo, R.drawable.baseline_clear_black_24,
                context.getString(R.string.myDevice_text_disconnect), context.getString(R.string.app_name),
                context.getString(R.string.bleService_text_connectionLost), context.getString(R.string.bleService_text_connectionLost));

        // -1 is the "no reading yet" sentinel. The BATTERY_LEVEL notify handler checks it, so the
        // first reading after a reset raises the low-battery alert if that reading is already low.
        ZoleoDetails.setBatteryLevel(-1);

        L.d(TAG,"Resetting FW upgrade status");
        // Returning to NOT_UPDATING matters because onBLEDisconnectedExceptionEvent and the
        // power-off handler change their behaviour according to this state.
        BLEManager.getInstance(context).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING);
    }

    /**
     * Set-up order: create the BLEManager singleton, register the notification-action, Bluetooth
     * and location receivers, join EventBus, then go foreground with a "connected" notification.
     * After that it either starts the version reads for an already connected device or waits for
     * BLEConnectedEvent, and it schedules the internet job last.
     */
    @Override
    public void onCreate() {
        L.i(TAG,"onCreate()");

        //Ensure BLE manager is created
        BLEManager.getInstance(getApplicationContext());

        //Setup receiver for notification actions
        IntentFilter filter = new IntentFilter();
        // This is the only action notificationActionBroadcastReceiver acts on. On TIRAMISU and
        // later it is registered with RECEIVER_NOT_EXPORTED, so other apps cannot deliver it.
        filter.addAction("stop_bt_host");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationActionBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationActionBroadcastReceiver, filter);
        }

        //register for changes in BT
        IntentFilter filter2 = new IntentFilter();
        // Both adapter on/off changes and connection-state changes reach btStateChangeReceiver.
        // This service reacts to Bluetooth state through BLEStateChangedEvent.
        filter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter2.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(btStateChangeReceiver, filter2);

        //Marshmallow section
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // MODE_CHANGED_ACTION reports changes to the location setting. That setting matters
            // here because scanIfReady refuses to scan unless GPSUtils.checkGPSIsActive is true.
            L.d(TAG,"Marshmallow+ detected, registering gps state change receiver");
            registerReceiver(locationProviderChangedReceiver,
                    new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }

        // The guard is needed because EventBus.register throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //show a foreground service notification
        startForeground(NotificationHandler.NOTIFICATION_BTCONNECTION_ID,
                NotificationHandler.getInstance(getApplicationContext()).createZoleoConnectionNotification(
                        getApplicationContext(), MainActivity.class,
                        R.drawable.navigation_tab_zoleo, R.drawable.baseline_clear_black_24,
                        getString(R.string.myDevice_text_disconnect), getString(R.string.app_name),
                        getString(R.string.bleService_text_connected), getString(R.string.bleService_text_connected)));


        // If the link was already up when the service was created, this subscriber missed any
        // earlier BLEConnectedEvent, so the version reads and auth reset start here. Otherwise
        // onBLEConnectedEvent starts them later.
        if (BLEManager.getInstance(getApplicationContext()).isConnected()) {
            L.v(TAG,"BLE is connected, subscribing to characteristics");
            setupBLECharacteristicsAndAuthCheck();
        } else {
            L.e(TAG,"BLE is NOT connected, waiting for connected event to subscribe");
        }

        //schedule the internet job
        JobUtils.scheduleInternetJob(getApplicationContext());
    }

    /**
     * Teardown also runs when called directly from onTaskRemoved, the UNLINK_MT case and the
     * notification receiver, so it can run more than once. The isRegistered check and the
     * try/catch blocks around unregisterReceiver let a repeated call pass without throwing. It
     * resets the check-in, MT-delete, SOS, battery and firmware upgrade state but leaves the
     * notification alone.
     */
    @Override
    public void onDestroy() {
        L.i(TAG,"BLEService onDestroy");

        BLEManager.getInstance(getApplicationContext()).disconnect();
        // A null token removes every pending callback and message: scan stops, reconnect attempts
        // and authMTRetryRunnable. None of them can then run against a destroyed service.
        handler.removeCallbacksAndMessages(null);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is what a second teardown would hit.
        try {
            unregisterReceiver(notificationActionBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            L.e(TAG,"Tried to unregister broadcast receiver that wasn't registered");
        }

        try {
            unregisterReceiver(btStateChangeReceiver);
        }catch(Exception e){
        }

        // This receiver is registered only on M and later, so on older versions this call throws
        // and lands in the catch.
        try {
            unregisterReceiver(locationProviderChangedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG,"Failed to unregister location receiver");
        }

        ZoleoDetails.setAwaitingCheckInResponse(false);
        ZoleoDetails.setAwaitingDeleteMTResponse(false);

        L.d(TAG,"Resetting SOS state");
        ZoleoDetails.setSosState(SOSState.INACTIVE);
        EventBus.getDefault().post(new SOSUpdatedEvent());

        ZoleoDetails.setBatteryLevel(-1);

        L.d(TAG,"Resetting FW upgrade status");
        BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING);

        // When onDestroy is invoked directly rather than by the system, stopSelf asks the system
        // to stop the started service as well.
        stopSelf();
        super.onDestroy();
    }

    //When the app is in the recent apps swipe off screen scenario
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is swiped away. The notification reset happens first because
        // the onDestroy teardown does not touch the notification.
        L.i(TAG,"BLE Service onTaskRemoved");
        resetAuthSOSAndNotification(getApplicationContext());
        onDestroy();
        super.onTaskRemoved(rootIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not start anything; the link work is started in onCreate.
        return mBinder;
    }

    /**
     * Called after we're connected to ZOLEO so that we can get version and subscribe to characteristics
     */
    private void setupBLECharacteristicsAndAuthCheck() {
        L.d(TAG,"Getting FW version");

        // Alerts from a previous link are cleared so none show until OPCODE_SYSTEMALERT_RESPONSE
        // reports the current ones.
        ZoleoDetails.setSystemAlerts(null);

        // The answer arrives as a DEVICE_FW_INFORMATION notify, and that handler subscribes the
        // characteristics. This request therefore starts the whole subscription and status chain
        // of a connection.
        BLEApi.getFWVersion(getApplicationContext());

        //Request HW version
        BLEApi.getHWVersion(getApplicationContext());

        //Reset the active auth method
        L.i(TAG,"Resetting auth method to ANY");
        // The transport goes back to ANY on every connection so a method chosen during an earlier
        // link does not carry over. Listeners learn of the reset through
        // AuthTransportMethodUpdatedEvent.
        ZoleoDetails.setActiveAuthMethod(AuthTransport.ANY);
        EventBus.getDefault().post(new AuthTransportMethodUpdatedEvent(AuthTransport.ANY));
    }

    /**
     * Created when the service object is constructed, so it runs on that thread's Looper, which is
     * the main thread for a service. Every delayed scan stop, reconnect and auth retry goes
     * through it, which is why onDestroy can cancel them all with one call.
     */
    private Handler handler = new Handler();

    /**
     * Scans if all the conditions are right so that we can connect
     */
    private void scanIfReady() {
        L.v(TAG,"scanIfReady");

        // Every guard must pass before a scan: a remembered address, no link connected or
        // connecting, location permission (determineGPSPermission returning 0), location active,
        // and the adapter in STATE_ON. The address and connection checks are repeated just before
        // scan. A failing guard ends silently; a later state or location event calls this method
        // again.
        if (SettingsPrefs.lastBTMacAddress != null && !SettingsPrefs.lastBTMacAddress.equals("")) {
            L.v(TAG,"lastBTMacAddress: " + SettingsPrefs.lastBTMacAddress);

            if (!BLEManager.getInstance(getApplicationContext()).isConnectedOrConnecting()) {
                L.v(TAG,"not connected or connecting");

                if (GPSUtils.determineGPSPermission(getApplicationContext(), false) == 0) {
                    L.v(TAG,"Location permission granted");

                    if (GPSUtils.checkGPSIsActive(getApplicationContext())) {
                        L.v(TAG,"GPS is active");

                        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                            L.v(TAG,"BT state is ON");

                            if (SettingsPrefs.lastBTMacAddress != null && !SettingsPrefs.lastBTMacAddress.equals("")) {
                                L.v(TAG,"lastBTMacAddress exists");

                                if (!BLEManager.getInstance(getApplicationContext()).isConnectedOrConnecting()) {
                                    L.v(TAG,"Not already connected nor connecting");

                                    // Each scan started here is paired with a stop after
                                    // BLE_SCAN_TIMEOUT, so scanning is bounded. The stop is posted
                                    // even if a connection is made in the meantime.
                                    BLEManager.getInstance(getApplicationContext()).scan("scanIfReady()", false);
                                    handler.postDelayed(() -> BLEManager.getInstance(getApplicationContext()).stopScanning("BLEService->scanIfReady"), BLEManager.BLE_SCAN_TIMEOUT);
                                }
                            }
                        }
                    }
                }
            } else {
                L.v(TAG,"BLECharacteristic is already connected, ignoring connect request");
            }
        } else {
            L.v(TAG,"No last mac address, ignoring connection request");
        }
    }

    /******************EVENTBUS*****************/
    @Subscribe
    public void onGPSModeChangedEvent(GPSModeChangedEvent gpsModeChangedEvent) {
        // A change to the location mode may make location active, which is one of scanIfReady's
        // conditions, so a scan is attempted.
        L.i(TAG,"GPSModeChangedEvent received");
        scanIfReady();
    }

    @Subscribe
    public void onBLEStateChangedEvent(BLEStateChangedEvent bleStateChangedEvent) {
        L.i(TAG,"received BLEStateChangedEvent: " + BTUtils.getBLEStateDescription(bleStateChangedEvent.state));

        // TURNING_OFF and OFF are treated the same, because the link cannot survive either. The
        // state is torn down here without waiting for a disconnect event. Any other state only
        // calls scanIfReady, and its STATE_ON check stops a scan while the adapter is still
        // TURNING_ON.
        if (bleStateChangedEvent.state == BluetoothAdapter.STATE_TURNING_OFF || bleStateChangedEvent.state == BluetoothAdapter.STATE_OFF) {
            L.d(TAG,"BT is turning off or is off, hadConnection: " + BLEManager.getInstance(getApplicationContext()).hadConnection);

            // hadConnection is cleared before the event is posted, so a link loss is announced
            // only once. onBLEDisconnectedExceptionEvent checks and clears the same flag.
            if (BLEManager.getInstance(getApplicationContext()).hadConnection) {
                L.e(TAG,"Sending connection lost event");
                BLEManager.getInstance(getApplicationContext()).hadConnection = false;
                EventBus.getDefault().post(new ConnectionLostEvent());
            }

            //Fw upgrade issue
            EventBus.getDefault().post(new FWUpgradeStatusEvent(BLEApiStatusCode.FW_UPGRADE_DISCONNECTED));

            BLEManager.getInstance(getApplicationContext()).disconnect();

            // The shared per-connection reset runs after the disconnect, followed by the
            // not-connected tab mode and the end of any SBD progress display.
            resetAuthSOSAndNotification(getApplicationContext());

            EventBus.getDefault().post(new ToggleTabModeEvent(TabMode.DEVICE_NOT_CONNECTED));

            EventBus.getDefault().post(new SBDActionProgressTerminatedEvent());

        } else {
            scanIfReady();
        }
    }

    @Subscribe
    public void onBLEScanExceptionEvent(BLEScanExceptionEvent bleScanExceptionEvent) {
        // The scan is stopped for every scan error. Only the throttle reason schedules a retry:
        // after BLE_SCAN_RETRY_DELAY one more scan starts, with its own stop after
        // BLE_SCAN_TIMEOUT. Any other reason waits for a later Bluetooth or location event to call
        // scanIfReady again.
        L.i(TAG,"received BLEScanExceptionEvent, stopping scan");
        BLEManager.getInstance(getApplicationContext()).stopScanning("BLEService->BLEScanExceptionEvent");

        //Scan timeout
        if (bleScanExceptionEvent.reason == BleScanException.UNDOCUMENTED_SCAN_THROTTLE) {
            L.e(TAG,"Scan timeout, re-scanning in 3000 ms");
            handler.postDelayed(() -> {
                BLEManager.getInstance(getApplicationContext()).scan("Scan Throttle BLEService", false);
                handler.postDelayed(() -> {
                    BLEManager.getInstance(getApplicationContext()).stopScanning("BLEService->scan throttle stop scan timer");
                }, BLEManager.BLE_SCAN_TIMEOUT);
            }, BLEManager.BLE_SCAN_RETRY_DELAY);
        }
    }

    /**
     * Connects to a found device if it's the last known device
     */
    @Subscribe
    public void onBLEDeviceFoundEvent(BLEDeviceFoundEvent bleDeviceFoundEvent){
        // Scan results can arrive for any device. A connection is made only to a device that
        // reports a name and whose MAC equals lastBTMacAddress. After cleanupServiceDeviceState
        // the stored address is empty, so no result matches and nothing connects.
        L.i(TAG,"Received BLEDeviceFoundEvent, lastBTMacAddress: " + SettingsPrefs.lastBTMacAddress + " -> " + bleDeviceFoundEvent.bleDevice.getName() + " [" +bleDeviceFoundEvent.bleDevice.getMacAddress() + "] - " + bleDeviceFoundEvent.bleDevice.getRssi());

        //Only connect to the last known device
        if (bleDeviceFoundEvent.bleDevice.getName() != null && bleDeviceFoundEvent.bleDevice.getMacAddress().equals(SettingsPrefs.lastBTMacAddress)) {
            if (!BLEManager.getInstance(getApplicationContext()).isConnectedOrConnecting()) {

                // Auth is cleared before connecting, so the new link counts as unauthed until an
                // LAU response with status 0 carries a successful AuthMT.
                ZoleoDetails.setDeviceAuth(false);

                BLEManager.getInstance(getApplicationContext()).connect(bleDeviceFoundEvent.bleDevice.getMacAddress(), false, "BLEService -> BLEDeviceFoundEvent");
            } else {
                L.d(TAG,"Connected or connecting so skipping device found connection trigger");
            }
        }
    }

    @Subscribe
    public void onBLEConnectedEvent(BLEConnectedEvent bleConnectedEvent) {
        L.i(TAG,"received BLEConnectedEvent: " + bleConnectedEvent.deviceMAC);

        // The connection-lost notification is dropped, and BLEDataProcessor is reset before any RX
        // or TX notify of the new link reaches BLEDataProcessor.process.
        NotificationHandler.getInstance(getApplicationContext()).cancelById(NotificationHandler.NOTIFICATION_BLE_LOST_ID);

        //clear any remaining data processor state
        BLEDataProcessor.reset();

        NotificationHandler.getInstance(getApplicationContext()).updateZoleoConnectionNotification(getApplicationContext(),
                MainActivity.class, R.drawable.navigation_tab_zoleo, R.drawable.baseline_clear_black_24,
                getString(R.string.myDevice_text_disconnect), getString(R.string.app_name),
                getString(R.string.bleService_text_connected), getString(R.string.bleService_text_connected));

        setupBLECharacteristicsAndAuthCheck();

        // Remembering this MAC is what lets scanIfReady, onBLEDeviceFoundEvent and the retries in
        // onBLEDisconnectedExceptionEvent reconnect to the same device later.
        SettingsPrefs.lastBTMacAddress = bleConnectedEvent.deviceMAC;

        //Save current zoleo IMEI captured during scan
        if (bleConnectedEvent.deviceName != null && !bleConnectedEvent.deviceName.equals("")) {
            // The device name is stored as the connected IMEI. OPCODE_REQUEST_CUD_RESPONSE
            // compares it with the authed IMEI to decide whether the LAU must be cleared first. A
            // null or empty name keeps the previous value.
            SettingsPrefs.setMyConnectedZoleoIMEI(bleConnectedEvent.deviceName);
        } else {
            L.e(TAG,"BLE device name is null, leaving MyConnectedZoleoIMEI as: " + SettingsPrefs.getMyConnectedZoleoIMEI());
        }

        // The address and IMEI are written to Prefs under the same keys that
        // cleanupServiceDeviceState and the auth code use.
        Prefs prefs = new Prefs(getApplicationContext());
        prefs.saveString("lastBTMacAddress", SettingsPrefs.lastBTMacAddress);

        prefs.saveString("keyZoleoIMEI", SettingsPrefs.getMyConnectedZoleoIMEI());
    }

    @Subscribe
    public void onBLEDisconnectedExceptionEvent(BLEDisconnectedExceptionEvent bleDisconnectedExceptionEvent) {
        L.i(TAG,"received BLEDisconnectedExceptionEvent: " + bleDisconnectedExceptionEvent.deviceMAC);
        // Check-in and MT-delete waits end here because their responses cannot arrive on a dead
        // link. A stale MT-delete wait would make checkLocalMTForDeletion refuse to start after
        // reconnecting.
        ZoleoDetails.setAwaitingCheckInResponse(false);
        ZoleoDetails.setAwaitingDeleteMTResponse(false);

        EventBus.getDefault().post(new SBDActionProgressTerminatedEvent());

        //Don't display connection lost if FW upgrade needs to restart to apply update
        if (BLEManager.getInstance(getApplicationContext()).getFWUpdateState() != FWUpgradeUtils.FW_UPDATE_STATE_RESTARTING_TO_APPLY_UPDATE) {

            //The user hasn't requested an upgrade that took them out of the tab view
            if (MainTab.tabMode == TabMode.DEVICE_CONNECTED_AND_AUTHED || (MainTab.tabMode == TabMode.DEVICE_NOT_CONNECTED && !bleDisconnectedExceptionEvent.isBleAlreadyConnectedError)) {

                // Loss is reported when the tab shows an authed device, or when it shows none and
                // the error is not an already-connected error. hadConnection further limits the
                // alert to links that actually came up. A disconnect during
                // RESTARTING_TO_APPLY_UPDATE skips this whole block.
                if (BLEManager.getInstance(getApplicationContext()).hadConnection) {
                    EventBus.getDefault().post(new ConnectionLostEvent());
                } else {
                    L.v(TAG,"Wasn't connected so not displaying connection lost");
                }

                //Fw upgrade issue
                EventBus.getDefault().post(new FWUpgradeStatusEvent(BLEApiStatusCode.FW_UPGRADE_DISCONNECTED));

                BLEManager.getInstance(getApplicationContext()).hadConnection = false;
            }
        } else {
            // The device is restarting to apply firmware, so this drop is expected. postSticky
            // keeps the RESTARTED status available to an upgrade screen that subscribes after this
            // post.
            L.v(TAG,"Skipping cleanupServiceDeviceState alert: FW Upgrade state -> FW_UPDATE_STATE_RESTARTING_TO_APPLY_UPDATE");
            EventBus.getDefault().postSticky(new FWUpgradeStatusEvent(BLEApiStatusCode.FW_UPGRADE_RESTARTED));
        }

        // The per-connection reset runs in every branch above, including the firmware restart
        // case.
        resetAuthSOSAndNotification(getApplicationContext());

        if (bleDisconnectedExceptionEvent.isBleAlreadyConnectedError) {
            // For an already-connected error the stack is told to disconnect first. One reconnect
            // follows after BLE_ALREADY_CONNECTED_RECONNECT_DELAY, if Bluetooth is on, and it does
            // not use retriesRemaining.
            L.v(TAG,"Handling BLEAlreadyConnectedError, disconnecting and trying again in 3000ms");
            BLEManager.getInstance(getApplicationContext()).disconnect();

            handler.postDelayed(() -> {
                L.d(TAG,"Connecting to: " + SettingsPrefs.lastBTMacAddress + ", retries remaining: " + BLEManager.retriesRemaining);

                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                    L.d(TAG,"Performing auto connect and wait 1");
                    BLEManager.getInstance(getApplicationContext()).connect(SettingsPrefs.lastBTMacAddress, false, "BLEService -> BLEAlreadyConnectedException");
                }
            }, BLEManager.BLE_ALREADY_CONNECTED_RECONNECT_DELAY);
        } else {

            // Other disconnects reconnect only while the static BLEManager.retriesRemaining is
            // above zero. The delayed task connects only if Bluetooth is on and no link is
            // connected or connecting, so a link made in the meantime is left alone. At zero the
            // tab just shows not connected and no attempt is scheduled.
            if (BLEManager.retriesRemaining > 0) {
                --BLEManager.retriesRemaining;

                EventBus.getDefault().post(new ToggleTabModeEvent(TabMode.DEVICE_NOT_CONNECTED));

                handler.postDelayed(() -> {
                    L.d(TAG,"Connecting to: " + SettingsPrefs.lastBTMacAddress + ", retries remaining: " + BLEManager.retriesRemaining);
                    --BLEManager.retriesRemaining;

                    if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON && !BLEManager.getInstance(getApplicationContext()).isConnectedOrConnecting()) {
                        L.d(TAG,"Performing auto connect and wait");

                        // Auth is cleared again before this reconnect for the same reason as in
                        // onBLEDeviceFoundEvent.
                        ZoleoDetails.setDeviceAuth(false);
                        BLEManager.getInstance(getApplicationContext()).connect(SettingsPrefs.lastBTMacAddress, true, "BLEService -> BLEDisconnectedExceptionEvent");
                    }
                }, BLEManager.BLE_RECONNECT_DELAY);
            } else {
                EventBus.getDefault().post(new ToggleTabModeEvent(TabMode.DEVICE_NOT_CONNECTED));
            }
        }
    }

    /**
     * Deletes MT messages from the device one at a time. The wait flag is set before each request,
     * and OPCODE_MT_DELETE_STATUS_RESPONSE clears it. On SUCCESSFUL or RECORD_NOT_FOUND that
     * handler removes the local accession id and calls this method again for the next one. A null
     * id from AccessionData ends the chain.
     */
    private void checkLocalMTForDeletion() {
        if (!ZoleoDetails.isAwaitingDeleteMTResponse()) {
            Long accessionId = AccessionData.getNextMTAccessionIdForDeletion();
            L.d(TAG, "Checking for next MT deletion: " + accessionId);
            if (accessionId != null) {
                L.d(TAG, "Requesting deletion of MT accessionId: " + accessionId);
                // The flag is set before the request, so a second caller that arrives before the
                // response is turned away instead of sending an overlapping delete.
                ZoleoDetails.setAwaitingDeleteMTResponse(true);
                BLEApi.deleteMTMessage(getApplicationContext(), accessionId.intValue());
            }
        } else {
            L.e(TAG, "Ignoring MT delete start request. Already waiting for a delete response");
        }
    }

    /**
     * MO deletions go first and in one batch: every queued MODeletionModel is sent in a single
     * deleteMOMessage. The MO delete response removes each reported id and calls this method
     * again. Once the queue is empty it moves on to the MT chain, so cleanup always runs the MO
     * queue first and then the MT accessions one by one. Nothing is sent while disconnected.
     */
    private void checkLocalMOForDeletion() {
        if (BLEManager.getInstance(getApplicationContext()).isConnected()) {
            ArrayList<MODeletionModel> moDeletions = MODeletionData.getAllDeletions();

            if (moDeletions != null && moDeletions.size() > 0) {
                L.v(TAG, "Deleting all MO's in deletion queue from device");
                BLEApi.deleteMOMessage(getApplicationContext(), moDeletions);
            } else {
                L.v(TAG, "No more MO's to delete, starting MT deletion");
                checkLocalMTForDeletion();
            }
        } else {
            L.e(TAG, "Ignoring MO deletion request, not connected");
        }
    }

    /**
     * Handles NOTIFY responses form BLE
     */
    @Subscribe
    public void onBLENotifyEvent(BLENotifyEvent bleNotifyEvent) {
        L.i(TAG,"received BLENotifyEvent: " + ByteUtils.bytesToHexString(bleNotifyEvent.data));

        // processNow marks notifies that change status-bar data, namely battery level and power
        // state. A single UpdateStatusBarUIEvent is posted after the switch, however many of them
        // apply.
        boolean processNow = false;
        switch (bleNotifyEvent.characteristic) {
            //Temperature
            case BLECharacteristic.TEMPERATURE_UUID:

                if (bleNotifyEvent.data != null && bleNotifyEvent.data.length > 0) {
                    // The value is in hundredths of a degree, so a short of 2345 logs "23.45C". It
                    // is only logged and is not stored.
                    short temperatureValue = ByteUtils.byteArrayToShort(bleNotifyEvent.data);
                    L.v(TAG, String.format(Locale.US, "Temperature: %.2fC", (float) temperatureValue / 100));
                }
                break;

            //Battery level
            case BLECharacteristic.BATTERY_LEVEL_UUID:

                if (bleNotifyEvent.data != null && bleNotifyEvent.data.length > 0) {

                    processNow = true;

                    // The first byte is compared with BATTERY_LEVEL_LOW_PERCENT before the new
                    // level is stored. One alert fires for a first reading after reset (-1) that
                    // is already low, or when the level crosses from above the threshold to at or
                    // below it. For example, stored level above the threshold and a new reading at
                    // the threshold gives one alert. The next low reading finds the stored level
                    // no longer above the threshold, so it stays silent.
                    if (ZoleoDetails.getBatteryLevel() == -1 && bleNotifyEvent.data[0] <= ZoleoDetails.BATTERY_LEVEL_LOW_PERCENT) {
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_warning), getString(R.string.status_text_lowBatteryAlert)));

                    } else if (ZoleoDetails.getBatteryLevel() > ZoleoDetails.BATTERY_LEVEL_LOW_PERCENT && bleNotifyEvent.data[0] <= ZoleoDetails.BATTERY_LEVEL_LOW_PERCENT) {
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_warning), getString(R.string.status_text_lowBatteryAlert)));
                    }

                    // This is stored only after the comparisons above, because they need the
                    // previous level.
                    ZoleoDetails.setBatteryLevel(bleNotifyEvent.data);
                }
                break;

            //Battery power state
            case BLECharacteristic.BATTERY_POWER_STATE_UUID:
                // Only stored; the status bar picks it up through the event posted after the
                // switch.
                ZoleoDetails.setBatteryPowerState(bleNotifyEvent.data);
                processNow = true;
                break;

            //Firmware version
            case BLECharacteristic.DEVICE_FW_INFORMATION_UUID:
                // Stored before the check below, because isForcedFWUpgradeRequired reads
                // SettingsPrefs.zoleoFWVersion.
                SettingsPrefs.zoleoFWVersion = new String(bleNotifyEvent.data, StandardCharsets.UTF_8);

                L.d(TAG,"zoleo FW version set to: " + SettingsPrefs.zoleoFWVersion);

                // Firmware below FW_MINIMUM_SUPPORTED_VERSION gets only the RX characteristic, so
                // battery and temperature notifies never start. Otherwise battery level, power
                // state, RX and temperature are subscribed.
                if (isForcedFWUpgradeRequired()) {
                    L.e(TAG,"DEVICE MUST BE UPDATED");
                    L.d(TAG,"Registering for notification on BLE_SERVICE_RX_UUID characteristic");

                    BLEManager.getInstance(getApplicationContext()).notifyOnCharacteristic(BLECharacteristic.BLE_SERVICE_RX_UUID);
                } else {
                    L.d(TAG,"Subscribing to status update characteristics");

                    //Add notifications here so we don't enable them if we're forcing a FW update
                    BLEManager.getInstance(getApplicationContext()).notifyOnCharacteristic(BLECharacteristic.BATTERY_LEVEL_UUID);
                    BLEManager.getInstance(getApplicationContext()).notifyOnCharacteristic(BLECharacteristic.BATTERY_POWER_STATE_UUID);

                    BLEManager.getInstance(getApplicationContext()).notifyOnCharacteristic(BLECharacteristic.BLE_SERVICE_RX_UUID);
                    BLEManager.getInstance(getApplicationContext()).notifyOnCharacteristic(BLECharacteristic.TEMPERATURE_UUID);
                }

                // ReadDeviceFWVersionEvent is posted in both cases, so listeners learn the version
                // even when an upgrade is forced.
                EventBus.getDefault().post(new ReadDeviceFWVersionEvent(bleNotifyEvent.data));
                break;

            //Hardware version
            case BLECharacteristic.DEVICE_HW_INFORMATION_UUID:
                // Stored as read; nothing here depends on its value.
                SettingsPrefs.zoleoHWVersion = new String(bleNotifyEvent.data, StandardCharsets.UTF_8);

                L.d(TAG,"zoleo HW version set to: " + SettingsPrefs.zoleoHWVersion);

                EventBus.getDefault().post(new ReadDeviceHWVersionEvent(bleNotifyEvent.data));
                break;

            //Service RX and TX
            case BLECharacteristic.BLE_SERVICE_RX_UUID:
            // RX and TX data both go to BLEDataProcessor; empty or null payloads are dropped
            // before reaching it.
            case BLECharacteristic.BLE_SERVICE_TX_UUID:
                if (bleNotifyEvent.data != null && bleNotifyEvent.data.length > 0) {
                    BLEDataProcessor.process(bleNotifyEvent.data);
                }
                break;
            default:
                L.e(TAG,"Unhandled characteristic response");
                break;
        }

        if (processNow) {
            EventBus.getDefault().post(new UpdateStatusBarUIEvent());
        }
    }

    @Subscribe
    public void onBLEApiOpCompletionEvent(BLEApiOpCompletionEvent bleApiOpCompletionEvent) {

        // Dispatches on opCode. Most branches read a status from payload[0] and then read fixed
        // offsets after it, so each branch's byte layout is specific to its opcode.
        L.i(TAG,"received BLEApiOpCompletionEvent: op: " + bleApiOpCompletionEvent.opCode + " -> " + ByteUtils.bytesToHexString(bleApiOpCompletionEvent.payload));

        switch (bleApiOpCompletionEvent.opCode) {

            // The device asks for the phone's battery. The value sent back is
            // BatteryManager.BATTERY_PROPERTY_CAPACITY, a percentage, and nothing is sent if the
            // battery service is unavailable.
            case BLEApiOpCode.OPCODE_BATTERY_LEVEL_REQUEST_RESPONSE:
                L.i(TAG,"processing OPCODE_BATTERY_LEVEL_REQUEST_RESPONSE");

                final BatteryManager bm = (BatteryManager)getSystemService(BATTERY_SERVICE);
                if (bm != null) {
                    int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

                    L.i(TAG,"Sending battery level as: " + batLevel);
                    BLEApi.sendBatteryLevel(getApplicationContext(), batLevel);
                }

                break;

            case BLEApiOpCode.OPCODE_LAU_INFORMATION_RESPONSE:
                // A non-zero payload[0] takes the not-authed path: the LAU is cleared and a new
                // auth MO is sent over any transport. A zero status means bytes 1 to the end hold
                // a MessagePack AuthMT, and a successFail of 0 in it completes linking.
                L.i(TAG,"processing OPCODE_LAU_INFORMATION_RESPONSE");
                //Process the auth status
                if (bleApiOpCompletionEvent.payload[0] != 0) {
                    L.i(TAG,"DEVICE NOT AUTHED, Send Auth MO");
                    BLEApi.clearLAU(getApplicationContext());

                    //Send an auth mo (Client indifferent)
                    ZoleoUtils.sendAuthMO(getApplicationContext(), AuthTransport.ANY);

                } else {
                    L.i(TAG,"DEVICE AUTHED, extracting email and sms details");

                    // The auth response has arrived, so the 30 s mailbox-check fallback is no
                    // longer needed.
                    handler.removeCallbacks(authMTRetryRunnable);

                    AuthMT authMT = new AuthMT();
                    // The status byte is skipped, so decoding starts at byte 1. For a 40-byte
                    // payload that means 39 bytes of MessagePack.
                    Map<Integer, Object> authMTMap = MessagePackUtil.decode(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, bleApiOpCompletionEvent.payload.length));
                    authMT.fromMap(authMTMap);

                    if (authMT.getSuccessFail() == 0) {
                        L.i(TAG,"Auth Payload contains success response");

                        L.v(TAG,"Resetting authMOBLEMessageId");

                        //Clear the auth id so we're not tracking ACK's for it anymore
                        SettingsPrefs.authMOBLEMessageId = null;

                        // The connected IMEI becomes the authed IMEI. Later CUD requests compare
                        // the two to decide whether the LAU must be cleared first.
                        SettingsPrefs.setMyZoleoAuthedIMEI(SettingsPrefs.getMyConnectedZoleoIMEI());

                        //Update Zoleo sms and email here
                        SettingsPrefs.myZoleoSMS = authMT.getDeviceSMS();
                        SettingsPrefs.myZoleoEmail = authMT.getDeviceEmail();

                        // The authed IMEI, SMS number and email are persisted under the keys the
                        // rest of the app reads.
                        Prefs prefs = new Prefs(getApplicationContext());
                        prefs.saveString("keyZoleoAuthedIMEI", SettingsPrefs.getMyZoleoAuthedIMEI());
                        prefs.saveString("keyZoleoSMS", SettingsPrefs.myZoleoSMS);
                        prefs.saveString("keyZoleoEmail", SettingsPrefs.myZoleoEmail);

                        // Auth is set before the linked and tab-mode events are posted, so their
                        // listeners see the device as authed.
                        ZoleoDetails.setDeviceAuth(true);

                        EventBus.getDefault().post(new LinkedStateChangedEvent(true));
                        EventBus.getDefault().post(new ToggleTabModeEvent(TabMode.DEVICE_CONNECTED_AND_AUTHED));

                        //Display auth successful pop up if the successful response is coming after the MO was sent
                        if (SettingsPrefs.authMOSent) {
                            // The popup appears only when an auth was actually sent, for example
                            // by the internet path in
                            // OPCODE_FW_ENCRYPTED_AUTH_DATA_FOR_210_RESPONSE. Reconnecting an
                            // already linked device stays silent, and the flag is consumed so the
                            // popup shows once.
                            L.d(TAG,"authMOSent so displaying auth successful");
                            SettingsPrefs.authMOSent = false;

                            EventBus.getDefault().post(new UserAlertEvent(
                                    getString(R.string.myZoleoDeviceSettings_text_linked),
                                    getString(R.string.authentication_text_successfullyLinked)));

                        } else {
                            L.d(TAG,"authMOSent not set so NOT displaying auth successful");
                        }

                        //If we have used SBD, we might need to remove the accession....
                        L.v(TAG,"SettingsPrefs.authMOAccessionNumber: " + SettingsPrefs.authMOAccessionNumber);
                        // An auth MO queued on the device left an accession id, saved by
                        // OPCODE_MO_RECEIVE_STATUS_RESPONSE. It is deleted from the device's MO
                        // queue and tagged with the auth queue opcode.
                        if (SettingsPrefs.authMOAccessionNumber != null) {
                            BLEApi.deleteMOMessage(getApplicationContext(), SettingsPrefs.authMOAccessionNumber.intValue(),
                                    BLEApiOpCode.OPCODE_MO_QUEUE_AUTH_REQUEST);
                        }

                    } else {
                        // A failed AuthMT leaves the device unauthed and only alerts. Nothing is
                        // retried here.
                        L.e(TAG,"Auth Payload contains failed response");

                        ZoleoDetails.setDeviceAuth(false);
                        EventBus.getDefault().post(new UserAlertEvent("Authentication Failed", "Authentication failed"));
                    }
                }

                break;

            case BLEApiOpCode.OPCODE_MT_MESSAGE_RESPONSE:
                L.i(TAG, "processing OPCODE_MT_MESSAGE_RESPONSE");

                // Layout: a status byte, a 4-byte accession number in bytes 1 to 4, then the
                // MessagePack message from byte 5 to the end. A 12-byte payload, for example,
                // gives 7 bytes of message data.
                byte messageTypeStatus = bleApiOpCompletionEvent.payload[0];

                if (messageTypeStatus == BLEApiStatusCode.SUCCESSFUL) {

                    int messageAccessionNumber = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5));
                    byte[] messageData = Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 5, bleApiOpCompletionEvent.payload.length);

                    // A one-byte body is not decoded, but control still reaches the accession
                    // record after this block, so the device copy is queued for deletion.
                    if (messageData.length == 1) {
                        L.e(TAG,"0 byte MT message received !!!!!!!!!!!!!");
                        //No need to decode this message, add the accession number so it'll get deleted off the device
                        L.d(TAG,"0 byte message added to deletion list: " + messageAccessionNumber);
                    } else {

                        Map<Integer, Object> map = MessagePackUtil.decode(messageData);

                        if (map != null) {
                            // MESSAGE_TYPE_SBD selects the MT class. Each case builds that class
                            // with fromMap and acts only when the mapping succeeds.
                            int messageTypeKey = (int) map.get(M2MField.MESSAGE_TYPE_SBD);
                            String logMsg = null;
                            switch (messageTypeKey) {
                                case M2MMessageType.APP2APP_CONVERSATION_RECEIPT_MT:
                                    logMsg = "processing APP2APP_CONVERSATION_RECEIPT_MT";
                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);
                                    AppToAppConversationReceiptMT appToAppConversationReceiptMT = new AppToAppConversationReceiptMT();
                                    // Only the UNKNOWN_SENDER code is acted on. The MO matched by
                                    // destination and timestamp is marked FAILED, and only if that
                                    // changed a row is the sender dropped from the app-to-app
                                    // account list and the user alerted. The alert text differs
                                    // when the device is linked. A repeated receipt finds the
                                    // message already FAILED, so there is no second alert.
                                    if (appToAppConversationReceiptMT.fromMap(map)) {

                                        //Process the conversation code
                                        if (appToAppConversationReceiptMT.getCode() == AppToAppReceipt.UNKNOWN_SENDER) {
                                            L.d(TAG,"appToAppConversationReceiptMT MT Message timestamp --> " + appToAppConversationReceiptMT.getTimestamp()
                                                    + "\nSender: " + appToAppConversationReceiptMT.getSenderNumber()
                                                    + "\nDestination:" + appToAppConversationReceiptMT.getDestinationNumber());

                                            // As for delivery receipts, the destination is this app's id read back with a "+".
                                            boolean shouldDisplayError = MessageData.updateMessageStatusIfExists(appToAppConversationReceiptMT.getDestinationNumber().replace("+", ""),
                                                    appToAppConversationReceiptMT.getTimestamp(), MessageStatus.FAILED,
                                                    MessageDirection.MO_MESSAGE);

                                            //Only display the error if the message status was updated
                                            if (shouldDisplayError) {
                                                String number = appToAppConversationReceiptMT.getSenderNumber();
                                                L.i(TAG,"Removing known ZOLEO account if it exists: " + number);

                                                // removeContact reports whether the number was in
                                                // the list, so the alert appears only when an
                                                // account was actually removed.
                                                if (ZoleoAccountNumberData.removeContact(number)) {
                                                    L.d(TAG,"Number removed successfully, displaying warning - non A2A user");
                                                    if (SettingsPrefs.isLinked()) {
                                                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error),
                                                                String.format(getString(R.string.message_text_notAZOLEOUserSwitchedToSMS), appToAppConversationReceiptMT.getSenderNumber())));
                                                    } else {
                                                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error),
                                                                String.format(getString(R.string.message_text_notAZOLEOUser), appToAppConversationReceiptMT.getSenderNumber())));
                                                    }
                                                } else {
                                                    L.d(TAG,"Account didn't exist in ZOLEO account DB, ignoring");
                                                }

                                                EventBus.getDefault().post(new MessageDataUpdatedEvent());
                                            }  else {
                                                L.d(TAG,"Message already marked as failed, ignoring duplicate");
                                            }

                                        } else {
                                            L.e(TAG,"Unexpected unknown conversation code: " + appToAppConversationReceiptMT.getCode());
                                        }
                                    } else {
                                        L.e(TAG,"Conversation receipt mapping failed");
                                    }
                                    break;
                                case M2MMessageType.SMS_ACCOUNT_EXISTS_MT:
                                    logMsg = "processing SMS_ACCOUNT_EXISTS_MT";
                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);
                                    SMSAccountExistsMT smsAccountExistsMT = new SMSAccountExistsMT();
                                    if (smsAccountExistsMT.fromMap(map)) {

                                        L.d(TAG,"SmsKnownSenderReceipt timestamp --> " + smsAccountExistsMT.getTimestamp()
                                                + "\nSender: " + smsAccountExistsMT.getSenderNumber()
                                                + "\nDestination:" + smsAccountExistsMT.getDestinationNumber());

                                        // The MO this refers to is looked up by destination and
                                        // timestamp. If found, the destination number is added to
                                        // the app-to-app account list. The alert is shown only
                                        // when the number was not yet known, and later receipts
                                        // for a known number only refresh the message list.
                                        MessageModel msg = MessageData.getMOMessageByRecipientAndTimestamp(
                                                smsAccountExistsMT.getDestinationNumber(), smsAccountExistsMT.getTimestamp());
                                        if (msg != null) {

                                            String number = smsAccountExistsMT.getDestinationNumber();
                                            L.i(TAG,"Adding known ZOLEO account: " + number);

                                            boolean isAlreadyZoleoAccount = ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber(number);
                                            if (!isAlreadyZoleoAccount) {
                                                // addOrUpdateContact stores a new model built from
                                                // the number alone.
                                                ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel(number));
                                                L.d(TAG,"Number added successfully displaying warning - sms sent to A2A user");

                                                EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error),
                                                        String.format(getString(R.string.message_text_isAZOLEOUserSwitchedToA2A), smsAccountExistsMT.getDestinationNumber())));
                                            } else {
                                                L.d(TAG,"Destination already exists in ZOLEO account db, not displaying popup");
                                            }

                                            EventBus.getDefault().post(new MessageDataUpdatedEvent());
                                        } else {
                                            L.d(TAG,"Message doesn't exist, ignoring sms -> account exists warning");
                                        }
                                    }
                                    break;
                                case M2MMessageType.WEATHER_MT_V1:
                                    logMsg = "processing WEATHER_MT";
                                    L.i(TAG, logMsg  + ": " + messageAccessionNumber);
                                    WeatherMT weatherMT = new WeatherMT();
                                    // Weather data is written to Prefs first, so listeners of
                                    // WeatherDataUpdatedEvent read the saved values.
                                    if (weatherMT.fromMap(map)) {
                                        WeatherUtils.saveWeatherData(new Prefs(getApplicationContext()), weatherMT);
                                        EventBus.getDefault().post(new WeatherDataUpdatedEvent());
                                    }
                                    break;
                                case M2MMessageType.LOGGED_IN_ELSEWHERE_MT:
                                    logMsg = "processing LOGGED_IN_ELSEWHERE_MT";
                                    // Only logged; the accession is still recorded after the
                                    // switch.
                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);
                                    break;
                                case M2MMessageType.SMSEMAILMESSAGE_MT:
                                    logMsg = "processing SMSEMAILMESSAGE_MT";
                                    L.i(TAG,logMsg + " --> " + messageAccessionNumber);
                                    SMSEmailMT smsEmailMT = new SMSEmailMT();
                                    if (smsEmailMT.fromMap(map)) {
                                        // The new message takes the next local id. Before saving,
                                        // an MT with the same sender, text bytes, timestamp and
                                        // segment number (1 when the message has none) counts as
                                        // already stored and is skipped. The accession is recorded
                                        // either way, so the device copy is deleted.
                                        MessageModel message = MessageConverter.convertSBDMTSMSEmailMessageResponseToMessageModel(MessageData.getNextMessageId(), smsEmailMT);

                                        L.d(TAG,"SMS EMAIL MT Message text: " + message.getTextAsString());

                                        //Check incoming MT message against current messages
                                        MessageModel currentMessage = MessageData.getMTMessageBySenderTextSegmentAndTimestamp(message.getSender(),
                                                message.getTextBytes(), message.getTimestamp(),
                                                message.getSegmentNo() != null ? message.getSegmentNo() : 1);

                                        // No events are posted for a duplicate, so listeners are
                                        // not told twice about the same message.
                                        if (currentMessage != null) {
                                            L.i(TAG,"SMS Email Message already exists, ignoring but still adding to MT deletion list");
                                        } else {
                                            MessageData.addOrUpdateMessage(message);
                                            EventBus.getDefault().post(new MessageDataUpdatedEvent());
                                            EventBus.getDefault().post(new NewSBDMTMessageEvent(message));
                                        }
                                    }
                                    break;
                                case M2MMessageType.APP2APPMESSAGE_MT:
                                    logMsg = "processing APP2APPMESSAGE_MT";
                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);

                                    AppToAppMT appToAppMT = new AppToAppMT();
                                    if (appToAppMT.fromMap(map)) {
                                        MessageModel message = MessageConverter.convertSBDMTMessageResponseToMessageModel(MessageData.getNextMessageId(), appToAppMT);

                                        L.d(TAG, "APPTOAPP MT Message text --> " + message.getTextAsString());

                                        //Check incoming MT message against current messages
                                        MessageModel currentMessage = MessageData.getMTMessageBySenderTextSegmentAndTimestamp(message.getSender(),
                                                message.getTextBytes(), message.getTimestamp(),
                                                message.getSegmentNo() != null ? message.getSegmentNo() : 1);

                                        if (currentMessage != null) {
                                            L.i(TAG,"AppToApp Message already exists, ignoring message, will still request deletion");
                                        } else {

                                            //Mark the MT message as having its delivery receipt sent
                                            message.setDeliveryReceiptSent(true);

                                            //Add the new app to app message
                                            MessageData.addOrUpdateMessage(message);

                                            EventBus.getDefault().post(new MessageDataUpdatedEvent());

                                            //Display a status update notification
                                            EventBus.getDefault().post(new NewSBDMTMessageEvent(message));

                                            // The delivery receipt goes over the REST client when
                                            // a network is available. Otherwise it goes as a
                                            // DELIVERY_RECEIPT MO over SATELLITE through the
                                            // device. In both cases the message was saved with
                                            // deliveryReceiptSent already set.
                                            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                                L.d(TAG,"Sending delivery receipt over internet: " + message.getTextAsString());
                                                Api210RestClient.getInstance(getApplicationContext()).sendDeliveryReceipts(message, SettingsPrefs.messagingAccountDeviceId);
                                            } else {
                                                L.d(TAG,"Sending delivery receipt over SBD: " + message.getTextAsString());
                                                //Reply automatically with delivery receipt
                                                MessageModel moCopy = new MessageModel();

                                                //Set rolling message ID in the MO copy
                                                final byte[] bleMessageId = BLEManager.getInstance(getApplicationContext()).getNextBLEMessageId(new Prefs(getApplicationContext()));
                                                // The next rolling BLE message id comes from
                                                // BLEManager and is stored in the model.
                                                // OPCODE_MO_RECEIVE_STATUS_RESPONSE can then attach
                                                // the device's accession id by that id. Only the
                                                // first byte of the id is used.
                                                L.i(TAG, "Delivery receipt - Setting BLE rolling id: " + bleMessageId[0]);
                                                moCopy.setBleMessageId((int) bleMessageId[0]);

                                                moCopy.setMessageType(MessageType.DELIVERY_RECEIPT);
                                                moCopy.setTransport(MessageTransport.SATELLITE);
                                                moCopy.setSender(message.getRecipients());
                                                moCopy.setRecipients(message.getSender());
                                                moCopy.setTimestamp(message.getTimestamp());
                                                moCopy.setTextBytes(message.getTextBytes());
                                                moCopy.setStatus(MessageStatus.SENT);
                                                // The receipt swaps sender and recipients and keeps
                                                // the original timestamp and text, mirroring how
                                                // DELIVERY_RECEIPT_MT below finds the original by
                                                // destination and timestamp. Queuing it uses a
                                                // device slot, so the local count drops by one.
                                                BLEApi.sendMOMessage(getApplicationContext(), moCopy, bleMessageId);

                                                //Update our local available MO count
                                                ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() - 1);
                                            }

                                            // The internet job is scheduled after every newly
                                            // stored app-to-app MT, whichever way the receipt
                                            // went.
                                            JobUtils.scheduleInternetJob(getApplicationContext());
                                        }
                                    }
                                    break;
                                case M2MMessageType.DELIVERY_RECEIPT_MT:
                                    logMsg = "processing DELIVERY_RECEIPT_MT";

                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);

                                    DeliveryReceiptMT deliveryReceiptMT = new DeliveryReceiptMT();
                                    if (deliveryReceiptMT.fromMap(map)) {

                                        L.d(TAG,"DeliveryReceipt MT Message timestamp --> " + deliveryReceiptMT.getTimestamp()
                                                + "\nSender: " + deliveryReceiptMT.getSenderNumber()
                                                + "\nDestination:" + deliveryReceiptMT.getDestinationNumber());

                                        // The receipt's destination is this app's id, read back from BCD with a "+";
                                        // the messages sent from here store it without one.
                                        MessageData.updateMessageStatus(deliveryReceiptMT.getDestinationNumber().replace("+", ""),
                                                deliveryReceiptMT.getTimestamp(), MessageStatus.DELIVERED, MessageDirection.MO_MESSAGE);
                                        // Listeners refresh after the DELIVERED update, whether or
                                        // not any message matched.
                                        EventBus.getDefault().post(new MessageDataUpdatedEvent());
                                    }

                                    break;
                                case M2MMessageType.SOS_CONTACTS_MT:
                                    logMsg = "processing SOS_CONTACTS_MT";
                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);
                                    // Contacts are saved to Prefs before DeviceInfoCompletedEvent
                                    // is posted, so listeners read the saved values. The check-in
                                    // contacts case below works the same way.
                                    SOSContactsMT sosContactsMT = new SOSContactsMT();
                                    if (sosContactsMT.fromMap(map)) {
                                        SOSUtils.saveSOSContacts(new Prefs(getApplicationContext()), sosContactsMT);
                                        EventBus.getDefault().post(new DeviceInfoCompletedEvent());
                                    }
                                    break;
                                case M2MMessageType.CHECKIN_CONTACTS_MT:
                                    logMsg = "processing CHECKIN_CONTACTS_MT";
                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);
                                    CheckInContactsMT checkInContactsMT = new CheckInContactsMT();
                                    if (checkInContactsMT.fromMap(map)) {
                                        CheckInUtils.saveCheckInContacts(new Prefs(getApplicationContext()), checkInContactsMT);
                                        EventBus.getDefault().post(new DeviceInfoCompletedEvent());
                                    }
                                    break;
                                case M2MMessageType.UNLINK_MT:
                                    logMsg = "processing UNLINK_MT";
                                    L.i(TAG,logMsg + ": " + messageAccessionNumber);

                                    UnlinkMT unlinkMT = new UnlinkMT();
                                    if (unlinkMT.fromMap(map)) {
                                        // The MT's app id is read back from BCD with a "+"; myAppId is kept without one.
                                        if (unlinkMT.getAppId() != null && unlinkMT.getAppId().replace("+", "").equals(SettingsPrefs.myAppId)) {
                                            // Only an unlink for this app's id acts. Link data is
                                            // cleared, the device is forgotten so it is not
                                            // rescanned, and the service is torn down. Code after
                                            // the switch still runs, so the accession is recorded
                                            // after teardown.
                                            L.i(TAG,"Unlink was successful for: " + unlinkMT.getAppId() + ", clearing link data and disconnecting");
                                            ZoleoUtils.unlink(getApplicationContext());
                                            BLEService.cleanupServiceDeviceState(getApplicationContext());
                                            onDestroy();
                                        }
                                    }
                                    break;
                                // Unknown types are only logged. Like every decoded MT, their
                                // accession is still recorded after the switch, so the device copy
                                // joins the deletion list.
                                default:
                                    L.e(TAG,"ERROR - UNKNOWN MT MESSAGE TYPE: " + messageTypeKey);
                                    break;
                            }
                        }
                    }

                    //ADD THE ACCESSION NUMBER TO THE LOCAL DB
                    AccessionData.addOrUpdateAccessionId(new AccessionModel(Long.valueOf(messageAccessionNumber)));
                } else {
                    // A non-SUCCESSFUL status records no accession, so nothing is queued for
                    // deletion.
                    L.e(TAG,"MT Message status error: " + messageTypeStatus + " -> ignoring");
                }

                break;

            case BLEApiOpCode.OPCODE_BLE_RECEIVE_STATUS_RESPONSE:

                L.i(TAG,"processing OPCODE_BLE_RECEIVE_STATUS_RESPONSE");
                // Only BLE_PACKET_RECEIVE_ERROR is singled out in the log; no status changes
                // state.
                byte bleReceiveStatus = bleApiOpCompletionEvent.payload[0];
                L.i(TAG,"status: " + bleReceiveStatus);

                switch(bleReceiveStatus) {
                    case BLEApiStatusCode.BLE_PACKET_RECEIVE_ERROR:
                        L.e(TAG,"--------------------------------BLE_PACKET_RECEIVE_ERROR--------------------------------");
                        break;
                    default:
                        break;
                }
                break;

            case BLEApiOpCode.OPCODE_OPERATION_STATUS_RESPONSE:

                L.i(TAG,"processing OPCODE_OPERATION_STATUS_RESPONSE");
                // The operation status is logged by name for the known error codes; no state
                // changes for any of them.
                byte bleOperationStatus = bleApiOpCompletionEvent.payload[0];
                L.i(TAG,"status: " + bleOperationStatus);

                switch(bleOperationStatus) {
                    case BLEApiStatusCode.BLE_PACKET_RECEIVE_ERROR:
                        L.e(TAG,"BLE_PACKET_RECEIVE_ERROR");
                        break;
                    case BLEApiStatusCode.ILL_FORMED_PAYLOAD:
                        L.e(TAG,"ILL_FORMED_PAYLOAD");
                        break;
                    case BLEApiStatusCode.BLE_INTER_PACKET_TIMEOUT:
                        L.e(TAG,"BLE_INTER_PACKET_TIMEOUT");
                        break;
                    case BLEApiStatusCode.OPERATION_NOT_ALLOWED:
                        L.e(TAG,"OPERATION_NOT_ALLOWED");
                        break;
                    case BLEApiStatusCode.OPERATION_NOT_IMPLEMENTED:
                        L.e(TAG,"OPERATION_NOT_IMPLEMENTED");
                        break;
                    default:
                        break;
                }
                break;

            case BLEApiOpCode.OPCODE_MO_SEND_STATUS_RESPONSE:

                L.i(TAG,"processing OPCODE_MO_SEND_STATUS_RESPONSE");

                // Layout: a status byte, then the accession number from byte 1 to the end.
                byte messageSendStatus = bleApiOpCompletionEvent.payload[0];
                int messageAccessionNumber = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, bleApiOpCompletionEvent.payload.length));

                L.i(TAG,"status: " + messageSendStatus + ", accession: " + messageAccessionNumber);

                switch (messageSendStatus) {
                    case BLEApiStatusCode.SUCCESSFUL:
                        L.v(TAG,"MO Send Status -> SUCCESSFUL");
                        break;
                    case BLEApiStatusCode.INTERNAL_STORAGE_FULL:
                        L.e(TAG,"Internal storage is full");
                        break;
                    case BLEApiStatusCode.INTERNAL_STORAGE_EMPTY:
                        L.e(TAG,"Internal storage empty");
                        break;
                    case BLEApiStatusCode.RECORD_NOT_FOUND:
                        L.e(TAG,"Record not found");
                        break;
                    case BLEApiStatusCode.INTERNAL_STORAGE_ACCESS_ERROR:
                        L.e(TAG,"Internal storage access error");
                        break;
                    case BLEApiStatusCode.MESSAGE_SENT:
                        L.e(TAG,"\nMO Send Status -> MESSAGE_SENT: Acc:" + messageAccessionNumber);

                        // An accession equal to the saved auth MO accession means the auth MO was
                        // sent. Its number is kept for the SBD-sent dialog and
                        // AuthMessageSentEvent is posted. authMTRetryRunnable is scheduled
                        // AUTH_MT_RETRY_DELAY ms later and is removed if the LAU response arrives
                        // first.
                        if (SettingsPrefs.authMOAccessionNumber != null && messageAccessionNumber == SettingsPrefs.authMOAccessionNumber) {
                            L.d(TAG,"This is the Auth MO, update auth UI");

                            //Save an auth variable so we can display the SBD send dialog... done over SBD only
                            SettingsPrefs.authMOSentAccessionNumber = messageAccessionNumber;

                            EventBus.getDefault().post(new AuthMessageSentEvent());

                            //Back up direct send check communication in case the auth mt never comes
                            handler.postDelayed(authMTRetryRunnable, AUTH_MT_RETRY_DELAY);

                        } else {

                            // For other MOs, a sent message frees its device slot unless it is
                            // GEOS or CHECKIN, which leave the count alone. For example, with 3
                            // slots a sent text MO makes 4, while a sent check-in keeps 3. The
                            // stored status is mapped from the BLE status.
                            int messageType = MessageData.getMessageTypeByAccessionId(messageAccessionNumber);
                            if (messageType != MessageType.GEOS && messageType != MessageType.CHECKIN) {
                                //Update our local available MO count
                                ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() + 1);
                                L.v(TAG,"MO SENT type [" + messageType + "], Available Slots: " + ZoleoDetails.getAvailableSlots());
                            } else {
                                L.v(TAG,"MO SENT, GEOS or CHECKIN type [" + messageType + "] - so skipping decrease. Available Slots: " + ZoleoDetails.getAvailableSlots());
                            }

                            //Update message state in the database
                            MessageData.updateMessageStatusByAccessionNumber(messageAccessionNumber, BLEApiStatusCode.getMessageStatusFromBLEStatus(messageSendStatus));
                            EventBus.getDefault().post(new MessageDataUpdatedEvent());
                        }
                        break;
                    // Only logged; the stored message keeps its current status.
                    case BLEApiStatusCode.MESSAGE_UNSENT:
                        L.v(TAG,"MO Send Status -> MESSAGE_UNSENT: " + messageAccessionNumber);
                        break;
                    case BLEApiStatusCode.MESSAGE_EXPIRED:

                        L.e(TAG,"MO Send Status -> MESSAGE_EXPIRED: " + messageAccessionNumber);

                        // Expiry follows the same slot rule as MESSAGE_SENT. An expired CHECKIN
                        // also ends the check-in wait, and the stored status is mapped from the
                        // BLE status.
                        int messageType = MessageData.getMessageTypeByAccessionId(messageAccessionNumber);
                        if (messageType != MessageType.GEOS && messageType != MessageType.CHECKIN) {
                            //Update our local available MO count
                            ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() + 1);
                            L.v(TAG,"MO EXPIRED type [" + messageType + "], Available Slots: " + ZoleoDetails.getAvailableSlots());

                        } else {
                            L.v(TAG,"MO EXPIRED, GEOS or CHECKIN type [" + messageType + "] - so skipping increase. Available Slots: " + ZoleoDetails.getAvailableSlots());

                            if (messageType == MessageType.CHECKIN) {
                                ZoleoDetails.setAwaitingCheckInResponse(false);
                            }
                        }

                        //Update message state in the database
                        MessageData.updateMessageStatusByAccessionNumber(messageAccessionNumber, BLEApiStatusCode.getMessageStatusFromBLEStatus(messageSendStatus));
                        EventBus.getDefault().post(new MessageDataUpdatedEvent());

                        break;
                    case BLEApiStatusCode.LAU_MISMATCH:
                        L.v(TAG,"LAU_MISMATCH");
                        break;
                    case BLEApiStatusCode.ILL_FORMED_PAYLOAD:
                        L.e(TAG,"ILL_FORMED_PAYLOAD");
                        break;
                    case BLEApiStatusCode.BLE_INTER_PACKET_TIMEOUT:
                        L.e(TAG,"BLE_INTER_PACKET_TIMEOUT");
                        break;
                    case BLEApiStatusCode.BLE_PACKET_RECEIVE_ERROR:
                        L.e(TAG,"BLE_PACKET_RECEIVE_ERROR");
                        break;
                    case BLEApiStatusCode.OPERATION_NOT_ALLOWED:
                        L.e(TAG,"OPERATION_NOT_ALLOWED");
                        break;
                    case BLEApiStatusCode.OPERATION_NOT_IMPLEMENTED:
                        L.e(TAG,"OPERATION_NOT_IMPLEMENTED");
                        break;
                    default:
                        break;
                }
                break;

            case BLEApiOpCode.OPCODE_MO_RECEIVE_STATUS_RESPONSE:

                L.i(TAG,"processing OPCODE_MO_RECEIVE_STATUS_RESPONSE");

                if (bleApiOpCompletionEvent.payload.length < 8) {
                    L.e(TAG, "MO receive status payload too short: " + bleApiOpCompletionEvent.payload.length);
                    break;
                }

                // Layout after the length check: [0] status, [1] message type, [2] BLE message id,
                // [3..6] accession, [7] free firmware buffers. At least 8 bytes are required, so a
                // 7-byte payload is rejected before [7] is read.
                byte moReceiveStatus = bleApiOpCompletionEvent.payload[0];
                byte messageType = bleApiOpCompletionEvent.payload[1];
                byte bleMessageId = bleApiOpCompletionEvent.payload[2];
                Long messageAccession = (long) ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 3, 7));
                byte availableMessageBuffers = bleApiOpCompletionEvent.payload[7];

                L.i(TAG,"MO status: " + moReceiveStatus + ", type: " + messageType + ", messageId: " + bleMessageId + ", accession: " + messageAccession);
                //The available message buffers are only logged, the local slot count is kept by the app
                L.v(TAG,"MO ACK, FW Available Slots: " + availableMessageBuffers + ", type: " + messageType
                        + " -> App Available Slots: " + ZoleoDetails.getAvailableSlots());

                //If this is the auth MO response, we need to save the accession number
                if (messageType == BLEApiOpCode.OPCODE_MO_QUEUE_AUTH_REQUEST) {
                    // The auth MO's accession goes to SettingsPrefs.authMOAccessionNumber.
                    // MO_SEND_STATUS compares against it, and the LAU success path uses it to
                    // delete the queued auth MO.
                    SettingsPrefs.authMOAccessionNumber = messageAccession;
                    L.d(TAG,"Auth ble response, saving accession id: " + messageAccession + " for messageId: " + bleMessageId);
                } else {

                    // Any other MO is tied to its accession through the BLE message id it was sent
                    // with, so later updates by accession number find the stored message.
                    L.d(TAG,"Setting accession id: " + messageAccession + " for messageId: " + bleMessageId);
                    //Do this so that it can be properly updated if the message is inserted into database
                    MessageData.setAccessionIdByBleMessageId(bleMessageId, messageAccession);
                }
                break;

            case BLEApiOpCode.OPCODE_SYSTEMALERT_RESPONSE:
                //System alerts
                byte systemAlertsStatus = bleApiOpCompletionEvent.payload[0];
                L.i(TAG,"status: " + systemAlertsStatus);

                // Status 1 means alert bytes follow from byte 1 to the end. Any other status
                // clears the alerts, and the status bar refreshes either way.
                if (systemAlertsStatus == 1) {
                    ZoleoDetails.setSystemAlerts(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, bleApiOpCompletionEvent.payload.length));
                } else {
                    ZoleoDetails.setSystemAlerts(null);
                }
                EventBus.getDefault().post(new UpdateStatusBarUIEvent());
                break;

            case BLEApiOpCode.OPCODE_MT_DELETE_STATUS_RESPONSE:

                // The wait is cleared first, so the checkLocalMTForDeletion calls below can send
                // the next request. Statuses other than the two handled here also end the wait but
                // leave the accession stored and stop the chain.
                ZoleoDetails.setAwaitingDeleteMTResponse(false);

                byte mtDeleteStatus = bleApiOpCompletionEvent.payload[0];
                Long accessionNumber = (long) ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, bleApiOpCompletionEvent.payload.length));
                L.i(TAG,"processing OPCODE_MT_DELETE_STATUS_RESPONSE");
                L.i(TAG,"MT Delete status: " + mtDeleteStatus + " for accessionId: " + accessionNumber);
                switch (mtDeleteStatus) {

                    // RECORD_NOT_FOUND is handled like success, because either way the device no
                    // longer holds the message. The local id is dropped and the next MT is
                    // requested.
                    case BLEApiStatusCode.SUCCESSFUL:
                        L.d(TAG,"SUCCESSFUL deletion, checking for next MT to delete");
                        AccessionData.deleteAccessionId(accessionNumber);
                        checkLocalMTForDeletion();
                        break;
                    case BLEApiStatusCode.RECORD_NOT_FOUND:
                        L.d(TAG,"RECORD_NOT_FOUND deletion status, checking for next MT to delete");
                        AccessionData.deleteAccessionId(accessionNumber);
                        checkLocalMTForDeletion();
                        break;
                }

                break;

            case BLEApiOpCode.OPCODE_MO_DELETE_STATUS_RESPONSE:

                L.i(TAG,"processing OPCODE_MO_DELETE_STATUS_RESPONSE");

                // The payload is a run of 5-byte records: a status byte, then a 4-byte accession.
                // A 10-byte payload gives records at offsets 0 and 5. The copyOfRange end
                // argument, offset += 4, moves offset past the accession in the same expression.
                // copyOfRange zero-pads a trailing partial record.
                int offset = 0;
                while (offset < bleApiOpCompletionEvent.payload.length) {
                    byte moDeleteStatus = bleApiOpCompletionEvent.payload[offset++];
                    long accession = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, offset, offset += 4));
                    L.i(TAG, "MO Delete status for : " + accession + " - " + moDeleteStatus);

                    // Each reported id leaves the local deletion queue whatever its status, so
                    // checkLocalMOForDeletion does not send it again.
                    MODeletionData.removeByAccessionId(accession);

                    // Only a successful delete frees a slot, and GEOS and CHECKIN messages are
                    // again excluded from the count.
                    if (moDeleteStatus == BLEApiStatusCode.SUCCESSFUL) {

                        int messageType2 = MessageData.getMessageTypeByAccessionId((int) accession);
                        if (messageType2 != MessageType.GEOS && messageType2 != MessageType.CHECKIN) {
                            //Update our local available MO count
                            ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() + 1);
                            L.v(TAG,"MO Deleted type [" + messageType2 + "] - Available Slots: " + ZoleoDetails.getAvailableSlots());

                        } else {
                            L.v(TAG,"MO Deleted, GEOS or CHECKIN type [" + messageType2 + "] - so skipping increase. Available Slots: " + ZoleoDetails.getAvailableSlots());
                        }
                    }
                }

                // Re-checks the queue after the batch. Entries added meanwhile are sent next, and
                // an empty queue moves on to the MT deletion chain.
                checkLocalMOForDeletion();

                break;

            case BLEApiOpCode.OPCODE_MAILBOX_RESPONSE:
                L.i(TAG,"processing OPCODE_MAILBOX_RESPONSE");
                byte mailboxCheckStatus = bleApiOpCompletionEvent.payload[0];
                L.i(TAG,"mailbox check status: " + mailboxCheckStatus);
                break;

            case BLEApiOpCode.OPCODE_MT_BULK_SEND_COMPLETED:
                L.i(TAG,"processing OPCODE_MT_BULK_SEND_COMPLETED");
                // Marks the bulk MT transfer as finished and sends any clear-unread LED request
                // that was waiting for it. InitiateMODeletionsEvent then starts
                // checkLocalMOForDeletion and, after it, the MT chain, so device cleanup begins
                // only after the bulk transfer.
                UnreadLEDUtils.bulkMTReceived = true;

                if (UnreadLEDUtils.clearUnreadLEDRequested) {
                    L.d(TAG,"Clear unread had been requested so sending clear unread BLE");
                    UnreadLEDUtils.clearUnreadLEDRequested = false;
                    BLEApi.clearUnreadMessageLED(getApplicationContext());
                }

                L.i(TAG,"Requesting to start processing MO deletion QUEUE");
                EventBus.getDefault().post(new InitiateMODeletionsEvent());
                break;

            case BLEApiOpCode.OPCODE_CLEAR_LAU_RESPONSE:
                L.i(TAG,"processing OPCODE_CLEAR_LAU_RESPONSE");
                byte clearLAUStatus = bleApiOpCompletionEvent.payload[0];
                L.i(TAG,"Clear LAU response status: " + clearLAUStatus);

                //Check if we are trying to Auth Mo but we need to clear this first (different IMEI)
                if (forcingAuthMO) {
                    // This is the second half of the REQUEST_CUD exchange: the LAU has been
                    // cleared, so the CUD can now be sent through doSetCUD.
                    L.d(TAG, "forcingAuthMO so setting current user data now setCUD");
                    forcingAuthMO = false;

                    doSetCUD();
                }
                break;

            case BLEApiOpCode.OPCODE_REQUEST_CUD_RESPONSE:
                L.i(TAG,"processing OPCODE_REQUEST_CUD_RESPONSE");

                // When the authed IMEI matches the connected one, the CUD is set at once. A
                // different device, or a null authed IMEI, first clears the LAU, and the CUD
                // follows once the CLEAR_LAU response arrives. doSetCUD still blocks the CUD when
                // the firmware is below the minimum.
                if (SettingsPrefs.getMyZoleoAuthedIMEI() != null && SettingsPrefs.getMyZoleoAuthedIMEI().equals(SettingsPrefs.getMyConnectedZoleoIMEI())) {

                    doSetCUD();
                } else {
                    L.i(TAG, "DIFFERENT IMEI or UNLINKED, clearing LAU");

                    //force the auth MO to be sent
                    forcingAuthMO = true;

                    //Clear the LAU, the CUD is set once the clear LAU response arrives
                    BLEApi.clearLAU(getApplicationContext());
                }
                break;

            case BLEApiOpCode.OPCODE_NEXT_RA_CYCLE_RESPONSE:
                L.i(TAG,"processing OPCODE_NEXT_RA_CYCLE_RESPONSE");

                byte nextRACycleStatus = bleApiOpCompletionEvent.payload[0];
                // Needs at least 8 bytes: [1..4] current timestamp, then the hour, minute and
                // second at [5], [6] and [7]. A shorter successful payload is logged as an error.
                if (nextRACycleStatus == BLEApiStatusCode.SUCCESSFUL && bleApiOpCompletionEvent.payload.length > 7) {
                    int currentTimestamp = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5));
                    byte nextRACycleHour = bleApiOpCompletionEvent.payload[5];
                    byte nextRACycleMinute = bleApiOpCompletionEvent.payload[6];
                    byte nextRACycleSecond = bleApiOpCompletionEvent.payload[7];
                    L.i(TAG,  "NEXTRACYCLE result status: " + nextRACycleStatus + "\ncurrentTimestamp: " + currentTimestamp + "\nnextRACycleHour: "
                            + nextRACycleHour + "\nnextRACycleMinute: " + nextRACycleMinute + "\nnextRACycleSecond: " + nextRACycleSecond);

                    ZoleoDetails.setNextRACycle(currentTimestamp, nextRACycleHour, nextRACycleMinute, nextRACycleSecond);
                } else {
                    L.e(TAG,"NEXTRACYCLE status error: " + nextRACycleStatus);
                }
                break;

            case BLEApiOpCode.OPCODE_RA_POWER_CONFIG_RESPONSE:
                L.i(TAG,"processing OPCODE_RA_POWER_CONFIG_RESPONSE");
                // On success, payload[1] is the power mode stored in ZoleoDetails.
                byte raPowerConfigStatus = bleApiOpCompletionEvent.payload[0];
                if (raPowerConfigStatus == BLEApiStatusCode.SUCCESSFUL) {
                    L.i(TAG, "RACONFIG result status: " + raPowerConfigStatus + ", value: " + bleApiOpCompletionEvent.payload[1]);
                    ZoleoDetails.setRAPowerMode(bleApiOpCompletionEvent.payload[1]);
                } else {
                    L.e(TAG, "RACONFIG status error: " + raPowerConfigStatus);
                }
                break;

            case BLEApiOpCode.OPCODE_SATELLITE_MODEM_STATUS_RESPONSE:
                L.i(TAG,"processing OPCODE_SATELLITE_MODEM_STATUS_RESPONSE");
                L.i(TAG,"Satellite RSSI data: " + bleApiOpCompletionEvent.payload[0]);

                // The whole payload is passed on and ZoleoDetails parses it; only byte 0 is logged
                // here.
                ZoleoDetails.setRSSIAndModemState(bleApiOpCompletionEvent.payload);
                EventBus.getDefault().post(new UpdateStatusBarUIEvent());
                break;

            case BLEApiOpCode.OPCODE_EMBED_CHECKIN_LOCATION_RESPONSE:
                L.i(TAG,"processing OPCODE_EMBED_CHECKIN_LOCATION_RESPONSE");
                byte embedCheckinStatus = bleApiOpCompletionEvent.payload[0];
                if (embedCheckinStatus == BLEApiStatusCode.SUCCESSFUL) {
                    byte embedLocationValue = bleApiOpCompletionEvent.payload[1];
                    L.i(TAG, "Embed checkin location status: " + embedCheckinStatus + ", value: " + embedLocationValue);
                    // Only the value 1 enables embedding; any other byte, such as 2, disables it.
                    ZoleoDetails.setEmbedLocationWithCheckin(embedLocationValue == 1);
                    EventBus.getDefault().post(new UpdateStatusBarUIEvent());
                } else {
                   L.e(TAG, "Embed checkin location status error: " + embedCheckinStatus);
                }
                break;

            case BLEApiOpCode.OPCODE_FATAL_ERROR_RESPONSE:
                L.i(TAG,"processing OPCODE_FATAL_ERROR_RESPONSE");
                byte fatalError = bleApiOpCompletionEvent.payload[0];
                // Each known fatal reason shows its own alert text. Unlisted reasons are dropped
                // without an alert.
                switch (fatalError) {
                    case FatalError.REASON_UNKNOWN:
                        L.d(TAG,"FATAL ERROR - REASON_UNKNOWN");
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_unknown)));
                        break;
                    case FatalError.REASON_DEVICE_TEMP_THRESHOLD_CROSSED:
                        L.d(TAG,"FATAL ERROR - REASON_DEVICE_TEMP_THRESHOLD_CROSSED");
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_deviceTemperatureThresholdCrossed)));
                        break;
                    case FatalError.REASON_CRITICAL_BATTERY_LEVEL:
                        L.d(TAG,"FATAL ERROR - REASON_CRITICAL_BATTERY_LEVEL");
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_criticalBatteryLevel)));
                        break;
                    case FatalError.REASON_INVALID_MANUFACTURING_DATA:
                        L.d(TAG,"FATAL ERROR - REASON_INVALID_MANUFACTURING_DATA");
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_invalidManufacturingData)));
                        break;
                    case FatalError.REASON_INTERNAL_INIT_FAILURE:
                        L.d(TAG,"FATAL ERROR - REASON_INTERNAL_INIT_FAILURE");
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.general_text_fatalError), getString(R.string.status_fatalError_internalInitFailure)));
                        break;
                    default:
                        break;
                }
                break;

            case BLEApiOpCode.OPCODE_MESSAGE_INDICATOR_MODE_RESPONSE:
                L.i(TAG,"processing OPCODE_MESSAGE_INDICATOR_MODE_RESPONSE");
                byte messageIndicatorModeStatus = bleApiOpCompletionEvent.payload[0];
                // On success, payload[1] is stored as the indicator mode. The LED config case
                // below follows the same pattern for brightness.
                if (messageIndicatorModeStatus == BLEApiStatusCode.SUCCESSFUL) {
                    L.i(TAG,  "MESSAGE INDICATOR MODE status: " + messageIndicatorModeStatus + ", value: " + bleApiOpCompletionEvent.payload[1]);
                    ZoleoDetails.setMessageIndicatorMode(bleApiOpCompletionEvent.payload[1]);
                } else {
                    L.e(TAG, "MESSAGE INDICATOR MODE status error: " + messageIndicatorModeStatus);
                }
                break;

            case BLEApiOpCode.OPCODE_LED_CONFIG_RESPONSE:
                L.i(TAG,"processing OPCODE_LED_CONFIG_RESPONSE");
                byte ledConfigStatus = bleApiOpCompletionEvent.payload[0];
                // The LED brightness value arrives at payload[1], as it does in the bulk
                // configuration response.
                if (ledConfigStatus == BLEApiStatusCode.SUCCESSFUL) {
                    L.i(TAG, "LED CONFIG RESULT status: " + ledConfigStatus + ", value: " + bleApiOpCompletionEvent.payload[1]);
                    ZoleoDetails.setLedBrightnessConfig(bleApiOpCompletionEvent.payload[1]);
                } else {
                    L.e(TAG, "LED CONFIG RESULT status error: " + ledConfigStatus);
                }
                break;

            case BLEApiOpCode.OPCODE_BULK_CONFIGURATION_RESPONSE:
                L.i(TAG,"processing OPCODE_BULK_CONFIGURATION_RESPONSE");
                L.v(TAG, "Bulk config data received: " + ByteUtils.bytesToHexString(bleApiOpCompletionEvent.payload));
                // Layout when SUCCESSFUL and longer than 12 bytes: [1] RA power mode, [2]
                // embed-location flag, [3] volume, [4] free MO slots, [5..7] next RA cycle
                // hour/minute/second, [8..11] current timestamp, [12] RTC-set flag, which is only
                // logged. A 12-byte payload fails the length check and nothing is applied.
                byte bulkStatus = bleApiOpCompletionEvent.payload[0];
                if (bulkStatus == BLEApiStatusCode.SUCCESSFUL && bleApiOpCompletionEvent.payload.length > 12) {
                    byte raPowerMode = bleApiOpCompletionEvent.payload[1];
                    L.i(TAG,  "BULKCONFIG - raPowerMode: " + raPowerMode);
                    ZoleoDetails.setRAPowerMode(raPowerMode);

                    byte embedCheckinLocation = bleApiOpCompletionEvent.payload[2];
                    L.i(TAG,  "BULKCONFIG - embedCheckinLocation: " + embedCheckinLocation);
                    ZoleoDetails.setEmbedLocationWithCheckin(embedCheckinLocation == 1);
                    EventBus.getDefault().post(new UpdateStatusBarUIEvent());

                    byte volumeControl = bleApiOpCompletionEvent.payload[3];
                    L.i(TAG,  "BULKCONFIG - volumeControl: " + volumeControl);
                    ZoleoDetails.setVolumeLevel(volumeControl);
                    EventBus.getDefault().post(new VolumeLevelChangedEvent());

                    byte availableMOSlots = bleApiOpCompletionEvent.payload[4];
                    L.i(TAG, "BULKCONFIG - availableSlots: " + availableMOSlots);
                    // This resets the app's slot count from the device. Between bulk reads the
                    // other handlers adjust it by one at a time.
                    ZoleoDetails.setAvailableSlots(availableMOSlots);

                    byte nextRACycleHour2 = bleApiOpCompletionEvent.payload[5];
                    byte nextRACycleMinute2 = bleApiOpCompletionEvent.payload[6];
                    byte nextRACycleSecond2 = bleApiOpCompletionEvent.payload[7];
                    int currentTimestamp2 = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 8, 12));
                    L.i(TAG, "BULKCONFIG - nextRACycle -> currentTimestamp: " + currentTimestamp2 + "\nnextRACycleHour: "
                            + nextRACycleHour2 + "\nnextRACycleMinute: " + nextRACycleMinute2 + "\nnextRACycleSecond: " + nextRACycleSecond2);
                    ZoleoDetails.setNextRACycle(currentTimestamp2, nextRACycleHour2, nextRACycleMinute2, nextRACycleSecond2);

                    byte isRTCSet = bleApiOpCompletionEvent.payload[12];
                    L.i(TAG, "BULKCONFIG - isRTCSet: " + isRTCSet);

                    // LED brightness [13] and indicator mode [14] are read only from payloads of
                    // 15 bytes or more. A 14-byte payload holds byte 13, but it is not read.
                    if (bleApiOpCompletionEvent.payload.length > 14) {
                        //Incorporate the new settings into the bulk request
                        byte ledBrightnessConfig = bleApiOpCompletionEvent.payload[13];
                        byte messageIndicatorMode = bleApiOpCompletionEvent.payload[14];

                        L.i(TAG,  "BULKCONFIG - ledBrightnessConfig: " + ledBrightnessConfig);
                        L.i(TAG,  "BULKCONFIG - messageIndicatorMode: " + messageIndicatorMode);

                        ZoleoDetails.setLedBrightnessConfig(ledBrightnessConfig);
                        ZoleoDetails.setMessageIndicatorMode(messageIndicatorMode);
                    }

                } else {
                    L.e(TAG, "Bulk config status error: " + bulkStatus + ", payload len: " + bleApiOpCompletionEvent.payload.length);
                }
                break;

            case BLEApiOpCode.OPCODE_LAST_SUCCESSFUL_SBD_COMMS_RESPONSE:
                L.i(TAG,"processing OPCODE_LAST_SUCCESSFUL_SBD_COMMS_RESPONSE");
                byte lastSuccessfulSBDComms = bleApiOpCompletionEvent.payload[0];
                if (lastSuccessfulSBDComms == BLEApiStatusCode.SUCCESSFUL) {
                    // The timestamp is in seconds and is widened to long before multiplying by
                    // 1000. For example, 3,000,000 s gives 3,000,000,000 ms, which would overflow
                    // an int. Bytes 5..8 and 9..12 hold the pending MO and MT counts.
                    long lastSuccessfulTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5))) * 1000;
                    int pendingMOCount = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 5, 9));
                    int pendingMTCount = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 9, 13));
                    L.v(TAG,  "Last successful sbd comms: [" + lastSuccessfulTimestamp + "]" + new Date(lastSuccessfulTimestamp) + "\npendingMO's: " + pendingMOCount + "\npendingMT's: " + pendingMTCount);

                    ZoleoDetails.setPendingMOMTCounts(pendingMOCount, pendingMTCount);

                    // The last successful check is recorded only when nothing is pending either
                    // way, so a check that left messages queued does not count.
                    if (pendingMOCount == 0 && pendingMTCount == 0) {
                        //Update our record of the last succesful message
                        ZoleoDetails.setLastSuccessfulMessageCheck(new Date(lastSuccessfulTimestamp));

                        EventBus.getDefault().post(new UpdateStatusBarUIEvent());
                    } else {
                        L.v(TAG,"Not updating status bar since pending mt's or mo's exist");
                    }
                }  else {
                    L.e(TAG, "Last successful SBD comms status error: " + lastSuccessfulSBDComms);
                }
                break;

            case BLEApiOpCode.OPCODE_VOLUME_CONTROL_CONFIG_RESPONSE:
                L.i(TAG,"processing OPCODE_VOLUME_CONTROL_CONFIG_RESPONSE");
                byte volumeControlStatus = bleApiOpCompletionEvent.payload[0];
                if (volumeControlStatus == BLEApiStatusCode.SUCCESSFUL) {
                    L.i(TAG, "Volume control status: " + volumeControlStatus + ", value: " + bleApiOpCompletionEvent.payload[1]);

                    //Just save the value in local prefs
                    ZoleoDetails.setVolumeLevel(bleApiOpCompletionEvent.payload[1]);
                    // Listeners re-read the volume from ZoleoDetails after it is stored.
                    EventBus.getDefault().post(new VolumeLevelChangedEvent());

                } else {
                    L.e(TAG, "Volume control status error: " + volumeControlStatus);
                }
                break;

            case BLEApiOpCode.OPCODE_FINDME_RESPONSE:
                L.i(TAG,"processing OPCODE_FINDME_RESPONSE");
                // The response is posted for every status, so the requester always learns the
                // outcome.
                byte findMeStatus = bleApiOpCompletionEvent.payload[0];
                if (findMeStatus == BLEApiStatusCode.FINDME_ACCEPTED) {
                    L.i(TAG, "Find me status: " + findMeStatus);
                }  else {
                    L.e(TAG, "Find me request status error: " + findMeStatus);
                }

                // FindMeResponseEvent carries the raw status byte to its listeners.
                EventBus.getDefault().post(new FindMeResponseEvent(findMeStatus));
                break;

            case BLEApiOpCode.OPCODE_POWEROFF_RESPONSE:
                L.i(TAG,"processing OPCODE_POWEROFF_RESPONSE");
                byte powerOffStatusCode = bleApiOpCompletionEvent.payload[0];
                if (powerOffStatusCode == BLEApiStatusCode.DEVICE_POWERING_OFF) {
                    L.i(TAG, "Power off status: " + powerOffStatusCode);

                    L.d(TAG,"FW Upgrade state -> " + FWUpgradeUtils.getStateAsString(BLEManager.getInstance(getApplicationContext()).getFWUpdateState()));

                    // A power-off during any firmware upgrade state posts a sticky
                    // DOWNLOADCANCELLED for the upgrade screen.
                    if (BLEManager.getInstance(getApplicationContext()).getFWUpdateState() != FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING) {
                        L.d(TAG,"FW Upgrade state is not updating so sending download cancelled event");
                        EventBus.getDefault().postSticky(new FWUpgradeStatusEvent(BLEApiStatusCode.FW_UPGRADE_DOWNLOADCANCELLED));
                    }

                    // The device is switching off, so link state is reset and the stack is
                    // disconnected at once, without waiting for a disconnect event.
                    resetAuthSOSAndNotification(getApplicationContext());

                    BLEManager.getInstance(getApplicationContext()).disconnect();

                    EventBus.getDefault().post(new ToggleTabModeEvent(TabMode.DEVICE_NOT_CONNECTED));

                    //Try to reconnect after a delay
                    SettingsPrefs.zoleoPowerOffTime = System.currentTimeMillis();

                    // The power-off time is recorded, and one reconnect to lastBTMacAddress is
                    // posted after BLE_DEVICE_POWEROFF_RECONNECT_DELAY. onDestroy's
                    // removeCallbacksAndMessages cancels it if the service goes first.
                    L.d(TAG,"Posting delayed event to attempt auto reconnection in 15000ms");
                    handler.postDelayed(() -> {
                        L.d(TAG,"Waited 15000ms after device powered off, attempting to auto connect with auto flag = true");
                        BLEManager.getInstance(getApplicationContext()).connect(SettingsPrefs.lastBTMacAddress, true, "BLEService -> OPCODE_POWEROFF_RESPONSE");
                    }, BLEManager.BLE_DEVICE_POWEROFF_RECONNECT_DELAY);

                } else if (powerOffStatusCode == BLEApiStatusCode.POWER_OFF_IGNORED) {
                    L.e(TAG, "Power off ignored! " + powerOffStatusCode);

                    // The alert text depends on whether SOS is active, telling the user why the
                    // device refused to power off.
                    if (ZoleoDetails.getSosState() != SOSState.INACTIVE) {
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.powerOff_text_powerOffIgnoredSOS)));
                    } else {
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.powerOff_text_powerOffIgnored)));
                    }
                } else if (powerOffStatusCode == BLEApiStatusCode.POWER_OFF_SHIPPING_MODE) {
                    // POWER_OFF_SHIPPING_MODE only alerts; no link state is reset here.
                    L.d(TAG, "Shipping mode activated successfully");
                    EventBus.getDefault().post(new UserAlertEvent("Error", "Shipping mode activated successfully. Device will now turn off."));
                }else{
                    L.e(TAG, "Power off request status error: " + powerOffStatusCode);
                }

                break;

            case BLEApiOpCode.OPCODE_STALE_MO_PURGING_SETTINGS_RESPONSE:
                L.i(TAG,"processing OPCODE_STALE_MO_PURGING_SETTINGS_RESPONSE");

                // Bytes 1..4 hold the expiration timeout and bytes 5..8 the purging period, both
                // passed on as read.
                int expirationTimeout = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5));
                int stalePurgingPeriod = ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 5, 9));
                L.d(TAG, "expirationTimeout: " + expirationTimeout + ", purgingPeriod: " + stalePurgingPeriod);

                EventBus.getDefault().post(new MOExpirationUpdatedEvent(expirationTimeout, stalePurgingPeriod));
                break;

            case BLEApiOpCode.OPCODE_CHECKIN_STATUS_RESPONSE:
                L.i(TAG,"processing OPCODE_CHECKIN_STATUS_RESPONSE");
                byte checkInStatus = bleApiOpCompletionEvent.payload[0];
                L.i(TAG, "Checkin request status: " + checkInStatus);

                //Check in ignored
                if (checkInStatus == BLEApiStatusCode.CHECKIN_IGNORED) {
                    // Only CHECKIN_IGNORED acts: the wait ends, listeners are told, and the alert
                    // text depends on whether SOS is active.
                    ZoleoDetails.setAwaitingCheckInResponse(false);
                    EventBus.getDefault().post(new CheckInIgnoredEvent());

                    if (ZoleoDetails.getSosState() != SOSState.INACTIVE) {
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.checkIn_error_checkInIgnoredSOS)));
                    } else {
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.checkIn_error_checkInIgnored)));
                    }
                }
                break;

            case BLEApiOpCode.OPCODE_SOS_STATUS_RESPONSE:
                L.i(TAG,"processing OPCODE_SOS_STATUS_RESPONSE");
                byte sosStatus = bleApiOpCompletionEvent.payload[0];

                //Ignore SOS state changes until linked
                if (SettingsPrefs.isLinked()) {
                    L.i(TAG, "SettingsPrefs.isLinked(): " + SettingsPrefs.isLinked() + ", SettingsPrefs.authMOSent: " + SettingsPrefs.authMOSent);

                    L.i(TAG, "Setting SOS status to: " + sosStatus);

                    //Check if sosCancelling transitioned to sosInactive
                    if (ZoleoDetails.getSosState() == SOSState.CANCELLING && sosStatus == SOSState.INACTIVE) {
                        // The device reports no cancellation timestamp, so the CANCELLING to
                        // INACTIVE move is detected by comparing the stored state before
                        // setSosState overwrites it. The CANCELLED event is stamped with the
                        // phone's current time.
                        L.d(TAG, "SOS State changed from CANCELLING to INACTIVE, adding SOS CANCELLED event");

                        //Manually add the cancelled state to the message store
                        MessageModel message = new MessageModel(MessageData.getNextMessageId(), null, System.currentTimeMillis(), MessageType.SOS_EVENT, null, null, null,
                                true, SettingsPrefs.myAppId, MessageContact.GEOS, MessageContact.GEOS, MessageContact.GEOS, null, null, MessageTransport.SATELLITE, MessageStatus.RECEIVED, SettingsPrefs.getMyZoleoAuthedIMEI(),
                                SOSEventType.SOS_EVENT_CANCELLED, MessageDirection.MO_MESSAGE);

                        MessageData.addOrUpdateMessage(message);                    }

                    // The state is stored only after the transition check above, which needs the
                    // previous state.
                    ZoleoDetails.setSosState(sosStatus);

                    //reset timestamps if the sos state is set to inactive
                    switch(sosStatus) {
                        // Each state carries 4-byte second timestamps, converted to ms, in the
                        // order cancelling, active, sending, pending. Only the fields present for
                        // that state are read, and the others are zeroed. PENDING has one field,
                        // SENDING two, ACTIVE three and CANCELLING four. An ACTIVE payload, for
                        // example, reads active from [1..4], sending from [5..8] and pending from
                        // [9..12].
                        case SOSState.INACTIVE:
                            SettingsPrefs.sosCancellingEventTimestamp = 0;
                            SettingsPrefs.sosActiveEventTimestamp = 0;
                            SettingsPrefs.sosSendingEventTimestamp = 0;
                            SettingsPrefs.sosPendingEventTimestamp = 0;
                            break;
                        case SOSState.PENDING:
                            SettingsPrefs.sosCancellingEventTimestamp = 0;
                            SettingsPrefs.sosActiveEventTimestamp = 0;
                            SettingsPrefs.sosSendingEventTimestamp = 0;
                            SettingsPrefs.sosPendingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5))) * 1000;
                            break;
                        case SOSState.SENDING:
                            SettingsPrefs.sosCancellingEventTimestamp = 0;
                            SettingsPrefs.sosActiveEventTimestamp = 0;
                            SettingsPrefs.sosSendingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5))) * 1000;
                            SettingsPrefs.sosPendingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 5, 9))) * 1000;
                            break;
                        case SOSState.ACTIVE:
                            SettingsPrefs.sosCancellingEventTimestamp = 0;
                            SettingsPrefs.sosActiveEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5))) * 1000;
                            SettingsPrefs.sosSendingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 5, 9))) * 1000;
                            SettingsPrefs.sosPendingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 9, 13))) * 1000;
                            break;
                        case SOSState.CANCELLING:
                            SettingsPrefs.sosCancellingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5))) * 1000;
                            SettingsPrefs.sosActiveEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 5, 9))) * 1000;
                            SettingsPrefs.sosSendingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 9, 13))) * 1000;
                            SettingsPrefs.sosPendingEventTimestamp = ((long)ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 13, 17))) * 1000;
                            break;
                    }

                    L.v(TAG, "SOS status timestamps: cancelling: " + SettingsPrefs.sosCancellingEventTimestamp
                            + ", active: " + SettingsPrefs.sosActiveEventTimestamp
                            + ", sending: " + SettingsPrefs.sosSendingEventTimestamp
                            + ", pending: " + SettingsPrefs.sosPendingEventTimestamp);

                    //Create SOS events for saving
                    if (SettingsPrefs.sosCancellingEventTimestamp != 0) {
                        // Each non-zero timestamp becomes an SOS_EVENT message unless an event
                        // already exists at that timestamp. Reports repeat the earlier timestamps,
                        // and this check adds each stage only once. The pending event is stored
                        // with MT direction, the others with MO.
                        if (!MessageData.sosEventExists(SettingsPrefs.sosCancellingEventTimestamp)) {
                            MessageData.addOrUpdateMessage(new MessageModel(MessageData.getNextMessageId(), null, SettingsPrefs.sosCancellingEventTimestamp, MessageType.SOS_EVENT, null, null, null,
                                    true, SettingsPrefs.myAppId, MessageContact.GEOS, MessageContact.GEOS, MessageContact.GEOS, null, null, MessageTransport.SATELLITE, MessageStatus.RECEIVED, SettingsPrefs.getMyZoleoAuthedIMEI(),
                                    SOSEventType.SOS_EVENT_CANCELLING, MessageDirection.MO_MESSAGE));
                        } else {
                            L.v(TAG, "Ignoring SOS event, it already exists: sosCancellingEventTimestamp: " + SettingsPrefs.sosCancellingEventTimestamp);
                        }
                    }
                    if (SettingsPrefs.sosActiveEventTimestamp != 0) {
                        if (!MessageData.sosEventExists(SettingsPrefs.sosActiveEventTimestamp)) {
                            MessageData.addOrUpdateMessage(new MessageModel(MessageData.getNextMessageId(), null, SettingsPrefs.sosActiveEventTimestamp, MessageType.SOS_EVENT, null, null, null,
                                    true, SettingsPrefs.myAppId, MessageContact.GEOS, MessageContact.GEOS, MessageContact.GEOS, null, null, MessageTransport.SATELLITE, MessageStatus.RECEIVED, SettingsPrefs.getMyZoleoAuthedIMEI(),
                                    SOSEventType.SOS_EVENT_ACTIVATED, MessageDirection.MO_MESSAGE));
                        } else {
                            L.v(TAG, "Ignoring SOS event, it already exists: sosActiveEventTimestamp: " + SettingsPrefs.sosActiveEventTimestamp);
                        }
                    }
                    if (SettingsPrefs.sosSendingEventTimestamp != 0) {
                        if (!MessageData.sosEventExists(SettingsPrefs.sosSendingEventTimestamp)) {
                            MessageData.addOrUpdateMessage(new MessageModel(MessageData.getNextMessageId(), null, SettingsPrefs.sosSendingEventTimestamp, MessageType.SOS_EVENT, null, null, null,
                                    true, SettingsPrefs.myAppId, MessageContact.GEOS, MessageContact.GEOS, MessageContact.GEOS, null, null, MessageTransport.SATELLITE, MessageStatus.RECEIVED, SettingsPrefs.getMyZoleoAuthedIMEI(),
                                    SOSEventType.SOS_EVENT_SENDING, MessageDirection.MO_MESSAGE));
                        } else {
                            L.v(TAG, "Ignoring SOS event, it already exists: sosCancellingEventTimestamp: " + SettingsPrefs.sosSendingEventTimestamp);
                        }
                    }
                    if (SettingsPrefs.sosPendingEventTimestamp != 0) {
                        if (!MessageData.sosEventExists(SettingsPrefs.sosPendingEventTimestamp)) {
                            MessageData.addOrUpdateMessage(new MessageModel(MessageData.getNextMessageId(), null, SettingsPrefs.sosPendingEventTimestamp, MessageType.SOS_EVENT, null, null, null,
                                    true, SettingsPrefs.myAppId, MessageContact.GEOS, MessageContact.GEOS, MessageContact.GEOS, null, null, MessageTransport.SATELLITE, MessageStatus.RECEIVED, SettingsPrefs.getMyZoleoAuthedIMEI(),
                                    SOSEventType.SOS_EVENT_PENDING, MessageDirection.MT_MESSAGE));
                        } else {
                            L.v(TAG, "Ignoring SOS event, it already exists: sosPendingEventTimestamp: " + SettingsPrefs.sosPendingEventTimestamp);
                        }
                    }

                    // Both events fire once per linked status report, after all four timestamps
                    // are handled.
                    EventBus.getDefault().post(new SOSUpdatedEvent());
                    EventBus.getDefault().post(new MessageDataUpdatedEvent());

                } else {
                    L.i(TAG,"Not linked yet so ignoring SOS state update");
                }
                break;

            case BLEApiOpCode.OPCODE_CHECKIN_MESSAGE_SEND_STATUS_RESPONSE:
                L.i(TAG,"processing OPCODE_CHECKIN_MESSAGE_SEND_STATUS_RESPONSE");

                // The wait ends and CheckinMOCreatedEvent is posted before the payload is parsed,
                // so both happen even if decoding fails.
                ZoleoDetails.setAwaitingCheckInResponse(false);

                //Update with success message
                EventBus.getDefault().post(new CheckinMOCreatedEvent());

                // Layout: [0] send status, [1..4] accession, and from [5] the MessagePack
                // AppToAppMO of the check-in.
                byte checkInSendStatus = bleApiOpCompletionEvent.payload[0];
                Long checkInAccessionId = (long) ByteUtils.byteArrayToInt(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 5));

                AppToAppMO checkInPayload = new AppToAppMO();
                Map<Integer, Object> checkInDataMap = MessagePackUtil.decode(Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 5, bleApiOpCompletionEvent.payload.length));
                if (checkInDataMap != null) {
                    if (checkInPayload.fromMap(checkInDataMap)) {

                        L.i(TAG,"Checkin MO message - messageAccessionNumber: " + checkInAccessionId + ", location: " + checkInPayload.getLatitude()  + ", " + checkInPayload.getLongitude());

                        MessageModel checkInMessage = MessageConverter.convertCheckInSBDMOMessageToMessageModel(getApplicationContext(), MessageData.getNextMessageId(), checkInPayload);

                        // The message status follows the BLE status: MESSAGE_SENT gives SENT,
                        // MESSAGE_UNSENT gives SENDING, and every other status gives FAILED.
                        switch(checkInSendStatus) {
                            case BLEApiStatusCode.MESSAGE_SENT:
                                checkInMessage.setStatus(MessageStatus.SENT);
                                break;
                            case BLEApiStatusCode.MESSAGE_UNSENT:
                                checkInMessage.setStatus(MessageStatus.SENDING);
                                break;
                            default:
                                checkInMessage.setStatus(MessageStatus.FAILED);
                                break;
                        }

                        checkInMessage.setAccessionId(checkInAccessionId);

                        // A stored check-in is looked up by recipients and timestamp first, then
                        // by accession id. A match is updated in place, so the same check-in is
                        // not stored twice; otherwise the converted message is added.
                        MessageModel existingMessage = MessageData.getMOMessageByRecipientAndTimestamp(checkInMessage.getRecipients(), checkInMessage.getTimestamp());
                        if (existingMessage == null) {
                            //Try using the accession id to find the message
                            existingMessage = MessageData.getMessageByAccessionId(checkInAccessionId);
                        }

                        if (existingMessage != null) {
                            L.i(TAG, "Checkin MO Message already exists, update status");
                            existingMessage.setStatus(checkInMessage.getStatus());
                            existingMessage.setAccessionId(checkInAccessionId);
                            MessageData.addOrUpdateMessage(existingMessage);
                            EventBus.getDefault().post(new MessageDataUpdatedEvent());
                        } else {
                            MessageData.addOrUpdateMessage(checkInMessage);
                            EventBus.getDefault().post(new MessageDataUpdatedEvent());
                        }
                    } else {
                        L.e(TAG,"Invalid checkin mo data, ignoring");
                    }
                }
                break;

            case BLEApiOpCode.OPCODE_FW_UPGRADE_RESPONSE:
                L.i(TAG,"processing OPCODE_FW_UPGRADE_RESPONSE");
                byte fwUpgradeReqStatus = bleApiOpCompletionEvent.payload[0];
                // The device drives the upload. Each SEND_NEXT_CHUNK names a chunk index in
                // payload[1], and exactly that chunk is sent back. The mask reads the index as
                // unsigned, so byte -1 becomes 255. While the state is CANCELLING, requests are
                // ignored so no further chunks go out.
                if (fwUpgradeReqStatus == BLEApiStatusCode.FW_UPGRADE_SEND_NEXT_CHUNK) {

                    //Don't progress the upgrade if we're trying to stop it on the FW side
                    if (BLEManager.getInstance(getApplicationContext()).getFWUpdateState() != FWUpgradeUtils.FW_UPDATE_STATE_CANCELLING) {
                        L.v(TAG,"FW Upgrade state is not cancelling -> " + FWUpgradeUtils.getStateAsString(BLEManager.getInstance(getApplicationContext()).getFWUpdateState()));

                        //set the current chunk position
                        FWUpgradeUtils.fwImageChunkPosition = (bleApiOpCompletionEvent.payload[1] & 0xFF);

                        L.i(TAG, "FW Upgrade request status -> FW_UPGRADE_SEND_NEXT_CHUNK: status -> " + fwUpgradeReqStatus + ", chunk -> " + FWUpgradeUtils.fwImageChunkPosition);

                        //send the next chunk
                        BLEApi.sendNextFWUpgradeChunk(getApplicationContext(), FWUpgradeUtils.fwImageChunkPosition);

                        EventBus.getDefault().post(new FWUpgradeStatusEvent(BLEApiStatusCode.FW_UPGRADE_PERCENT_CHANGED));
                        BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_UPLOADING);
                    } else {
                        L.e(TAG, "FW upgrade is cancelling, ignoring next chunk requests");
                    }
                } else if (fwUpgradeReqStatus == BLEApiStatusCode.FW_UPGRADE_APP_SAVED) {
                    // The image is stored on the device, so the state moves to INSTALLING. The
                    // sticky post reaches an upgrade screen that subscribes later.
                    L.i(TAG, "FW Upgrade request status -> FW_UPGRADE_APP_SAVED: status: " + fwUpgradeReqStatus);
                    BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_INSTALLING);
                    EventBus.getDefault().postSticky(new FWUpgradeStatusEvent(BLEApiStatusCode.FW_UPGRADE_APP_SAVED));
                } else if (fwUpgradeReqStatus == BLEApiStatusCode.FW_UPGRADE_RESTART_TO_UPDATE) {
                    // The restart flag is saved to Prefs, and the state RESTARTING_TO_APPLY_UPDATE
                    // is what makes onBLEDisconnectedExceptionEvent treat the coming disconnect as
                    // expected.
                    L.i(TAG,"FW Upgrade request status -> FW_UPGRADE_RESTART_TO_UPDATE: status: " + fwUpgradeReqStatus);
                    Prefs prefs = new Prefs(getApplicationContext());
                    prefs.saveBoolean("fwUpdateRestarting", true);
                    BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_RESTARTING_TO_APPLY_UPDATE);

                } else if (fwUpgradeReqStatus == BLEApiStatusCode.FW_UPGRADE_DOWNLOADCANCELLED) {
                    L.i(TAG,"FW Upgrade request status -> FW_UPGRADE_DOWNLOADCANCELLED: status: " + fwUpgradeReqStatus);
                    BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING);

                }   else {
                    // Any other status is posted sticky as-is, so the upgrade screen shows the
                    // device's own code.
                    L.e(TAG,"FW Upgrade request status ERROR: " + fwUpgradeReqStatus);
                    EventBus.getDefault().postSticky(new FWUpgradeStatusEvent(fwUpgradeReqStatus));
                }
                break;

            case BLEApiOpCode.OPCODE_FW_ENCRYPTED_AUTH_DATA_FOR_210_RESPONSE:
                L.i(TAG,"processing OPCODE_FW_ENCRYPTED_AUTH_DATA_FOR_210_RESPONSE");
                byte encryptedStatus = bleApiOpCompletionEvent.payload[0];
                if (encryptedStatus == BLEApiStatusCode.SUCCESSFUL) {
                    L.d(TAG, "Received encrypted payload");
                    // [1..16] is a 16-byte IV and [17..] the encrypted payload. copyOfRange
                    // returns 16 IV bytes in every case, padding with zeros when needed, so the
                    // emptiness test that decides is the one on the encrypted part. A 17-byte
                    // payload, for example, leaves it empty and goes to SBD.
                    byte[] iv = Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 1, 17);
                    byte[] encryptedAuthPayload = Arrays.copyOfRange(bleApiOpCompletionEvent.payload, 17, bleApiOpCompletionEvent.payload.length);

                    if (iv.length > 0 && encryptedAuthPayload.length > 0 && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        L.d(TAG,"received iv: " + ByteUtils.bytesToHexString(iv));
                        L.d(TAG,"received encryptedAuthPayload: " + ByteUtils.bytesToHexString(encryptedAuthPayload));

                        L.d(TAG,"Sending encrypted payload over INTERNET");
                        Api210RestClient.getInstance(getApplicationContext()).authenticate(SettingsPrefs.messagingAccountDeviceId, encryptedAuthPayload, iv, 0);

                        // Setting authMOSent makes the LAU success path show the "linked" popup
                        // once the internet auth lands.
                        SettingsPrefs.authMOSent = true;
                    } else {
                        // With no network or no encrypted bytes, the auth MO goes over SBD
                        // instead, as it does for a non-success status below.
                        L.e(TAG,"Internet no longer available of iv/payload invalid, falling back to SBD");
                        ZoleoUtils.sendAuthMO(getApplicationContext(), AuthTransport.SBD);
                    }
                } else {
                    L.e(TAG,"Status is not success: " + encryptedStatus);
                    L.d(TAG,"Falling back to SBD auth");
                    ZoleoUtils.sendAuthMO(getApplicationContext(), AuthTransport.SBD);
                }
                break;
            default:
                L.e(TAG,"Unknown opcode: " + bleApiOpCompletionEvent.opCode);
                break;
        }
    }

    /**
     * Both CUD paths, direct and after the LAU clear, pass through here, so firmware below the
     * minimum never receives a CUD request.
     */
    private void doSetCUD() {
        if (isForcedFWUpgradeRequired()) {
            L.d(TAG,"Forced FW upgrade required, blocking send of CUD request");
        } else {

            L.d(TAG,"Not a forced FW upgrade, sending CUD request");
            BLEApi.setCurrentUserData(getApplicationContext());
        }
    }

    private boolean isForcedFWUpgradeRequired() {
        // Reads SettingsPrefs.zoleoFWVersion, so the result reflects the last
        // DEVICE_FW_INFORMATION notify. A negative comparison against FW_MINIMUM_SUPPORTED_VERSION
        // means an upgrade is forced.
        final Version deviceVersion = new Version(SettingsPrefs.zoleoFWVersion);
        Version supportedVersion = new Version(FWUpgradeUtils.FW_MINIMUM_SUPPORTED_VERSION);

        L.d(TAG,"App minimum supportedVersion: " + supportedVersion.get());

        return FWUpgradeUtils.compareVersions(deviceVersion, supportedVersion) < 0;
    }

    @Subscribe
    public void onSatelliteModemOffEvent(SatelliteModemOffEvent event) {
        L.i(TAG,"received SatelliteModemOffEvent");

        //Use the current connection to determine whether we should mark unsent messages
        if (BLEManager.getInstance(getApplicationContext()).isConnected() && SettingsPrefs.isLinked() && ZoleoDetails.getRaPowerMode() == PowerMode.MANUAL
                && MessageData.updateMessagesByStatusAndTransport(MessageStatus.SENDING, MessageStatus.UNSENT, MessageTransport.SATELLITE) > 0) {

            // The && chain stops early, so no rows change unless the device is connected, linked
            // and in MANUAL RA power mode. The alert and refresh fire only when at least one
            // SENDING satellite message became UNSENT.
            EventBus.getDefault().post(new UserAlertEvent(getString(R.string.chats_error_unsentMessageIndicationTitle), getString(R.string.chats_error_unsentMessageIndication)));
            EventBus.getDefault().post(new MessageDataUpdatedEvent());
        }
    }

    @Subscribe
    public void onSatelliteModemOnEvent(SatelliteModemOnEvent event) {
        // This is the reverse of the modem-off case. UNSENT satellite messages go back to SENDING
        // with no power-mode condition and no alert, and the list refreshes only when rows
        // changed.
        L.i(TAG,"received SatelliteModemOnEvent");

        //Use the current connection to determine whether we should mark unsent messages
        if (BLEManager.getInstance(getApplicationContext()).isConnected() && SettingsPrefs.isLinked()
                && MessageData.updateMessagesByStatusAndTransport(MessageStatus.UNSENT, MessageStatus.SENDING, MessageTransport.SATELLITE) > 0) {
            EventBus.getDefault().post(new MessageDataUpdatedEvent());
        }
    }

    @Subscribe
    public void onFWUpgradeCompletedEvent(FWUpgradeCompletedEvent event) {
        // Only alerts; the upgrade state itself is changed by the op-code handlers.
        L.i(TAG, "received FWUpgradeCompletedEvent");

        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.firmwareUpgrade_title_firmwareUpgrade), getString(R.string.firmwareUpgrade_text_upgradeComplete)));
    }

    @Subscribe
    public void onInitiateMODeletions(InitiateMODeletionsEvent event) {
        // Posted after OPCODE_MT_BULK_SEND_COMPLETED. It starts the MO-then-MT deletion chain.
        L.i(TAG, "received InitiateMODeletionsEvent");

        checkLocalMOForDeletion();
    }

    /**
     * The backend refused the auth sent over the internet: it is sent over SBD instead.
     */
    @Subscribe
    public void onAuthenticationErrorEvent(AuthenticationErrorEvent event) {
        // Any auth error code from the internet path is handled the same way, by resending the
        // auth MO over SBD.
        L.i(TAG, "received AuthenticationErrorEvent: " + event.code + ", falling back to SBD auth");
        ZoleoUtils.sendAuthMO(getApplicationContext(), AuthTransport.SBD);
    }

    /*
    This is a silent fallback in case the auth MT is not received in a timely manner
     */
    private Runnable authMTRetryRunnable = () -> {
        // Posted AUTH_MT_RETRY_DELAY after the auth MO is reported sent and removed when an LAU
        // response arrives. If it runs, it only asks the device for a mailbox check.
        L.d(TAG, "Forcing mailbox check after 30s since MT not received");
        BLEApi.mailboxCheck(getApplicationContext());
    };

    // Controls messages from the notification window
    private final BroadcastReceiver notificationActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only stop_bt_host acts: the device is forgotten through cleanupServiceDeviceState,
            // using the receiver's Context, and then the service tears itself down. Any other
            // action is ignored.
            String action = intent.getAction();
            if (action != null && action.equals("stop_bt_host")) {
                L.i(TAG,"Notification Action Stop BT received");
                cleanupServiceDeviceState(context);
                // The qualified call is needed because this code runs inside the anonymous
                // receiver, whose own this is not the service.
                BLEService.this.onDestroy();
            }
        }
    };
}

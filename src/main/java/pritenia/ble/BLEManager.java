/*
 * Wraps RxAndroidBle in a process-wide singleton that scans for devices, keeps one connection, and
 * reads, writes and subscribes to GATT characteristics, reporting results as EventBus events
 * rather than return values. connect builds a shared, replaying connection stream, and every later
 * read, write and notification call subscribes to it, so those calls only work after connect and
 * while isConnected is true. Every subscription goes into one CompositeDisposable, and disconnect
 * clears it, which ends the connection and all pending operations together. Scans are
 * time-limited, and a new one is refused while one is running; connect stops a running scan first.
 * A static mock flag replaces the radio with fake devices and an always-connected state.
 */
package pritenia.ble;

import android.content.Context;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.api.BLECharacteristic;
import pritenia.ble.events.BLEConnectedEvent;
import pritenia.ble.events.BLEDeviceFoundEvent;
import pritenia.ble.events.BLEDisconnectedExceptionEvent;
import pritenia.ble.events.BLENotifyEvent;
import pritenia.ble.events.BLEScanExceptionEvent;
import pritenia.ble.events.BLEScanStateChangedEvent;
import pritenia.core.ByteUtils;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;

public class BLEManager {

    private static final String TAG = "BLEManager";

    /**
     * Milliseconds a scan runs before the timer in scan ends it and reports the scan as stopped.
     */
    public static final long BLE_SCAN_TIMEOUT = 10000L;
    public static final long BLE_SCAN_RETRY_DELAY = 3000L;
    public static final long BLE_SCAN_AFTER_CANCEL_DELAY = 2000L;
    public static final long BLE_RECONNECT_DELAY = 15000L;
    public static final long BLE_GATT133_RECONNECT_DELAY = 5000L;
    public static final long BLE_ALREADY_CONNECTED_RECONNECT_DELAY = 3000L;
    public static final long BLE_DEVICE_POWEROFF_RECONNECT_DELAY = 15000L;
    public static final long AUTH_RETRY_PREVENTION_DELAY = 20000L;
    /**
     * Largest batch, in bytes, that the long-write methods send per write; a 45-byte payload goes
     * out as 20, 20 and 5.
     */
    public static final int MAX_PACKET_LENGTH = 20;

    /**
     * Milliseconds connect blocks the calling thread after stopping a scan, before it opens the
     * connection.
     */
    private static final long BLE_SCAN_CONNECT_DELAY = 1000L;

    /**
     * Text searched for in a BleDisconnectedException message; a match marks the failure as one
     * worth retrying.
     */
    private static final CharSequence GATT133_ERROR_MESSAGE = "with status 133 (GATT_ERROR)";

    /**
     * Stays null when the instance is built for mock mode, so a real scan or connect needs an
     * instance built from a context.
     */
    private RxBleClient rxBleClient;
    /**
     * Device of the current or last connect attempt; null before the first connect and after
     * disconnect, which makes the is-connected checks return false.
     */
    private RxBleDevice bleDevice;
    /**
     * Replaying shared connection stream from connect; reads, writes and notifications subscribe
     * to it through connection() instead of opening their own link.
     */
    private Observable<RxBleConnection> connectionObservable;

    private Observable<ScanResult> scanObservable;
    /**
     * Subscription to the running scan; disposing it stops the radio scan.
     */
    private Disposable scanDisposable;

    private Disposable connectionDisposable;

    /**
     * True from the start of scan until the timer's doFinally clears it; connect reads it to
     * decide whether to stop scanning first.
     */
    private boolean scanning;

    /**
     * Lazily created singleton, null until getInstance succeeds.
     */
    private static BLEManager INSTANCE;

    /**
     * Holds the connection and every read, write and notification subscription, so disconnect can
     * end them all with one clear.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Non-null while a real scan is running; scan refuses to start another while it is set.
     */
    private Observable<ScanResult> periodicalScan;

    /**
     * Set when a connection is established and cleared by disconnect.
     */
    public boolean hadConnection;

    /**
     * Target milliseconds for each group of five firmware batches; writeLongFWUpdateCancellable
     * sleeps away whatever part of it the group did not use.
     */
    public static final long DEFAULT_DELTA_TIME = 35L;
    private static final int RETRY_COUNT = 1;
    /**
     * Reset to RETRY_COUNT on every successful connection.
     */
    public static int retriesRemaining;

    /**
     * Firmware-write pacing state, kept across calls, so a new firmware write continues the
     * previous count and timestamp.
     */
    private int writeCount = 0;
    private long delta = 0;
    private long last5WritesTime = 0;
    /**
     * Wall-clock time of the latest connect request, in milliseconds since the epoch.
     */
    private long connectTime = 0;

    /**
     * Static firmware-update state; a failing firmware write resets it to not-updating.
     */
    private static int fwUpdateState;

    /**
     * Kept separately so cancelLongWriteToCharacteristic can stop just the firmware write.
     */
    private Disposable fwUpgradeWriteDisposable;

    /**
     * Returns the singleton and creates it on first call. In mock mode it is built with a null
     * context; otherwise it is built with the application context, so it does not hold on to an
     * Activity. When not mocking, a null context before any instance exists makes it return null.
     */
    public static BLEManager getInstance(Context context) {
        if (INSTANCE == null) {
            if (BLEMock.mockResponses) {
                INSTANCE = new BLEManager(null);
            } else if (context != null) {
                INSTANCE = new BLEManager(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /**
     * Builds the RxAndroidBle client only for a real context; the log options keep characteristic
     * values and scanned peripherals out of the library's log.
     */
    private BLEManager(Context context) {
        if (context != null) {
            rxBleClient = RxBleClient.create(context);
            RxBleClient.updateLogOptions(new LogOptions.Builder()
                .setLogLevel(Integer.MAX_VALUE)
                .setMacAddressLogSetting(Integer.MAX_VALUE)
                .setUuidsLogSetting(Integer.MAX_VALUE)
                .setShouldLogAttributeValues(false)
                .setShouldLogScannedPeripherals(false)
                .build()
            );
        }
    }

    /**
     * Installs a global RxJava handler that logs errors no subscriber can receive, such as errors
     * raised after a BLE stream was disposed, instead of the default, which rethrows them.
     */
    public static void setErrorHandler() {
        RxJavaPlugins.setErrorHandler(e -> {
            L.e(TAG, "Something went wrong: " + e.getMessage());
            e.printStackTrace();
        });
    }

    /**
     * Starts a connection unless one is already connected or connecting; the outcome arrives later
     * as a BLEConnectedEvent or a BLEDisconnectedExceptionEvent. autoReconnect is passed to
     * establishConnection, and from is used only in the log.
     */
    public void connect(String itemDeviceAddress, boolean autoReconnect, String from) {
        L.i(TAG, "Connect requested from [" + from + "] ->: " + itemDeviceAddress + ", connectionDisposable is null ? " + (connectionDisposable == null));
        // Recorded before any check, so even an ignored request updates the connect time.
        connectTime = System.currentTimeMillis();
        L.v(TAG, "Connect time set to " + connectTime);

        UnreadLEDUtils.bulkMTReceived = false;

        // A running scan is stopped, and the calling thread blocks for BLE_SCAN_CONNECT_DELAY
        // before connecting.
        if (isScanning()) {
            stopScanning("connect");

            try {
                Thread.sleep(BLE_SCAN_CONNECT_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!isConnectedOrConnecting()) {
            // In mock mode bleDevice stays null, so this branch is reached on every call and
            // reports an immediate connection with no name.
            if (BLEMock.mockResponses) {
                EventBus.getDefault().post(new BLEConnectedEvent(itemDeviceAddress, null));
            } else  if (itemDeviceAddress == null || itemDeviceAddress.equals("")) {
                L.e(TAG, "Device is null or blank, ignoring: " + itemDeviceAddress);
            } else {

                bleDevice = rxBleClient.getBleDevice(itemDeviceAddress);

                // ReplayingShare keeps one underlying connection for all subscribers and replays
                // it to late ones, so later read and write calls reuse this link; the link stays
                // open while any subscriber remains.
                connectionObservable = bleDevice
                    .establishConnection(autoReconnect)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .compose(ReplayingShare.instance());

                L.v(TAG, "Connected ? " + (bleDevice == null ? "x" : bleDevice.getConnectionState()));


                // This subscription keeps the connection alive until compositeDisposable is
                // cleared; its error callback also fires when an open connection drops.
                connectionDisposable = connectionObservable
                    .subscribe(rxBleConnection -> {
                        L.e(TAG, "CONNECTED, autoConnect: " + autoReconnect + "-----------------------------------------------");

                        L.e(TAG, "CONNECTED, state: " + bleDevice.getConnectionState().name());
                        L.e(TAG, "CONNECTED, getName: " + bleDevice.getName());
                        L.e(TAG, "CONNECTED, getMacAddress: " + bleDevice.getMacAddress());
                        hadConnection = true;
                        EventBus.getDefault().post(new BLEConnectedEvent(itemDeviceAddress, bleDevice.getName()));
                        // A successful connection restores the retry budget.
                        retriesRemaining = RETRY_COUNT;
                    }, throwable -> {
                        L.e(TAG, "connect getMessage: " + throwable.getMessage());
                        L.e(TAG, "connect getLocalizedMessage: " + throwable.getLocalizedMessage());
                        L.e(TAG, "connect getCause: " + throwable.getCause());
                        L.e(TAG, "connect getClass: " + throwable.getClass());
                        throwable.printStackTrace();

                        // Already connected gives alreadyConnected true and no retry; a disconnect
                        // whose message contains the status 133 text gives retry true; any other
                        // error leaves both false.
                        boolean retry = false;
                        boolean alreadyConnected = false;

                        if (throwable instanceof BleAlreadyConnectedException) {
                            L.e(TAG, "Already connected to this device");
                            retry = false;
                            alreadyConnected = true;
                        } else if (throwable instanceof BleDisconnectedException) {
                            if (throwable.getMessage() != null && throwable.getMessage().contains(GATT133_ERROR_MESSAGE)) {
                                retry = true;
                            }
                        }

                        // Posted for every failure; the receiver decides whether and when to
                        // reconnect.
                        EventBus.getDefault().post(new BLEDisconnectedExceptionEvent(itemDeviceAddress, alreadyConnected, retry));

                    });

                compositeDisposable.add(connectionDisposable);
            }
        } else {
            // bleDevice is non-null here, because isConnectedOrConnecting returns true only for a
            // non-null device.
            L.e(TAG, "ALREADY CONNECTING OR CONNECTED, ignoring connect request to device: " + itemDeviceAddress + "->" + bleDevice.getConnectionState().toString());
        }
    }

    /**
     * Ends scanning and every subscription. Unlike dispose, clear leaves the composite usable, so
     * a later connect can add to it again. Dropping bleDevice makes the is-connected checks return
     * false at once.
     */
    public void disconnect() {
        L.d(TAG, "disconnecting, connectionDisposable is null ? " + (connectionDisposable == null));
        if (connectionDisposable != null) {
            L.d(TAG, "disconnecting, connectionDisposable isDisposed ? " + connectionDisposable.isDisposed());
        }

        L.d(TAG, "hadConnection set to false");
        hadConnection = false;

        stopScanning("disconnect");

        bleDevice = null;
        compositeDisposable.clear();
    }

    /** The connection reads, writes and notifications go through; in mock mode one that never emits. */
    private Observable<RxBleConnection> connection() {
        return BLEMock.mockResponses ? Observable.never() : connectionObservable;
    }

    /**
     * Mock mode always reports connected so reads and writes proceed; otherwise only the CONNECTED
     * state counts.
     */
    public boolean isConnected() {
        if (BLEMock.mockResponses) {
            return true;
        } else if (bleDevice != null) {
            L.d(TAG, "isConnected: " + bleDevice.getConnectionState());
            return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
        } else {
            L.d(TAG, "isConnected: bleDevice is null - not connected");
            return false;
        }
    }

    public boolean isConnectedOrConnecting() {
        if (bleDevice != null) {
            L.d(TAG, "isConnectedOrConnecting: " + bleDevice.getConnectionState());
            return (bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED
                    || bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING);
        } else {
            L.d(TAG, "isConnectedOrConnecting: bleDevice is null - not connected");
            return false;
        }
    }

    /**
     * True only for the CONNECTING state, and false when there is no device.
     */
    public boolean isConnecting() {
        if (bleDevice != null) {
            L.d(TAG, "isConnectedOrConnecting: " + bleDevice.getConnectionState());
            return (bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING);
        } else {
            L.d(TAG, "isConnectedOrConnecting: bleDevice is null - not connected");
            return false;
        }
    }

    /**
     * Name of the current device while it is connected or connecting, and null otherwise.
     */
    public String getConnectingOrConnectedDeviceName() {
        if (isConnectedOrConnecting() && bleDevice != null) {
            return bleDevice.getName();
        } else {
            return null;
        }
    }

    /**
     * Starts one time-limited scan and reports each advertisement as a BLEDeviceFoundEvent. The
     * flag is set before the checks, so it is true even when the request is skipped. forceScan
     * only appears in the log.
     */
    public void scan(String from, boolean forceScan) {
        scanning = true;
        L.d(TAG, "Start scan requested from [" + from + "] -> periodicalScan null ? " + (periodicalScan == null) + " and forceScan: " + forceScan);

        // Mock mode posts eleven fake devices synchronously and starts no timer.
        if (BLEMock.mockResponses) {
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 1", "FF:FF:FF:FF:FF:F1", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 2", "FF:FF:FF:FF:FF:F2", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 3", "FF:FF:FF:FF:FF:F3", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 4", "FF:FF:FF:FF:FF:F4", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 5", "FF:FF:FF:FF:FF:F5", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 6", "FF:FF:FF:FF:FF:F6", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 7", "FF:FF:FF:FF:FF:F7", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 8", "FF:FF:FF:FF:FF:F8", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 9", "FF:FF:FF:FF:FF:F9", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 10", "FF:FF:FF:FF:FF:10", -70)));
            EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice("Mock Zoleo 11", "FF:FF:FF:FF:FF:11", -70)));

        } else if (periodicalScan == null) {
            L.v(TAG, "periodicalScan null or forceScan: " + forceScan + ", starting new scan");

            // Low-power mode that reports every matching advertisement, so the same device can
            // produce many found events.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
            scanObservable = rxBleClient.scanBleDevices(scanSettings);

            // State 10 is posted when a scan starts and 11 when it ends.
            EventBus.getDefault().post(new BLEScanStateChangedEvent(10));

            // takeUntil ends the scan when the timer fires. takeUntil also cancels the timer when
            // the scan errors or is disposed, so doFinally runs in all three cases, resets the
            // scan state and posts state 11.
            periodicalScan = scanObservable
                    .takeUntil(
                            Observable.timer(BLE_SCAN_TIMEOUT, TimeUnit.MILLISECONDS).doFinally(() -> {
                                periodicalScan = null;
                                if (scanDisposable != null) scanDisposable.dispose();
                                scanObservable = null;
                                scanning = false;
                                EventBus.getDefault().post(new BLEScanStateChangedEvent(11));
                            }))
                    ;

            // Disposing scanDisposable cancels the timer too, which triggers the doFinally
            // cleanup.
            scanDisposable = periodicalScan
                    .subscribe(
                            scanResult -> onScanResult(scanResult),
                            this::onScanFailure
                    );
        } else {
            L.e(TAG, "periodicalScan not null, already scanning, skipping request to start scanning");
        }
    }

    /**
     * Posts each advertisement with the device name, MAC address and RSSI.
     */
    private void onScanResult(ScanResult scanResult) {
        EventBus.getDefault().post(new BLEDeviceFoundEvent(new BLEDevice(scanResult.getBleDevice().getName(), scanResult.getBleDevice().getMacAddress(), scanResult.getRssi())));
    }

    /**
     * Only BleScanException gets a reason-specific message and event; other errors just stop the
     * scan.
     */
    private void onScanFailure(Throwable throwable) {
        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException)throwable);
        }
        // Always stop scanning on scan failure!!
        stopScanning("onScanFailure");
    }

    /**
     * Builds a log message for the failure reason and posts a BLEScanExceptionEvent carrying the
     * reason and a delay in seconds. The delay is non-zero only for throttled scans, where it
     * comes from the library's suggested retry date.
     */
    private void handleBleScanException(BleScanException bleScanException) {
        long delay = 0L;
        if (bleScanException.getReason() == BleScanException.UNDOCUMENTED_SCAN_THROTTLE) {
            delay = secondsTill(bleScanException.getRetryDateSuggestion());
        }
        String scanMessage = switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE -> "Bluetooth is not available";
            case BleScanException.BLUETOOTH_DISABLED -> "Enable bluetooth and try again";
            case BleScanException.LOCATION_PERMISSION_MISSING ->
                    "On Android 6.0 location permission is required. Implement Runtime Permissions";
            case BleScanException.LOCATION_SERVICES_DISABLED ->
                    "Location services needs to be enabled on Android 6.0";
            case BleScanException.SCAN_FAILED_ALREADY_STARTED ->
                    "Scan with the same filters is already started";
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                    "Failed to register application for bluetooth scan";
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED ->
                    "Scan with specified parameters is not supported";
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR -> "Scan failed due to internal error";
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES ->
                    "Scan cannot start due to limited hardware resources";
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE -> String.format(
                    Locale.getDefault(),
                    "Android 7+ does not allow more scans. Try in %d seconds",
                    delay
            );
            default -> "Unable to start scanning";
        };
        L.s("EXCEPTION", scanMessage, bleScanException);

        EventBus.getDefault().post(new BLEScanExceptionEvent(bleScanException.getReason(), delay));
    }

    /**
     * Whole seconds from now to the given date, truncated toward zero; a date 30.5 s ahead gives
     * 30, and a date in the past gives zero or a negative number.
     */
    private long secondsTill(Date retryDateSuggestion) {
        return TimeUnit.MILLISECONDS.toSeconds(retryDateSuggestion.getTime() - System.currentTimeMillis());
    }

    public boolean isScanning() {
        return scanning;
    }


    /**
     * Disposes the current scan if there is one, then posts state 11 whether or not a scan was
     * running. Disposing also runs the timer's doFinally, which clears scanning and posts state 11
     * once more.
     */
    public void stopScanning(String from) {
        L.d(TAG, "stopScanning [" + from + "], periodicalScan is null ? : " + (periodicalScan == null));
        if (periodicalScan != null) {
            L.d(TAG, "stopScanning, disposing periodicalScan");

            periodicalScan = null;
            if (scanDisposable != null) scanDisposable.dispose();
            scanObservable = null;
        } else {
            L.e(TAG, "periodicalScan is null, skipping stopScanning");
        }
        EventBus.getDefault().post(new BLEScanStateChangedEvent(11));
    }

    /**
     * Sets up notifications on the characteristic over the shared connection and posts each
     * received value as a BLENotifyEvent until disconnect. When not connected it only logs; in
     * mock mode the connection never emits, so no notification is set up.
     */
    public void notifyOnCharacteristic(String characteristicUUID) {
        L.d(TAG, "notifyOnCharacteristic requested: " + characteristicUUID);
        if (isConnected()) {
            // The first flatMap yields the notification stream once setup completes, and the
            // second flattens it into individual byte arrays.
            Disposable disposable = connection()
                    .flatMap(rxBleConnection -> rxBleConnection
                            .setupNotification(UUID.fromString(characteristicUUID), NotificationSetupMode.QUICK_SETUP)
                    )
                    .doOnNext(notificationObservable -> L.d(TAG, "notification setup for: " + characteristicUUID))
                    .flatMap(notificationObservable -> notificationObservable)
                    .doOnError(throwable -> {
                        L.e(TAG, "notification error: " + throwable.getMessage());
                        throwable.printStackTrace();
                    })
                    .subscribe(
                            bytes -> onNotificationReceived(characteristicUUID, bytes),
                            this::onNotificationSetupFailure
                    )
            ;

            compositeDisposable.add(disposable);
        } else {
            L.e(TAG, "not connected");
        }
    }

    private void onNotificationReceived(String characteristicUUID, byte[] bytes) {
        L.d(TAG, "notification received on characteristic: " + characteristicUUID + ", data: " + ByteUtils.bytesToHexString(bytes));
        EventBus.getDefault().post(new BLENotifyEvent(characteristicUUID, bytes));
    }

    private void onNotificationSetupFailure(Throwable throwable) {
        L.e(TAG, "notification setup failed: " + throwable.getMessage());
    }

    /**
     * Reads the characteristic once and posts the value as a BLENotifyEvent, the same event
     * notifications use, so listeners handle both alike.
     */
    public void readCharacteristic(String characteristicUUID) {
        if (isConnected()) {
            // firstOrError takes the current connection from the shared stream, so one read runs
            // per call; in mock mode the stream never emits and nothing is read.
            Disposable disposable = connection()
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection.readCharacteristic(UUID.fromString(characteristicUUID)))
                    .doOnError(throwable -> {
                        L.e(TAG, "read error: " + throwable.getMessage());
                        throwable.printStackTrace();
                    })
                    .subscribe(
                            bytes -> onReadCompleted(characteristicUUID, bytes),
                            this::onReadFailure
                    );
            compositeDisposable.add(disposable);
        } else {
            L.e(TAG, "read error - not connected");
        }
    }

    private void onReadCompleted(String characteristicUUID, byte[] data) {
        L.d(TAG, "read completed on characteristic: " + characteristicUUID + ", data received: " + ByteUtils.bytesToHexString(data));
        EventBus.getDefault().post(new BLENotifyEvent(characteristicUUID, data));
    }

    private void onReadFailure(Throwable throwable) {
        L.e(TAG, "read failed: " + throwable.getMessage());
    }

    /**
     * Single write of the whole array; success is only logged and nothing is posted.
     */
    public void writeToCharacteristic(String characteristicUUID, byte[] bytesToWrite) {
        if (isConnected()) {
            Disposable writeDisposable = connection()
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection
                            .writeCharacteristic(
                                    UUID.fromString(characteristicUUID),
                                    bytesToWrite))
                    .doOnError(throwable -> {
                        L.e(TAG, "write error: " + throwable.getMessage());
                        throwable.printStackTrace();
                    })
                    .subscribe(
                            bytes -> onWriteSuccess(characteristicUUID, bytes),
                            this::onWriteFailure //onError
                    );
            compositeDisposable.add(writeDisposable);
        } else {
            L.e(TAG, "write error - not connected");
        }
    }

    /**
     * Splits the payload into batches of at most MAX_PACKET_LENGTH bytes with the library's long
     * write; unlike the single write, it stays subscribed to the connection stream instead of
     * taking the first connection.
     */
    public void writeLongToCharacteristic(String characteristicUUID, byte[] bytesToWrite) {
        if (isConnected()) {
            Disposable longWriteDisposable = connection()
                    .flatMap(rxBleConnection -> rxBleConnection
                            .createNewLongWriteBuilder()
                            .setCharacteristicUuid(UUID.fromString(characteristicUUID))
                            .setBytes(bytesToWrite)
                            .setMaxBatchSize(MAX_PACKET_LENGTH)
                            .build())
                    .doOnError(throwable -> {
                        L.e(TAG, "write long error: " + throwable.getMessage());
                        throwable.printStackTrace();
                    })
                    .subscribe(
                            bytes -> onWriteSuccess(characteristicUUID, bytes),
                            this::onWriteFailure //onError
                    );
            compositeDisposable.add(longWriteDisposable);
        } else {
            L.e(TAG, "write error - not connected");
        }
    }

    /**
     * Logs the bytes the library reports as written.
     */
    private void onWriteSuccess(String characteristicUUID, byte[] data) {
        L.d(TAG, "write completed on characteristic: " + characteristicUUID + ", data written: " + ByteUtils.bytesToHexString(data));
    }

    private void onWriteFailure(Throwable throwable) {
        L.e(TAG, "BLECharacteristic write failed: " + throwable.getMessage());
        throwable.printStackTrace();
    }

    public int getFWUpdateState() {
        return fwUpdateState;
    }

    /**
     * Writes the static state, so every reference to the manager sees the change.
     */
    public void setFWUpdateState(int updateState) {
        L.v(TAG, "FWUpdateState set to -> " + FWUpgradeUtils.getStateAsString(updateState));
        BLEManager.fwUpdateState = updateState;
    }

    /**
     * Firmware long write that paces its batches to the firmware TX characteristic in groups of
     * five and stores the subscription, so cancelLongWriteToCharacteristic can stop it.
     */
    public void writeLongFWUpdateCancellable(String characteristicUUID, byte[] bytesToWrite) {
        if (isConnected()) {
            fwUpgradeWriteDisposable = connection()
                    .flatMap(rxBleConnection -> rxBleConnection
                            .createNewLongWriteBuilder()
                            .setCharacteristicUuid(UUID.fromString(characteristicUUID))
                            .setBytes(bytesToWrite)
                            .setMaxBatchSize(MAX_PACKET_LENGTH)
                            .setWriteOperationAckStrategy(longWriteOperationBuilder -> {
                                return longWriteOperationBuilder
                                        .doOnNext(bytes -> {
                                            if (characteristicUUID.equals(BLECharacteristic.BLE_FW_TX_UUID)) {
                                                writeCount++;
                                                if (writeCount >= 5) {
                                                    writeCount = 0;

                                                    // If the last group mark was 20 ms ago, delta is 35
                                                    // − 20 = 15 and the write pauses 15 ms; at 50 ms
                                                    // delta is −15 and there is no pause. Before the
                                                    // first mark, last5WritesTime is zero, so delta is
                                                    // hugely negative and there is no pause.
                                                    delta = DEFAULT_DELTA_TIME - (System.currentTimeMillis() - last5WritesTime);
                                                    // DELTA time calculated based on the diff between 5th packet of this frame, and the first packet of the next.
                                                    // (only the first, assumes the rest take relative "no time" to send compared to how long it takes to send the 1st packet of the 5)
                                                    if (delta > 0) {
                                                        Thread.sleep(delta);
                                                    }
                                                    // Set it here at the end to handle the case of negative delta, so that on next frame the delta will also be negative and makes sense
                                                    last5WritesTime = System.currentTimeMillis();

                                                }

                                            }
                                        });
                            })
                            .build())
                    .doOnError(throwable -> {
                        L.e(TAG, "write long error: " + throwable.getMessage());
                        throwable.printStackTrace();
                        // A failed firmware write resets the update state here, directly on the
                        // static field, without the setter's log.
                        fwUpdateState = FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING;
                    })
                    .subscribe(
                            bytes -> onWriteSuccess(characteristicUUID, bytes),
                            this::onWriteFailure //onError
                    );

            compositeDisposable.add(fwUpgradeWriteDisposable);
        } else {
            L.e(TAG, "write error - not connected");
        }
    }

    /**
     * remove disposes the firmware write subscription and stops the transfer; the field keeps the
     * old reference afterwards.
     */
    public void cancelLongWriteToCharacteristic() {
        L.d(TAG, "cancelLongWriteToCharacteristic - Cancelling fw upgrade long write");
        if (fwUpgradeWriteDisposable != null) {
            compositeDisposable.remove(fwUpgradeWriteDisposable);
        } else {
            L.d(TAG, "cancelLongWriteToCharacteristic - fwUpgradeWriteDisposable is null");
        }
    }

    /**
     * Returns a one-byte id and advances the persisted counter. The finally block runs after the
     * return value is built, so the caller gets the value from before the increment. After 255 the
     * counter wraps to 1, so 0 is never issued after a wrap, and prefs stores the next id.
     */
    public byte[] getNextBLEMessageId(Prefs prefs) {
        try {
            return new byte[]{(byte)SettingsPrefs.nextBLEMessageId};
        } finally {
            SettingsPrefs.nextBLEMessageId++;
            if (SettingsPrefs.nextBLEMessageId >= 256) {
                SettingsPrefs.nextBLEMessageId = 1;
            }
            prefs.saveInt("bleNextMessageId", SettingsPrefs.nextBLEMessageId);
        }
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }
}

// Stand-in for rxandroidble2's RxBleClient: a real radio is not here, so the client reaches the
// device stand-in (standin.device.SatelliteMessenger) instead of scanning the air.
package com.polidea.rxandroidble2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.device.SatelliteMessenger;

public class RxBleClient {

    private final SatelliteMessenger messenger;
    private final Map<String, RxBleDevice> devices = new HashMap<>();

    private RxBleClient(Context context) {
        messenger = SatelliteMessenger.get(context);
    }

    public static RxBleClient create(Context context) {
        return new RxBleClient(context);
    }

    /**
     * The stand-in writes no library log, so there is nothing to configure.
     */
    public static void updateLogOptions(LogOptions logOptions) {
    }

    public RxBleDevice getBleDevice(String macAddress) {
        RxBleDevice device = devices.get(macAddress);
        if (device == null) {
            device = new RxBleDevice(macAddress, messenger);
            devices.put(macAddress, device);
        }
        return device;
    }

    /**
     * Hears the device's advertisement once a second while the phone's Bluetooth is on.
     */
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings) {
        return Observable.defer(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return Observable.error(new BleScanException(BleScanException.BLUETOOTH_NOT_AVAILABLE));
            } else if (!adapter.isEnabled()) {
                return Observable.error(new BleScanException(BleScanException.BLUETOOTH_DISABLED));
            }
            return Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .filter(tick -> messenger.isAdvertising())
                    .map(tick -> new ScanResult(getBleDevice(SatelliteMessenger.MAC_ADDRESS), SatelliteMessenger.RSSI));
        });
    }
}

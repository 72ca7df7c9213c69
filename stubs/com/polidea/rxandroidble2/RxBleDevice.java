// Stand-in for rxandroidble2's RxBleDevice: a real radio is not here, so a connection is a link to
// the device stand-in (standin.device.SatelliteMessenger) when the address is its own.
package com.polidea.rxandroidble2;

import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import io.reactivex.Observable;

import standin.device.SatelliteMessenger;

public class RxBleDevice {

    private final String macAddress;
    private final SatelliteMessenger messenger;
    private RxBleConnection.RxBleConnectionState state = RxBleConnection.RxBleConnectionState.DISCONNECTED;

    RxBleDevice(String macAddress, SatelliteMessenger messenger) {
        this.macAddress = macAddress;
        this.messenger = messenger;
    }

    /**
     * A direct connect to a device out of reach fails as Android's does, with GATT status 133. With
     * autoConnect the link waits, CONNECTING, until the device advertises again. The device ending
     * the link errors the stream; disposing it closes the link.
     */
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.create(emitter -> {
            if (state != RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                emitter.onError(new BleAlreadyConnectedException(macAddress));
                return;
            }
            state = RxBleConnection.RxBleConnectionState.CONNECTING;
            emitter.setCancellable(() -> {
                if (state == RxBleConnection.RxBleConnectionState.CONNECTED) {
                    messenger.close();
                }
                state = RxBleConnection.RxBleConnectionState.DISCONNECTED;
            });
            Runnable open = () -> {
                if (!emitter.isDisposed() && messenger.open(() -> {
                    state = RxBleConnection.RxBleConnectionState.DISCONNECTED;
                    emitter.tryOnError(new BleDisconnectedException(macAddress, 19));
                })) {
                    state = RxBleConnection.RxBleConnectionState.CONNECTED;
                    emitter.onNext(new RxBleConnection(messenger));
                }
            };
            if (!SatelliteMessenger.MAC_ADDRESS.equals(macAddress)) {
                state = RxBleConnection.RxBleConnectionState.DISCONNECTED;
                emitter.onError(new BleDisconnectedException(macAddress, 133));
            } else if (messenger.isAdvertising()) {
                open.run();
            } else if (autoConnect) {
                messenger.whenAdvertising(open);
            } else {
                state = RxBleConnection.RxBleConnectionState.DISCONNECTED;
                emitter.onError(new BleDisconnectedException(macAddress, 133));
            }
        });
    }

    /**
     * The advertised name, or null for an address nothing advertises under.
     */
    public String getName() {
        return SatelliteMessenger.MAC_ADDRESS.equals(macAddress) ? SatelliteMessenger.IMEI : null;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public RxBleConnection.RxBleConnectionState getConnectionState() {
        return state;
    }
}

/*
 * Bundles a device with a flag telling whether the connection was requested manually.
 */
package pritenia.ble.events;

import pritenia.ble.BLEDevice;

public class BLEConnectRequestEvent {
    public boolean manualConnection = false;
    public BLEDevice device;
    public BLEConnectRequestEvent(boolean manualConnection, BLEDevice device) {
        this.manualConnection = manualConnection;
        this.device = device;
    }
}

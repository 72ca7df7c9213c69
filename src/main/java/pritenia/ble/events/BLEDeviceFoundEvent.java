/*
 * Wraps a single discovered device in one public mutable field.
 */
package pritenia.ble.events;

import pritenia.ble.BLEDevice;

public class BLEDeviceFoundEvent {

    public BLEDevice bleDevice;

    public BLEDeviceFoundEvent(BLEDevice bleDevice) {
        this.bleDevice = bleDevice;
    }
}

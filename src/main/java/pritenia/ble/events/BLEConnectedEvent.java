/*
 * Mutable holder for a device's MAC address and name, both public fields.
 */
package pritenia.ble.events;

public class BLEConnectedEvent {
    public String deviceMAC;
    public String deviceName;
    public BLEConnectedEvent(String deviceMAC, String deviceName) {
        this.deviceMAC = deviceMAC;
        this.deviceName = deviceName;
    }
}

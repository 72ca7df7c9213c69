/*
 * Holds one mutable public device MAC string, set by the constructor.
 */
package pritenia.ble.events;

public class BLEAlreadyConnectedEvent {
    public String deviceMAC;
    public BLEAlreadyConnectedEvent(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }
}

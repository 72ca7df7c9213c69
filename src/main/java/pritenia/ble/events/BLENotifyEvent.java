/*
 * Pairs a characteristic identifier string with a raw byte array.
 */
package pritenia.ble.events;

public class BLENotifyEvent {
    public String characteristic;
    public byte[] data;

    public BLENotifyEvent(String characteristic, byte[] data) {
        this.characteristic = characteristic;
        this.data = data;
    }
}

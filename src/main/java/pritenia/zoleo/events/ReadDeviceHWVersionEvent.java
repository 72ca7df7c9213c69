package pritenia.zoleo.events;

/**
 * Holds a public byte array, stored by the constructor without copying.
 */
public class ReadDeviceHWVersionEvent {
    public byte[] data;

    public ReadDeviceHWVersionEvent(byte[] data) {
        this.data = data;
    }
}

package pritenia.zoleo.events;

/**
 * Carries the raw byte array exactly as the constructor was given it.
 */
public class ReadDeviceFWVersionEvent {
    public byte[] data;

    public ReadDeviceFWVersionEvent(byte[] data) {
        this.data = data;
    }
}

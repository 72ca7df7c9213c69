/*
 * Immutable pairing of an integer operation code with a byte array payload.
 */
package pritenia.ble.events;

public class BLEApiOpCompletionEvent {
    public final int opCode;
    public final byte[] payload;

    public BLEApiOpCompletionEvent(int opCode, byte[] payload) {
        this.opCode = opCode;
        this.payload = payload;
    }
}

/*
 * Carries one immutable integer status set by the constructor.
 */
package pritenia.ble.events;

public class BLEServiceStateChangedEvent {
    public final int status;

    public BLEServiceStateChangedEvent(int status) {
        this.status = status;
    }
}

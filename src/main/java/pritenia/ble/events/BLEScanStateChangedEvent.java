/*
 * Carries one integer scan state in a public mutable field.
 */
package pritenia.ble.events;

public class BLEScanStateChangedEvent {
    public int scanState;

    public BLEScanStateChangedEvent(int scanState) {
        this.scanState = scanState;
    }
}

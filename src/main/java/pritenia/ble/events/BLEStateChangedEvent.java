/*
 * Carries one immutable integer state set by the constructor.
 */
package pritenia.ble.events;

public class BLEStateChangedEvent {
    public final int state;

    public BLEStateChangedEvent(int state) {
        this.state = state;
    }
}

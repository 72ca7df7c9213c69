/*
 * Carries one immutable action string, fixed at construction.
 */
package pritenia.ble.events;

public class BLEServiceNotificationActionEvent {
    public final String action;


    public BLEServiceNotificationActionEvent(String action) {
        this.action = action;
    }
}

/*
 * Event payload holding one public boolean availability flag, set by its constructor.
 */
package pritenia.core.Events;

public class NetworkAvailabilityEvent {
    public boolean available;

    public NetworkAvailabilityEvent(boolean available) {
        this.available = available;
    }

}

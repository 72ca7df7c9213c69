/*
 * Holds one public, mutable int, the transport method, set by the constructor.
 */
package pritenia.zoleo.events;

public class AuthTransportMethodUpdatedEvent {
    public int transportMethod;

    public AuthTransportMethodUpdatedEvent(int transportMethod) {
        this.transportMethod = transportMethod;
    }
}

/*
 * Holds a single public byte, status, set by the constructor.
 */
package pritenia.zoleo.events;

public class FindMeResponseEvent {
    public byte status;

    public FindMeResponseEvent(byte status) {
        this.status = status;
    }
}

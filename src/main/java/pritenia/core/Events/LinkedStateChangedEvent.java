/*
 * Event payload holding one public boolean linked flag, set by its constructor.
 */
package pritenia.core.Events;

public class LinkedStateChangedEvent {
    public boolean linked;

    public LinkedStateChangedEvent(boolean linked) {
        this.linked = linked;
    }
}

/*
 * Event payload holding one public integer status, set by its constructor.
 */
package pritenia.core.Events;

public class FWUpgradeStatusEvent {

    public int status;

    public FWUpgradeStatusEvent(int status) {
        this.status = status;
    }

}

/*
 * Event payload holding one public sender string, set by its constructor.
 */
package pritenia.core.Events;

public class OpenMessageConversationEvent {
    public String sender;

    public OpenMessageConversationEvent(String sender) {
        this.sender = sender;
    }
}

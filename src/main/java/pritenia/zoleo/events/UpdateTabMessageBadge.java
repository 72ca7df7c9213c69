package pritenia.zoleo.events;

/**
 * Holds the unread count MainActivity shows on the chats tab.
 */
public class UpdateTabMessageBadge {
    public int count;

    public UpdateTabMessageBadge(int count) {
        this.count = count;
    }
}

package pritenia.zoleo.events;

/**
 * Holds the status bar View visibility that MainActivity posts.
 */
public class StatusBarVisibilityChangedEvent {
    public int visibility;

    public StatusBarVisibilityChangedEvent(int visibility) {
        this.visibility = visibility;
    }
}

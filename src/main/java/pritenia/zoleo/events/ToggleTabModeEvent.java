package pritenia.zoleo.events;

/**
 * Holds the tab mode that MainActivity switches to.
 */
public class ToggleTabModeEvent {
    public int tabMode;

    public ToggleTabModeEvent(int tabMode) {
        this.tabMode = tabMode;
    }
}

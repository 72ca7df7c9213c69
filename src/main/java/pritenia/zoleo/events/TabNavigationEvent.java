package pritenia.zoleo.events;

/**
 * Holds the page index MainActivity moves the view pager to.
 */
public class TabNavigationEvent {
    public int tab;

    public TabNavigationEvent(int tab) {
        this.tab = tab;
    }
}

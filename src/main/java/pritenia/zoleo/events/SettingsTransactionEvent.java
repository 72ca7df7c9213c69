package pritenia.zoleo.events;

/**
 * Holds a fragment tag and a deepLink flag, both set by the constructor.
 */
public class SettingsTransactionEvent {
    public int fragmentTag;
    public boolean deepLink;

    public SettingsTransactionEvent(int fragmentTag, boolean deepLink) {
        this.fragmentTag = fragmentTag;
        this.deepLink = deepLink;
    }
}

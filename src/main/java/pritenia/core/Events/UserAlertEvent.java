/*
 * Event payload pairing a title and a message string, both final, so neither can change after
 * construction.
 */
package pritenia.core.Events;

public class UserAlertEvent {
    public final String title;
    public final String message;

    public UserAlertEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}

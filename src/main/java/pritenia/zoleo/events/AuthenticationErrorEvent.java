/*
 * Holds one public, mutable int code, set by the constructor.
 */
package pritenia.zoleo.events;

public class AuthenticationErrorEvent {
    public int code;

    public AuthenticationErrorEvent(int code) {
        this.code = code;
    }
}

/*
 * Callback for back presses; ChatsContainerFragment returns true when it has handled the press
 * itself.
 */
package pritenia.zoleo.tabs;

public interface BackPressedListener {
    boolean onBackPressed();
}

package pritenia.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Contains methods related to the keyboard.
 */
public class KeyboardUtils
{
    /**
     * Shows or hides the keyboard.
     * @param show Whether to show or hide the keyboard.
     * @param view The view to focus on when showing the keyboard.
     * @param context The context that is used to show or hide the keyboard.
     */
    public static void displayKeyboard(boolean show, View view, Context context)
    {
        // A null context or missing service does nothing; view must be non-null in either branch.
        if ( context != null )
        {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
            {
                if (!show)
                {
                    // Uses the view's window token, so the view needs to be attached to a window.
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                else
                {
                    inputMethodManager.showSoftInput(view, 0);
                }
            }
        }
    }

}

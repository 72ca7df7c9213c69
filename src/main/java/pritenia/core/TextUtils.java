/*
 * Display helpers for strings. One upper-cases the first character. The other colours each
 * case-insensitive match of a search term and puts a spannable copy back into the TextView.
 */
package pritenia.core;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

public class TextUtils {

    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first char changes, using the default locale: "abc" becomes "Abc". Null and ""
        // are returned as given.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Colours every case-insensitive occurrence of searchTerm in the view's text.
     */
    public static void setHighLightedText(TextView textView, String searchTerm, int color) {
        String text = textView.getText().toString();
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerTerm = searchTerm.toLowerCase(Locale.getDefault());
        SpannableString spannable = new SpannableString(text);
        int start = lowerText.indexOf(lowerTerm);
        // An empty term would match at every index without advancing, so it ends the loop at once.
        // Matches don't overlap because each search starts at the previous end: "aa" in "aaa"
        // colours only indices 0 to 2.
        while (start >= 0 && !lowerTerm.isEmpty()) {
            int end = start + lowerTerm.length();
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerTerm, end);
        }
        // The spannable is built from the plain string, so earlier styling in the view is
        // replaced, not added to.
        textView.setText(spannable);
    }
}

/*
 * Converts dp to pixels with the display density and sets the result as a view's bottom margin or
 * bottom padding, keeping the other sides as they were.
 */
package pritenia.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Margins and paddings are given in dp.
 */
public class ViewUtils {

    public static void setViewBottomMargin(Context context, int dp, View view) {
        // Throws ClassCastException when the view's layout params carry no margins.
        // setLayoutParams then requests a new layout.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = dpToPx(context, dp);
        view.setLayoutParams(params);
    }

    public static void setViewBottomPadding(Context context, int dp, View view) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), dpToPx(context, dp));
    }

    private static int dpToPx(Context context, int dp) {
        // 8 dp at density 2.0 is 16 px. The cast truncates any fraction, so 3 dp at density 1.5
        // gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

// Stands in for the MaterialBadgeTextView library (com.matrixxun.starry.badgetextview, not served
// by any registry): a badge showing a count, hidden while the count is zero.
package com.matrixxun.starry.badgetextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class MaterialBadgeTextView extends AppCompatTextView {
    public MaterialBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Shows count or hides the badge at zero or below; with goneWhenZero the
     * hidden badge also gives up its space.
     */
    public void setBadgeCount(int count, boolean goneWhenZero) {
        if (count <= 0) {
            setVisibility(goneWhenZero ? GONE : INVISIBLE);
            return;
        }
        setText(String.valueOf(count));
        setVisibility(VISIBLE);
    }
}

// Stands in for the FastScroll library's FastScrollRecyclerView (com.l4digital.fastscroll, not
// served by any registry): a RecyclerView with a FastScroller along its right edge.
package com.l4digital.fastscroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {
    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new FastScroller(this);
    }
}

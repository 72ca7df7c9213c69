// Stands in for the FastScroll library's FastScroller (com.l4digital.fastscroll, not served by any
// registry): a thumb along the list's right edge; dragging there jumps the list to the same share
// of its items and shows that item's section (the adapter is a SectionIndexer) in a bubble.
package com.l4digital.fastscroll;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    /** Gives the text shown in the bubble for an item, e.g. its first letter. */
    public interface SectionIndexer {
        CharSequence getSectionText(int position);
    }

    private final RecyclerView list;
    private final float edge;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dragging;
    private float touchY;
    private int position;

    FastScroller(RecyclerView list) {
        this.list = list;
        edge = 24 * list.getResources().getDisplayMetrics().density;
        thumbPaint.setColor(0xFF808080);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(edge);
        list.addItemDecoration(this);
        list.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getX() >= rv.getWidth() - edge && itemCount() > 0) {
            dragging = true;
            scrollTo(e.getY());
        }
        return dragging;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollTo(e.getY());
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            rv.invalidate();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private int itemCount() {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private void scrollTo(float y) {
        touchY = Math.max(0, Math.min(y, list.getHeight()));
        position = Math.min(itemCount() - 1, (int) (touchY / Math.max(1, list.getHeight()) * itemCount()));
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        list.invalidate();
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int range = parent.computeVerticalScrollRange() - parent.computeVerticalScrollExtent();
        if (range <= 0) return;
        float thumbHeight = edge * 2;
        float top = (parent.getHeight() - thumbHeight) * parent.computeVerticalScrollOffset() / range;
        c.drawRect(parent.getWidth() - edge / 4, top, parent.getWidth(), top + thumbHeight, thumbPaint);
        if (dragging) {
            CharSequence section = ((SectionIndexer) parent.getAdapter()).getSectionText(position);
            if (section == null) return;
            float x = parent.getWidth() - edge * 3;
            c.drawCircle(x, touchY, edge * 1.5f, thumbPaint);
            c.drawText(section.toString(), x, touchY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}

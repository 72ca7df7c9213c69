package me.dorvilix.swipeactionview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A frame whose last child is the row that can be swiped sideways. The other children lie behind
 * it: the one with layout_gravity end is revealed by a left swipe, the one with layout_gravity
 * start by a right swipe, and the row opens by that child's width. A swipe released past half
 * that width opens the row and tells the listener; a shorter one moves the row back. Taps and long
 * presses that are not swipes reach the view's click listeners.
 */
class SwipeActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val enabledDirections = mutableSetOf(SwipeDirection.Left, SwipeDirection.Right)
    private var swipeGestureListener: SwipeGestureListener? = null
    private var downX = 0f
    private var downY = 0f
    private var startTranslation = 0f
    private var dragging = false

    private val row: View?
        get() = if (childCount > 0) getChildAt(childCount - 1) else null

    fun setSwipeGestureListener(listener: SwipeGestureListener?) {
        swipeGestureListener = listener
    }

    fun setDirectionEnabled(direction: SwipeDirection, enabled: Boolean) {
        if (enabled) enabledDirections.add(direction) else enabledDirections.remove(direction)
    }

    /**
     * Moves the row back over the views behind it.
     */
    fun animateToOriginalPosition() {
        row?.animate()?.translationX(0f)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchDown(ev)
            MotionEvent.ACTION_MOVE -> if (!dragging && startsDrag(ev)) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchDown(event)
            MotionEvent.ACTION_MOVE -> if (!dragging && startsDrag(event)) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                // Ends the press that began on ACTION_DOWN, so no click or long click follows.
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                settle()
                return true
            }
        }
        if (dragging) {
            row?.translationX = clamp(startTranslation + event.x - downX)
            return true
        }
        super.onTouchEvent(event)
        return true
    }

    private fun touchDown(event: MotionEvent) {
        downX = event.x
        downY = event.y
        startTranslation = row?.translationX ?: 0f
        dragging = false
    }

    private fun startsDrag(event: MotionEvent): Boolean {
        val dx = event.x - downX
        return abs(dx) > touchSlop && abs(dx) > abs(event.y - downY)
                && clamp(startTranslation + dx) != startTranslation
    }

    /**
     * Keeps the row within the widths that the enabled directions can reveal.
     */
    private fun clamp(translation: Float): Float =
        translation.coerceIn(-reach(SwipeDirection.Left).toFloat(), reach(SwipeDirection.Right).toFloat())

    /**
     * How far a swipe in [direction] opens the row: the width of the view behind it on the side
     * that the swipe uncovers, or 0 when the direction is disabled or has no such view.
     */
    private fun reach(direction: SwipeDirection): Int {
        if (direction !in enabledDirections) return 0
        val side = if (direction == SwipeDirection.Left) Gravity.RIGHT else Gravity.LEFT
        for (i in 0 until childCount - 1) {
            val child = getChildAt(i)
            val gravity = (child.layoutParams as LayoutParams).gravity
            if (gravity != LayoutParams.UNSPECIFIED_GRAVITY
                && Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK == side) {
                return child.width
            }
        }
        return 0
    }

    private fun settle() {
        val view = row ?: return
        val direction = if (view.translationX < 0) SwipeDirection.Left else SwipeDirection.Right
        val width = reach(direction)
        if (width == 0 || abs(view.translationX) < width / 2f) {
            animateToOriginalPosition()
            return
        }
        view.animate().translationX(if (direction == SwipeDirection.Left) -width.toFloat() else width.toFloat())
        val moveBack = if (direction == SwipeDirection.Left) swipeGestureListener?.onSwipedLeft(this)
        else swipeGestureListener?.onSwipedRight(this)
        if (moveBack == true) animateToOriginalPosition()
    }
}

package me.dorvilix.swipeactionview

/**
 * Told when a [SwipeActionView]'s row has been swiped open.
 */
interface SwipeGestureListener {
    /**
     * The row was swiped open to the left; return true to move it back, false to leave it open.
     */
    fun onSwipedLeft(swipeActionView: SwipeActionView): Boolean

    /**
     * The row was swiped open to the right; return true to move it back, false to leave it open.
     */
    fun onSwipedRight(swipeActionView: SwipeActionView): Boolean
}

package me.dorvilix.swipeactionview

/**
 * Specifies the direction of a swipe gesture.
 */
enum class SwipeDirection {
    /**
     * Left direction.
     */
    Left,

    /**
     * Right direction.
     */
    Right;

    /**
     * Plain Int codes for the two directions; the values differ and neither is zero.
     */
    companion object {
        const val LEFT = 1
        const val RIGHT = 2
    }
}

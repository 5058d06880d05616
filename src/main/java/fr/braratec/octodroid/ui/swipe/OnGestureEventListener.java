package fr.braratec.octodroid.ui.swipe;

/**
 * Receives the swipes found by SwipeGestureDetector.
 */
interface OnGestureEventListener
{
    /**
     * @param direction 1 for right to left, 0 for left to right.
     */
    void onSwipeEvent(int direction);
}

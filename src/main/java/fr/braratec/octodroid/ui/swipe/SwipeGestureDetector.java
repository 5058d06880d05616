/*
 * Turns flings on a view into horizontal swipe callbacks, using distance, drift and speed limits
 * read from integer resources when it is built. A fling must stay within the allowed vertical
 * drift and within the view height. It must then travel past the minimum distance with enough
 * horizontal speed, and the listener gets 1 for right to left or 0 for left to right. After
 * lock(true), flings are consumed with no callback until lock(false).
 */
package fr.braratec.octodroid.ui.swipe;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fr.braratec.octodroid.R;

class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
{
    private static final String TAG = "SwipeGestureDetector";
    private int mSwipeMinDistance;
    private int mSwipeMaxOffPath;
    private int mSwipeThresholdVelocity;

    private OnGestureEventListener mGestureListener;
    /**
     * When true, onFling returns true at once and reports nothing to the listener.
     */
    private boolean mIsLocked;
    private View mView;

    SwipeGestureDetector(final Context context, final View view, final OnGestureEventListener gestureListener)
    {
        final Resources resources = context.getResources();
        mSwipeMinDistance = resources.getInteger(R.integer.config_swipe_min_distance);
        mSwipeMaxOffPath = resources.getInteger(R.integer.config_swipe_max_off_path);
        mSwipeThresholdVelocity = resources.getInteger(R.integer.config_swipe_threshold_velocity);
        mGestureListener = gestureListener;
        mIsLocked = false;
        mView = view;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Claiming every down event lets the detector go on to see the rest of the gesture, so a
        // fling can be reported.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
    {
        if(!mIsLocked)
        {
            try
            {
                // Vertical drift is checked before any horizontal test; with a limit of 100, a
                // fling from y 300 to y 450 drifts 150 and is rejected whatever its horizontal
                // travel.
                if (Math.abs(event1.getY() - event2.getY()) > mSwipeMaxOffPath)
                {
                    Log.v(TAG, "swipe out of max path");
                    return false;
                }
                if(mView != null && Math.abs(event1.getY() - event2.getY()) > mView.getHeight())
                {
                    Log.v(TAG, "swipe out of view");
                    return false;
                }

                // right to left swipe .
                if(event1.getX() - event2.getX() > mSwipeMinDistance && Math.abs(velocityX) > mSwipeThresholdVelocity)
                {
                    Log.v(TAG, "swipe from right to left");
                    // With a minimum distance of 120, a fling from x 400 to x 200 travels 200 and,
                    // if fast enough, reaches here and reports 1.
                    mGestureListener.onSwipeEvent(1);
                }
                else if (event2.getX() - event1.getX() > mSwipeMinDistance && Math.abs(velocityX) > mSwipeThresholdVelocity) // left to right swipe .
                {
                    Log.v(TAG, "swipe from left to right");
                    mGestureListener.onSwipeEvent(0);
                }
                else
                {
                    return false;
                }
            } catch (Exception e)
            {
                // A failure in the checks or in the listener is only logged, and the result then
                // comes from the base listener's onFling.
                Log.w(TAG, "onFling.exception : ", e);
            }
            return super.onFling(event1, event2, velocityX, velocityY);
        }
        return true;
    }

    void lock(final boolean enable)
    {
        mIsLocked = enable;
    }

}

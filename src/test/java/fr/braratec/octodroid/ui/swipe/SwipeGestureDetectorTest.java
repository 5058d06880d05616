/*
 * Feeds synthetic flings through a platform GestureDetector into a SwipeGestureDetector and checks
 * the directions its listener reports, in order. Each fling is a down, five evenly spaced moves 10
 * ms apart and an up at 60 ms, so the detector sees a steady velocity. The test mixes valid,
 * short, off-path and locked flings and expects only the valid unlocked ones to be recorded.
 */
package fr.braratec.octodroid.ui.swipe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwipeGestureDetectorTest
{
    /**
     * Directions in the order the listener received them; JUnit builds a new test instance per
     * test, so the list starts empty.
     */
    private final List<Integer> mSwipes = new ArrayList<>();

    /** Plays a real fling from x1 to x2 (y drifts by dy) through a GestureDetector. */
    private void fling(GestureDetector detector, float x1, float x2, float dy)
    {
        final long t = SystemClock.uptimeMillis();
        detector.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 300, 0));
        for (int i = 1; i <= 5; i++)
        {
            // Positions step linearly: from 800 to 100 the moves land on x 660, 520, 380, 240 and
            // 100, and with dy 400 on y 380, 460, 540, 620 and 700.
            detector.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, 300 + dy * i / 5, 0));
        }
        detector.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, 300 + dy, 0));
    }

    @Test
    public void horizontalFlingsGiveTheirDirectionUnlessLockedOrOffPath()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View view = new View(activity);
        view.layout(0, 0, 1000, 1000);

        final SwipeGestureDetector swipe = new SwipeGestureDetector(activity, view, new OnGestureEventListener()
        {
            @Override
            public void onSwipeEvent(int direction)
            {
                mSwipes.add(direction);
            }
        });
        final GestureDetector detector = new GestureDetector(activity, swipe);

        fling(detector, 800, 100, 0);   // right to left
        fling(detector, 100, 800, 0);   // left to right
        fling(detector, 100, 150, 0);   // too short
        fling(detector, 100, 800, 400); // too far off the horizontal path
        // While locked, the same fling that gave 1 at first adds nothing; after unlocking, the
        // next one gives the trailing 1.
        swipe.lock(true);
        fling(detector, 800, 100, 0);
        swipe.lock(false);
        fling(detector, 800, 100, 0);

        assertEquals(java.util.Arrays.asList(1, 0, 1), mSwipes);
    }
}

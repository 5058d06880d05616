/*
 * Runs one rotation of the helper's icon and then reposts itself, so after the first post it keeps
 * repeating until it is removed from the helper's handler.
 */
package unnamed;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Gives the drawer's bottom icon a turn every few seconds while the drawer is open.
 */
public class AnimationRunnable implements Runnable
{
    private static final long TURN_DURATION_MS = 1000L;
    private static final long PERIOD_MS        = 4000L;

    private final HomeMenuHelper homeMenuHelper;

    public AnimationRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        ImageView icon = HomeMenuHelper.getAnimatedIcon(homeMenuHelper);

        // Pivots at half the width and half the height of the icon itself, so it spins in place.
        RotateAnimation turn = new RotateAnimation(0f, 360f,
                                                   Animation.RELATIVE_TO_SELF, 0.5f,
                                                   Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(TURN_DURATION_MS);
        icon.startAnimation(turn);

        // The delay is counted from the start of each turn: a 1 s turn every 4 s leaves 3 s still.
        HomeMenuHelper.getHandler(homeMenuHelper).postDelayed(this, PERIOD_MS);
    }
}

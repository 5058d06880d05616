package fr.braratec.octodroid.ui.view.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Title bar icon with an activated state (app icon, menu icon, screen lock). Activation swaps
 * the drawable state (an activated selector shows the other picture) and gives a short pulse.
 */
public class MenuIcon extends ImageView
{
    private static final long PULSE_DURATION_MS = 150L;

    public MenuIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void activate()
    {
        setActivated(true);
        pulse();
    }

    public void deactivate()
    {
        setActivated(false);
        pulse();
    }

    private void pulse()
    {
        animate().cancel();
        setScaleX(0.8f);
        setScaleY(0.8f);
        animate().scaleX(1f).scaleY(1f).setDuration(PULSE_DURATION_MS).start();
    }
}

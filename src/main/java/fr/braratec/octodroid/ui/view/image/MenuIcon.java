/*
 * Toggles the view's activated state so that a state-list drawable with an activated item can show
 * a second picture; activate and deactivate only set that flag.
 */
package fr.braratec.octodroid.ui.view.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Title bar icon with an activated state (app icon, menu icon, screen lock). Activation swaps
 * the drawable state (an activated selector shows the other picture).
 */
public class MenuIcon extends ImageView
{
    public MenuIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void activate()
    {
        setActivated(true);
    }

    public void deactivate()
    {
        setActivated(false);
    }
}

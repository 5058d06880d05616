/*
 * Mutable row model read by the menu adapter on each bind; a new item starts enabled and not
 * selected.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * One row of the home drawer: icon, tint colour and label resources, and its state.
 */
public class MenuItem
{
    public int     iconRes;
    public int     colorRes;
    public int     labelRes;
    public boolean enabled = true;
    public boolean selected;

    public MenuItem(HomeMenuHelper aHomeMenuHelper, int aIconRes, int aColorRes, int aLabelRes)
    {
        iconRes = aIconRes;
        colorRes = aColorRes;
        labelRes = aLabelRes;
    }
}

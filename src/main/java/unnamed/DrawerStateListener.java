/*
 * Registered on the drawer layout, it reacts only to the open and closed events of the view whose
 * id is the navigation drawer; sliding and state changes do nothing.
 */
package unnamed;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Follows the left drawer: on opening a new background is faded in and the icon animation runs;
 * on closing the animation stops. The menu flag of the actions follows the drawer. The right
 * drawer of the same layout is left to its own helper.
 */
public class DrawerStateListener implements DrawerLayout.DrawerListener
{
    private final HomeMenuHelper homeMenuHelper;
    private final MainActivity   activity;

    public DrawerStateListener(HomeMenuHelper aHomeMenuHelper, MainActivity aActivity, DrawerLayout aDrawerLayout)
    {
        homeMenuHelper = aHomeMenuHelper;
        activity = aActivity;
    }

    private boolean isMenu(View drawerView)
    {
        // Both drawers report to this listener, so the view id tells which one moved.
        return drawerView.getId() == R.id.navigation_drawer;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        if(isMenu(drawerView))
        {
            // Each opening picks a new background and restarts the icon loop.
            HomeMenuHelper.shuffleBackground(homeMenuHelper);
            HomeMenuHelper.startAnimation(homeMenuHelper);
            // Set and cleared only here in the shown code, so the flag mirrors the left drawer's
            // open state.
            activity.getActions().mMenuShowing = true;
        }
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        if(isMenu(drawerView))
        {
            HomeMenuHelper.stopAnimation(homeMenuHelper);
            activity.getActions().mMenuShowing = false;
        }
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
    }
}

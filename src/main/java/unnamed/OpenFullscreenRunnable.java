/*
 * Run from the drawer's bottom panel; hands the click to the actions object of the helper's
 * activity.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer bottom panel: full-screen mode of the dashboard.
 */
public class OpenFullscreenRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenFullscreenRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onFullScreenModeClicked();
    }
}

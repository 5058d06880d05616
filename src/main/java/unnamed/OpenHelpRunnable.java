/*
 * Run from the drawer's help row; opens the web site through the actions, passing false for its
 * flag.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer help row: the app's web site.
 */
public class OpenHelpRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenHelpRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onPrintoidWebSiteClicked(false);
    }
}

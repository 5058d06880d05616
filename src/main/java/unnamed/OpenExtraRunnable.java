/*
 * Toggles the more-tools screen from the drawer: the showing flag kept on the activity's actions
 * picks stop or start.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer extra row: the more-tools screen, or back to the dashboard.
 */
public class OpenExtraRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenExtraRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        // Read at run time, so a second tap undoes the first.
        if(homeMenuHelper.getActivity().getActions().mMoreToolsShowing)
        {
            homeMenuHelper.getActivity().getActions().stopMoreTools();
        }
        else
        {
            homeMenuHelper.getActivity().getActions().startMoreTools();
        }
    }
}

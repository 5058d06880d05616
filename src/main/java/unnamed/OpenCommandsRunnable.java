/*
 * Run from the drawer's commands row; the actions of the helper's activity switch to the commands
 * screen, with no server check here.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer commands row (usable while the server is down): the commands screen.
 */
public class OpenCommandsRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenCommandsRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onSwitchCommandsClicked();
    }
}

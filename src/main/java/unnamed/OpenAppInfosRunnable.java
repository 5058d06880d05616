/*
 * Run from the drawer header tile; reaches the activity through the helper and asks its actions to
 * show the app infos.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer header tile (about): name and version of the app.
 */
public class OpenAppInfosRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenAppInfosRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onAppInfosClicked();
    }
}

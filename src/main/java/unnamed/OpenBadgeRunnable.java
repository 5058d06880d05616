/*
 * Run from the edition badge; shares the app-info action with the about row and the header tile.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer edition badge: name and version of the app.
 */
public class OpenBadgeRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenBadgeRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onAppInfosClicked();
    }
}

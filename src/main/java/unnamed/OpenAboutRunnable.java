/*
 * Run by the drawer's about row; it calls the same app-info action as the header tile and the
 * badge.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer about row: name and version of the app.
 */
public class OpenAboutRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenAboutRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onAppInfosClicked();
    }
}

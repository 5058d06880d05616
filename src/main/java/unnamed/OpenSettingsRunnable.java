/*
 * Run from the drawer's settings tile; delegates to the actions of the helper's activity.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer settings tile: the app's settings.
 */
public class OpenSettingsRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenSettingsRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onAppSettingsClicked();
    }
}

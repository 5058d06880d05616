/*
 * Posted for the drawer's full-screen row, it calls onFullScreenModeClicked on the actions of the
 * helper's activity, which is looked up on each run rather than kept.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer full-screen row: full-screen mode of the dashboard or of the screen showing.
 */
public class ToggleFullScreenRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public ToggleFullScreenRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onFullScreenModeClicked();
    }
}

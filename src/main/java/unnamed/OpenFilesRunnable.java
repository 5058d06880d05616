/*
 * Run from the drawer's files row; the files switch of the actions decides whether to enter or
 * leave full-screen files.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer files row: the files in full screen, or back to the dashboard.
 */
public class OpenFilesRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenFilesRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onSwitchFilesClicked();
    }
}

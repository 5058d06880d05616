package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer header tile (about): name and version of the app.
 */
public class OpenHeaderMenuRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenHeaderMenuRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onAppInfosClicked();
    }
}

package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer row 6 (usable while the server is down, as the commands are): the commands screen.
 */
public class OpenCameraRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenCameraRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onSwitchCommandsClicked();
    }
}

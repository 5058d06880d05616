/*
 * Run from the drawer's streaming row; delegates the switch to the actions of the helper's
 * activity.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;

/**
 * Drawer streaming row: the webcam streaming screen.
 */
public class OpenStreamingRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenStreamingRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        homeMenuHelper.getActivity().getActions().onSwitchStreamingClicked();
    }
}

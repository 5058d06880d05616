/*
 * Starts the download of the full edition from the helper's activity, passing the app's default
 * tracker along.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;
import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;

/**
 * Drawer upgrade icon: the store page of the full edition.
 */
public class OpenUpgradeRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenUpgradeRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        MainActivity activity = homeMenuHelper.getActivity();
        // The cast requires the running application to be a Printoid.
        MainActivity.downloadProVersion(activity, ((Printoid)activity.getApplication()).getDefaultTracker());
    }
}

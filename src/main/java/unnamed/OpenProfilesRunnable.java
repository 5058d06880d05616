/*
 * Chooses the profile screen by the number of configured profiles, counted each time it runs.
 */
package unnamed;

import fr.braratec.octodroid.home.HomeMenuHelper;
import fr.braratec.octodroid.config.PrinterProfile;

/**
 * Drawer profiles tile: the profile selector when several printers are configured, else the editor.
 */
public class OpenProfilesRunnable implements Runnable
{
    private final HomeMenuHelper homeMenuHelper;

    public OpenProfilesRunnable(HomeMenuHelper aHomeMenuHelper)
    {
        homeMenuHelper = aHomeMenuHelper;
    }

    @Override
    public void run()
    {
        // Only two or more profiles open the selector; one or none goes to the editor.
        if(PrinterProfile.getNumberOfConfiguredProfiles() > 1)
        {
            homeMenuHelper.getActivity().getActions().onPrinterProfileSelectorClicked();
        }
        else
        {
            homeMenuHelper.getActivity().getActions().onPrinterProfilesClicked();
        }
    }
}

/*
 * Routes the back key and app icon taps of the home screen by reading the showing flags kept on
 * the activity's HomeActionHelper and calling the matching close step on it or on a fragment from
 * the activity's fragment helper. The back key closes one layer per press in a fixed order; the
 * icon closes everything down to the dashboard.
 */
package fr.braratec.octodroid.home;

import android.support.annotation.NonNull;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.ui.view.image.MenuIcon;

/**
 * Back key and app icon of the home screen.
 */
public class HomeBackManager extends AbstractHomeHelper
{
    public HomeBackManager(@NonNull MainActivity activity)
    {
        super(activity);
    }

    /**
     * Closes the topmost thing showing: a drawer, the port chooser, the profile editor (which
     * offers to save), the app settings (stored and applied), a screen over the dashboard, the
     * full-screen mode. With nothing left to close the app is left. The screen locker takes the
     * back key as well.
     */
    public void onBackPressed()
    {
        MainActivity activity = getActivity();
        HomeActionHelper actions = activity.getActions();

        if (activity.mScreenLocked) {
            return;
        }

        // The chain is ordered: only the first showing layer is closed per press, so with the menu
        // and the TTY chooser both showing, the first press closes only the menu and the second
        // the chooser.
        if (actions.mMenuShowing) {
            actions.stopMenu();
        } else if (actions.mRightPanelShowing) {
            actions.stopRightPanel();
        } else if (actions.mTTYChooserShowing) {
            actions.stopTTYChooser();
        } else if (actions.mPrinterProfilesShowing) {
            activity.getFragments().getPrinterProfiles().requestQuit();
        } else if (actions.mAppSettingsShowing) {
            activity.getFragments().getAppSettings().leave();
        } else if (actions.isAnyScreenShowing()) {
            actions.hideAll();
        } else if (activity.getFragments().getSwitcher().isFullScreen()) {
            actions.onFullScreenModeClicked();
        } else {
            activity.finish();
        }
    }

    /**
     * Back to the dashboard: every screen over it and the full-screen mode are closed. The profile
     * editor asks to save first; the app settings are left as the back key leaves them.
     */
    public void onAppIconClicked(@NonNull MenuIcon appIcon)
    {
        MainActivity activity = getActivity();
        HomeActionHelper actions = activity.getActions();

        // No return here, so the checks below still run and the same tap also hides the other
        // screens.
        if (actions.mTTYChooserShowing) {
            actions.stopTTYChooser();
        }
        if (actions.mPrinterProfilesShowing) {
            activity.getFragments().getPrinterProfiles().requestQuit();
            // Returns at once, so the screens below and the full-screen mode stay as they are on
            // this tap.
            return;
        }
        if (actions.mAppSettingsShowing) {
            activity.getFragments().getAppSettings().leave();
            return;
        }
        actions.hideAll();
        // hideAll runs first and full screen is left after it, so a single tap ends on the plain
        // grid.
        if (activity.getFragments().getSwitcher().isFullScreen()) {
            actions.onFullScreenModeClicked();
        }
    }
}

/*
 * Each overlay screen is a Screen constant tied to one public flag through isShowing and
 * setShowing, and to one fragment of the activity's HomeFragmentHelper through fragmentOf. show
 * clears every flag, leaves the switcher's full screen, replaces the fl_overlay fragment and sets
 * its own flag. hide removes the fragment and hides the container only while that flag is set.
 * Click handlers check the licence and the activity's mAllow flags, then go through these. The
 * helper also writes activity state: mHasFragmentFullScreen, mConnectingOctoPrint and
 * mScreenLocked, the last one stored in the settings too.
 */
package fr.braratec.octodroid.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.octodroid.ui.view.image.MenuIcon;
import fr.braratec.printoid.wear.ui.ThemeManager;

import unnamed.MenuItem;

/**
 * Screen switcher of the home screen. It opens and closes the screens shown over the dashboard
 * (one at a time, in the overlay container), the port chooser, the drawers, the full-screen mode
 * and the screen locker, and keeps one public flag per screen that the activity, the menu and the
 * remote control read. After each change the app icon is brought in line with the flags.
 */
public class HomeActionHelper extends AbstractHomeHelper
{
    /** Settings preference that keeps the screen locker across restarts. */
    static final String SCREEN_LOCKED_KEY = "screen-locked";

    /**
     * Through this class, show leaves at most one of the flags backed by a Screen constant set at
     * a time.
     */
    public boolean mMenuShowing;
    public boolean mRightPanelShowing;
    public boolean mStreamingShowing;
    public boolean mWebBrowserShowing;
    public boolean mCommandShowing;
    public boolean mSlicerShowing;
    public boolean mSlicerEditProfileShowing;
    public boolean mTTYChooserShowing;
    public boolean mMoreToolsShowing;
    public boolean mAppSettingsShowing;
    public boolean mPrinterProfileSelectorShowing;
    public boolean mPrinterProfilesShowing;
    public boolean mFullScreenHelperShowing;
    public boolean mRealTimeVisualizerShowing;
    public boolean mTimelapseShowing;

    // Screens the drawer knows by these names but which this edition does not have as screens of
    // their own: they stay false, except the app infos and help pages below.
    public boolean mBadgeShowing;
    public boolean mPrinterShowing;
    public boolean mAboutShowing;
    public boolean mHelpShowing;
    public boolean mOtherToolShowing;

    /** The screens shown in the overlay container. */
    private enum Screen
    {
        /**
         * A new constant needs its own case in isShowing, setShowing and fragmentOf. Without one
         * it falls into their default branch and shares the timelapse flag and fragment.
         */
        STREAMING, WEB_BROWSER, COMMANDS, MORE_TOOLS, PROFILE_SELECTOR, PROFILES, VISUALIZER, SLICER,
        SLICER_EDIT_PROFILE, TIMELAPSE, APP_SETTINGS
    }

    /**
     * May be null; passed to every tracked event and to the download offer.
     */
    private final Tracker mTracker;

    public HomeActionHelper(@NonNull MainActivity activity, @Nullable Tracker tracker)
    {
        super(activity);
        mTracker = tracker;
    }

    // =============================================================================================
    // Overlay screens
    // =============================================================================================

    private boolean isShowing(@NonNull Screen screen)
    {
        // TIMELAPSE is served by the default branch here and in the two switches below.
        switch (screen) {
            case STREAMING:        return mStreamingShowing;
            case WEB_BROWSER:      return mWebBrowserShowing;
            case COMMANDS:         return mCommandShowing;
            case MORE_TOOLS:       return mMoreToolsShowing;
            case PROFILE_SELECTOR: return mPrinterProfileSelectorShowing;
            case PROFILES:         return mPrinterProfilesShowing;
            case VISUALIZER:       return mRealTimeVisualizerShowing;
            case SLICER:           return mSlicerShowing;
            case SLICER_EDIT_PROFILE: return mSlicerEditProfileShowing;
            case APP_SETTINGS:     return mAppSettingsShowing;
            default:               return mTimelapseShowing;
        }
    }

    private void setShowing(@NonNull Screen screen, boolean showing)
    {
        switch (screen) {
            case STREAMING:        mStreamingShowing = showing; break;
            // Closing the web browser also clears mHelpShowing. Opening it leaves mHelpShowing as
            // it was, since x &= true does not change x.
            case WEB_BROWSER:      mWebBrowserShowing = showing; mHelpShowing &= showing; break;
            case COMMANDS:         mCommandShowing = showing; break;
            case MORE_TOOLS:       mMoreToolsShowing = showing; break;
            case PROFILE_SELECTOR: mPrinterProfileSelectorShowing = showing; break;
            case PROFILES:         mPrinterProfilesShowing = showing; break;
            case VISUALIZER:       mRealTimeVisualizerShowing = showing; break;
            case SLICER:           mSlicerShowing = showing; break;
            case SLICER_EDIT_PROFILE: mSlicerEditProfileShowing = showing; break;
            case APP_SETTINGS:     mAppSettingsShowing = showing; break;
            default:               mTimelapseShowing = showing; break;
        }
    }

    private Fragment fragmentOf(@NonNull Screen screen)
    {
        HomeFragmentHelper fragments = getActivity().getFragments();
        switch (screen) {
            case STREAMING:        return fragments.getStreaming();
            case WEB_BROWSER:      return fragments.getWebBrowser();
            case COMMANDS:         return fragments.getCommands();
            case MORE_TOOLS:       return fragments.getMoreTools();
            case PROFILE_SELECTOR: return fragments.getPrinterProfileSelector();
            case PROFILES:         return fragments.getPrinterProfiles();
            case VISUALIZER:       return fragments.getRealTimeVisualizer();
            case SLICER:           return fragments.getSlicer();
            case SLICER_EDIT_PROFILE: return fragments.getSlicerEditProfile();
            case APP_SETTINGS:     return fragments.getAppSettings();
            default:               return fragments.getTimelapse();
        }
    }

    /**
     * Shows a screen over the dashboard in place of the one showing, if any.
     */
    private void show(@NonNull Screen screen)
    {
        // Tracked under the constant's name in lower case, WEB_BROWSER as "web_browser".
        Printoid.trackEvent(mTracker, "ui", "screen", screen.name().toLowerCase());

        // Clearing the flags is enough here, without hiding the other screens: the replace below
        // swaps whatever fragment the container held.
        for (Screen other : Screen.values()) {
            setShowing(other, false);
        }

        // A dashboard fragment in full screen or the selector goes back to its place first.
        if (getActivity().getFragments().getSwitcher().isFullScreen()) {
            getActivity().getFragments().getSwitcher().closeFullScreen();
            mFullScreenHelperShowing = false;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentOf(screen);
        // commitNow runs the transaction before returning, so the fragment is already added when
        // callers such as onOctoprintWebInterfaceClicked use it. AllowingStateLoss lets it run
        // after the activity has saved its state.
        fm.beginTransaction().replace(R.id.fl_overlay, fragment, fragment.getClass().getName()).commitNowAllowingStateLoss();

        View overlay = getActivity().findViewById(R.id.fl_overlay);
        // appearView runs only when the container was hidden, so swapping one screen for another
        // does not call it again.
        if (overlay.getVisibility() != View.VISIBLE) {
            getActivity().appearView(overlay);
        }

        setShowing(screen, true);
        refreshAppIcon();
    }

    private void hide(@NonNull Screen screen)
    {
        // Screens not showing return here, which lets hideAll call this for every constant without
        // touching the container or the icon.
        if (!isShowing(screen)) {
            return;
        }
        setShowing(screen, false);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentOf(screen);
        if (fragment.isAdded()) {
            fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        // The container is hidden as a whole since it holds at most one screen.
        getActivity().findViewById(R.id.fl_overlay).setVisibility(View.GONE);

        refreshAppIcon();
    }

    private void toggle(@NonNull Screen screen)
    {
        if (isShowing(screen)) {
            hide(screen);
        } else {
            show(screen);
        }
    }

    /**
     * @return true when a screen shows over the dashboard (the port chooser aside)
     */
    boolean isAnyScreenShowing()
    {
        // The port chooser, the drawers and the full-screen selector have no Screen constant and
        // do not count.
        for (Screen screen : Screen.values()) {
            if (isShowing(screen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes every screen shown over the dashboard, the port chooser excepted.
     */
    void hideAll()
    {
        for (Screen screen : Screen.values()) {
            hide(screen);
        }
    }

    /**
     * Brings the app icon in line with the flags. switchAppIconState turns an active icon off on
     * any call, so a second call turns it on again while a screen still shows.
     */
    void refreshAppIcon()
    {
        MenuIcon appIcon = (MenuIcon) getActivity().findViewById(R.id.iv_app_icon);
        getActivity().switchAppIconState();
        if (!appIcon.isActivated()) {
            getActivity().switchAppIconState();
        }
    }

    /**
     * A screen behind the licence and a flavour switch: without them the user is offered the
     * edition that has it.
     */
    private boolean checkFeature(boolean allowedByFlavor)
    {
        // Both the licence and the flavour switch must allow the screen. Failing either opens the
        // offer dialog and returns false, so the caller does nothing more.
        if (Printoid.isLicenseValid() && allowedByFlavor) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                ThemeManager.getAlertDialogTheme(getActivity(), AppConfig.getThemeIndex()));
        builder.setTitle(R.string.home_feature_locked_title);
        builder.setMessage(R.string.home_feature_locked_msg);
        builder.setPositiveButton(R.string.home_feature_locked_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                MainActivity.downloadProVersion(getActivity(), mTracker);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
        return false;
    }

    public void onSwitchStreamingClicked()
    {
        // Thanks to the short-circuit, a showing screen is closed without the feature check; only
        // opening needs it.
        if (mStreamingShowing || checkFeature(getActivity().mAllowStreaming)) {
            toggle(Screen.STREAMING);
        }
    }

    public void onSwitchCommandsClicked()
    {
        if (mCommandShowing || checkFeature(getActivity().mAllowCommand)) {
            toggle(Screen.COMMANDS);
        }
    }

    public void onOctoprintWebInterfaceClicked()
    {
        if (mWebBrowserShowing || checkFeature(getActivity().mAllowOctoprintWebInterface)) {
            if (mWebBrowserShowing) {
                hide(Screen.WEB_BROWSER);
            } else {
                // show runs first so the browser fragment sits in the container; the fragment
                // loads the address once its view exists.
                show(Screen.WEB_BROWSER);
                getActivity().getFragments().getWebBrowser().startOctoPrintWebInterface();
            }
        }
    }

    /**
     * @param toggle true closes the web site when it already shows (remote control key), false
     *               always opens it (help row)
     */
    public void onPrintoidWebSiteClicked(boolean toggle)
    {
        if (toggle && mWebBrowserShowing) {
            hide(Screen.WEB_BROWSER);
        } else {
            // Opening goes through show, which resets mHelpShowing, so the flag is set afterwards:
            // true from the help row, false from the remote key.
            startPrintoidWebSite();
            mHelpShowing = !toggle;
        }
    }

    public void startPrintoidWebSite()
    {
        show(Screen.WEB_BROWSER);
        getActivity().getFragments().getWebBrowser().startPrintoidWebSite();
    }

    /**
     * The site's news, after the user accepted the web site introduction.
     */
    public void startPrintoidWebSiteNews()
    {
        startPrintoidWebSite();
    }

    public void onSwitchRealTimeVisualizerClicked()
    {
        // Without mAllowVisualizer the click is ignored, with no dialog, whether the visualizer
        // shows or not.
        if (getActivity().mAllowVisualizer) {
            toggle(Screen.VISUALIZER);
        }
    }

    public void onTimelapseClicked()
    {
        // No licence or flavour check guards the timelapse screen.
        toggle(Screen.TIMELAPSE);
    }

    public void startSlicer()
    {
        // Always opens, even when already showing; this never closes the slicer.
        show(Screen.SLICER);
    }

    public void startSlicerEditProfile()
    {
        show(Screen.SLICER_EDIT_PROFILE);
    }

    public void startMoreTools()
    {
        // Besides stopMoreTools, hideAll or opening another screen also closes it.
        show(Screen.MORE_TOOLS);
    }

    public void stopMoreTools()
    {
        hide(Screen.MORE_TOOLS);
    }

    public void onPrinterProfileSelectorClicked()
    {
        // A second click closes the selector.
        toggle(Screen.PROFILE_SELECTOR);
    }

    public void stopPrinterProfileSelector()
    {
        hide(Screen.PROFILE_SELECTOR);
    }

    /**
     * Opens the profile editor; when it already shows, asks it to quit (it offers to save).
     */
    public void onPrinterProfilesClicked()
    {
        if (mPrinterProfilesShowing) {
            // The click does not hide the editor itself; only requestQuit is called.
            getActivity().getFragments().getPrinterProfiles().requestQuit();
        } else {
            startPrinterProfiles();
        }
    }

    public void startPrinterProfiles()
    {
        show(Screen.PROFILES);
        // The re-added editor's saved view state shows the form it had: fill it from the profile.
        getActivity().getFragments().getPrinterProfiles().reload(getActivity());
    }

    public void stopPrinterProfiles()
    {
        hide(Screen.PROFILES);
    }

    /**
     * Opens the app settings; when they already show, leaves them (they are stored and applied).
     */
    public void onAppSettingsClicked()
    {
        if (mAppSettingsShowing) {
            // Likewise the settings are left through leave, and the click does not hide them
            // itself.
            getActivity().getFragments().getAppSettings().leave();
        } else {
            show(Screen.APP_SETTINGS);
        }
    }

    public void stopAppSettings()
    {
        hide(Screen.APP_SETTINGS);
    }

    /**
     * Name and version of the app in a dialog.
     */
    public void onAppInfosClicked()
    {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives no version, which the dialog shows as "-".
            version = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                ThemeManager.getAlertDialogTheme(getActivity(), AppConfig.getThemeIndex()));
        builder.setTitle(R.string.about);
        builder.setMessage(getActivity().getString(R.string.home_app_infos_msg, getActivity().getString(R.string.app_name),
                                                   version != null ? version : "-"));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mAboutShowing = false;
            }
        });
        builder.create().show();
        // Set after show; the dismiss listener clears it however the dialog goes away.
        mAboutShowing = true;
    }

    // =============================================================================================
    // Full screen
    // =============================================================================================

    /**
     * Leaves the full-screen mode when a dashboard fragment or the selector fills the screen;
     * toggles the full-screen mode of the streaming or the visualizer when one of them shows;
     * otherwise opens the selector of the dashboard fragment to show in full screen.
     */
    public void onFullScreenModeClicked()
    {
        HomeFragmentHelper fragments = getActivity().getFragments();

        // Checked first: while the switcher fills the screen, the click always leaves that mode,
        // whatever overlay flags are set.
        if (fragments.getSwitcher().isFullScreen()) {
            fragments.getSwitcher().closeFullScreen();
            mFullScreenHelperShowing = false;
            // Cleared together with the switcher's mode so the activity's flag agrees with it.
            getActivity().mHasFragmentFullScreen = false;
        } else if (mStreamingShowing) {
            fragments.getStreaming().setFullScreen(!fragments.getStreaming().isFullScreen());
            // The activity's flag follows the fragment's new state: on after the first click, off
            // after the second.
            getActivity().mHasFragmentFullScreen = fragments.getStreaming().isFullScreen();
        } else if (mRealTimeVisualizerShowing) {
            fragments.getRealTimeVisualizer().setFullScreen(!fragments.getRealTimeVisualizer().isFullScreen());
            getActivity().mHasFragmentFullScreen = fragments.getRealTimeVisualizer().isFullScreen();
        } else {
            // Overlay screens close first so none stays over the selector.
            hideAll();
            fragments.getSwitcher().openFullScreenSelector(fragments.getFullScreenHelper());
            // Set after hideAll, which does not touch this flag.
            mFullScreenHelperShowing = true;
        }

        refreshAppIcon();
    }

    public void onSwitchFilesClicked()
    {
        HomeFragmentHelper fragments = getActivity().getFragments();
        // Each click flips the files fragment's own full-screen state: the target is true when it
        // is not in full screen now.
        boolean fullScreen = !fragments.getFiles().isFullScreen();

        if (fullScreen) {
            // Going to full screen closes the overlay screens first; going back only switches the
            // files fragment.
            hideAll();
            // Another dashboard fragment in full screen goes back to its quarter first.
            if (fragments.getSwitcher().isFullScreen()) {
                fragments.getSwitcher().closeFullScreen();
            }
        }
        fragments.switchFilesFullScreen(fullScreen, false);
    }

    // =============================================================================================
    // Connection
    // =============================================================================================

    public void onConnectOctoPrintServerClicked()
    {
        // Both guards must hold: a usable current profile and no connection already started.
        // mConnectingOctoPrint is set here, so further clicks do nothing while it stays set.
        if (getActivity().checkCurrentProfile(false) && !getActivity().mConnectingOctoPrint) {
            getActivity().getConnector().connectOctoPrint(
                    PrinterProfile.getFormattedLanIp(),
                    PrinterProfile.getFormattedWanIp(),
                    PrinterProfile.getApiKey(),
                    PrinterProfile.getBasicAuthLogin(),
                    PrinterProfile.getBasicAuthPwd(),
                    PrinterProfile.isEnableBasicAuth(),
                    false);
            getActivity().mConnectingOctoPrint = true;
        }
    }

    /**
     * Disconnects a connected printer, connects it otherwise (after the state the screen shows).
     */
    public void onConnectPrinterClicked()
    {
        // The four listed states count as connected; any other, such as "Offline", connects with
        // the profile's baud rate.
        switch (getActivity().mPrinterState) {
            case "Operational":
            case "Sending file to SD":
            case "Printing":
            case "Paused":
                getActivity().getConnector().disconnectPrinter(getActivity());
                break;
            default:
                getActivity().getConnector().connectPrinter(getActivity(), PrinterProfile.getBaudrate());
                break;
        }
    }

    /**
     * Shows the port chooser. The connector calls back on a worker thread: the activity hops to
     * the UI thread before calling this.
     */
    public void startTTYChooser(@NonNull String[] ports)
    {
        // Takes the port list the connector found; the chooser shows it next to the printer
        // profiles of Memory.Printer.
        HomeFragmentHelper fragments = getActivity().getFragments();

        getActivity().findViewById(R.id.fl_tty_chooser).setVisibility(View.VISIBLE);
        fragments.getSwitcher().switchTtyChooser(fragments.getTTYChooser(), false);
        // Runs the switch's transaction at once, so the chooser is added before it receives its
        // fields on the next line.
        getActivity().getSupportFragmentManager().executePendingTransactions();
        fragments.getTTYChooser().setFields(ports, Memory.Printer.getProfiles());

        mTTYChooserShowing = true;
        refreshAppIcon();
    }

    public void stopTTYChooser()
    {
        Fragment chooser = getActivity().getFragments().getTTYChooser();
        // Removal runs only for an added chooser, so calling this when none shows just hides the
        // container and clears the flag.
        if (chooser.isAdded()) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(chooser).commitNowAllowingStateLoss();
        }
        getActivity().findViewById(R.id.fl_tty_chooser).setVisibility(View.GONE);

        mTTYChooserShowing = false;
        refreshAppIcon();
    }

    // =============================================================================================
    // Drawers
    // =============================================================================================

    /**
     * Rebuilds the drawer rows for a printer state (null: the current one). Before the drawer's
     * first layout there are no rows to rebuild.
     */
    public void adjustMenu(@Nullable String printerState)
    {
        HomeMenuHelper menu = getActivity().getMenu();
        if (menu == null || menu.menuAdapter == null) {
            return;
        }

        String state = printerState != null ? printerState : Memory.Connection.Current.getState();
        // An optional setting, false by default, colours the rows; the orientation and the two
        // plugin states also shape the rows built.
        boolean colorize = PreferencesManager.getDefault(getActivity()).getBoolean("easter-egg-colorize-menu", false);
        ArrayList<MenuItem> items = menu.buildMenuItems(getActivity().getResources().getConfiguration().orientation,
                                                        state, colorize,
                                                        Memory.PSUPlugin.psu, Memory.TPLinkPlugin.tpLink);
        menu.menuAdapter.setItems(items);
    }

    public void startMenu()
    {
        getActivity().getMenu().open();
        mMenuShowing = true;
    }

    public void stopMenu()
    {
        // In this class mMenuShowing and mRightPanelShowing change only in these four methods,
        // each time right after the drawer call.
        getActivity().getMenu().closeMenu();
        mMenuShowing = false;
    }

    public void startRightPanel()
    {
        getActivity().getRightPanel().open();
        mRightPanelShowing = true;
    }

    public void stopRightPanel()
    {
        getActivity().getRightPanel().close();
        mRightPanelShowing = false;
    }

    // =============================================================================================
    // Screen locker
    // =============================================================================================

    /**
     * Covers the dashboard with a view that takes every touch, locks the drawers, the menu and the
     * app icon, and keeps the lock in the settings so that it survives a restart. The lock icon
     * takes it off.
     */
    public void startScreenLocker()
    {
        setScreenLocked(true);
    }

    public void stopScreenLocker()
    {
        setScreenLocked(false);
    }

    private void setScreenLocked(boolean locked)
    {
        MainActivity activity = getActivity();
        activity.mScreenLocked = locked;
        // apply stores the flag without blocking the UI thread.
        PreferencesManager.getSettings(activity).edit().putBoolean(SCREEN_LOCKED_KEY, locked).apply();

        View locker = activity.findViewById(R.id.fl_screen_locker);
        if (!locked) {
            locker.setVisibility(View.GONE);
        } else if (locker.getVisibility() != View.VISIBLE) {
            activity.appearView(locker);
        }
        // The drawers, the menu icon and the app icon are disabled while locked and enabled again
        // by the same call with false.
        activity.getMenu().setEnabled(!locked);
        activity.getRightPanel().setEnabled(!locked);
        activity.mIvMenuIcon.setEnabled(!locked);
        activity.findViewById(R.id.iv_app_icon).setEnabled(!locked);
        if (locked) {
            activity.mIvQALockScreen.activate();
        } else {
            activity.mIvQALockScreen.deactivate();
        }
    }
}

/*
 * Builds or recovers one instance of each home fragment, places the four dashboard fragments in
 * the grid, and moves any one of them into or out of full screen through a FragmentSwitcher made
 * on first use. The class name of the full-screen fragment is the state it keeps: it is written to
 * the saved bundle and read back in onRestoreInstanceState to switch the same fragment again. Each
 * switch also updates mHasFragmentFullScreen on the activity and the helper flag and icon of
 * HomeActionHelper.
 */
package fr.braratec.octodroid.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.analytics.Tracker;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.fragment.FragmentAppSettings;
import fr.braratec.octodroid.fragment.FragmentCommands;
import fr.braratec.octodroid.fragment.FragmentControl;
import fr.braratec.octodroid.fragment.FragmentDevelopmentRightPanel;
import fr.braratec.octodroid.fragment.FragmentFiles;
import fr.braratec.octodroid.fragment.FragmentFullScreenHelper;
import fr.braratec.octodroid.fragment.FragmentMoreTools;
import fr.braratec.octodroid.fragment.FragmentPrint;
import fr.braratec.octodroid.fragment.FragmentPrinterProfileSelector;
import fr.braratec.octodroid.fragment.FragmentPrinterProfiles;
import fr.braratec.octodroid.fragment.FragmentRealTimeVisualizer;
import fr.braratec.octodroid.fragment.FragmentRightPanelRealTimeVisualizer;
import fr.braratec.octodroid.fragment.FragmentSlicer;
import fr.braratec.octodroid.fragment.FragmentSlicerEditProfile;
import fr.braratec.octodroid.fragment.FragmentStreaming;
import fr.braratec.octodroid.fragment.FragmentSwitcher;
import fr.braratec.octodroid.fragment.FragmentTTYChooser;
import fr.braratec.octodroid.fragment.FragmentTemperature;
import fr.braratec.octodroid.fragment.FragmentTimelapse;
import fr.braratec.octodroid.fragment.FragmentWebBrowser;

/**
 * Creates and holds every fragment of the home screen. The four dashboard quarters (control, print,
 * files, temperature) live in the grid; the other screens are shown on demand by HomeActionHelper.
 * Each fragment is tagged with its class name, so after a recreation the instances the fragment
 * manager restored are found again instead of being created twice.
 */
public class HomeFragmentHelper extends AbstractHomeHelper
{
    /**
     * Bundle key for mFullScreenFragment; only onSaveInstanceState and onRestoreInstanceState use
     * it.
     */
    private static final String FULL_SCREEN_KEY = "home-full-screen-fragment";

    /**
     * Passed to Printoid.trackEvent on every full-screen change; may be null.
     */
    private final Tracker mTracker;

    /**
     * Final, so each screen has exactly one instance for the life of this helper, and the getters
     * hand out these same objects.
     */
    private final FragmentPrint                        mPrint;
    private final FragmentControl                      mControl;
    private final FragmentFiles                        mFiles;
    private final FragmentTemperature                  mTemperature;
    private final FragmentStreaming                    mStreaming;
    private final FragmentCommands                     mCommands;
    private final FragmentSlicer                       mSlicer;
    private final FragmentSlicerEditProfile            mSlicerEditProfile;
    private final FragmentMoreTools                    mMoreTools;
    private final FragmentTimelapse                    mTimelapse;
    private final FragmentTTYChooser                   mTTYChooser;
    private final FragmentPrinterProfileSelector       mPrinterProfileSelector;
    private final FragmentPrinterProfiles              mPrinterProfiles;
    private final FragmentRealTimeVisualizer           mRealTimeVisualizer;
    private final FragmentRightPanelRealTimeVisualizer mRightPanelRealTimeVisualizer;
    private final FragmentDevelopmentRightPanel        mDevelopmentRightPanel;
    private final FragmentWebBrowser                   mWebBrowser;
    private final FragmentFullScreenHelper             mFullScreenHelper;
    private final FragmentAppSettings                  mAppSettings;

    /**
     * Null until getSwitcher first runs.
     */
    private FragmentSwitcher mSwitcher;

    /**
     * Class name of the dashboard fragment shown in full screen, or null.
     */
    private String mFullScreenFragment;

    public HomeFragmentHelper(@NonNull MainActivity activity, @Nullable Bundle savedInstanceState,
                              @NonNull FragmentManager fm, @Nullable Tracker tracker)
    {
        super(activity);

        mTracker = tracker;

        // Without saved state the manager holds nothing yet and every lookup gives null.
        mPrint                        = find(fm, FragmentPrint.class, new FragmentPrint());
        // Every argument is built before find runs, so a fresh fragment is constructed even when a
        // restored one is found; it is then dropped unused.
        mControl                      = find(fm, FragmentControl.class, new FragmentControl());
        mFiles                        = find(fm, FragmentFiles.class, new FragmentFiles());
        mTemperature                  = find(fm, FragmentTemperature.class, new FragmentTemperature());
        mStreaming                    = find(fm, FragmentStreaming.class, new FragmentStreaming());
        mCommands                     = find(fm, FragmentCommands.class, new FragmentCommands());
        mSlicer                       = find(fm, FragmentSlicer.class, new FragmentSlicer());
        mSlicerEditProfile            = find(fm, FragmentSlicerEditProfile.class, new FragmentSlicerEditProfile());
        mMoreTools                    = find(fm, FragmentMoreTools.class, new FragmentMoreTools());
        mTimelapse                    = find(fm, FragmentTimelapse.class, new FragmentTimelapse());
        mTTYChooser                   = find(fm, FragmentTTYChooser.class, new FragmentTTYChooser());
        mPrinterProfileSelector       = find(fm, FragmentPrinterProfileSelector.class, new FragmentPrinterProfileSelector());
        mPrinterProfiles              = find(fm, FragmentPrinterProfiles.class, new FragmentPrinterProfiles());
        mRealTimeVisualizer           = find(fm, FragmentRealTimeVisualizer.class, new FragmentRealTimeVisualizer());
        mRightPanelRealTimeVisualizer = find(fm, FragmentRightPanelRealTimeVisualizer.class, new FragmentRightPanelRealTimeVisualizer());
        mDevelopmentRightPanel        = find(fm, FragmentDevelopmentRightPanel.class, new FragmentDevelopmentRightPanel());
        mWebBrowser                   = find(fm, FragmentWebBrowser.class, new FragmentWebBrowser());
        mFullScreenHelper             = find(fm, FragmentFullScreenHelper.class, new FragmentFullScreenHelper());
        mAppSettings                  = find(fm, FragmentAppSettings.class, new FragmentAppSettings());
    }

    /**
     * Looks up the tag the transactions use (the class name); a null result, meaning nothing was
     * restored, falls back to created. The exact class check guarantees the unchecked cast holds,
     * and a fragment of any other class, subclasses included, under that tag is ignored in favour
     * of created.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(@NonNull FragmentManager fm, @NonNull Class<T> clazz, @NonNull T created)
    {
        Fragment restored = fm.findFragmentByTag(clazz.getName());
        return restored != null && restored.getClass() == clazz ? (T) restored : created;
    }

    /**
     * Puts the four dashboard fragments in their quarters of the grid.
     */
    public void appendFragments(@NonNull FragmentManager fm)
    {
        // replace swaps whatever sits in each quarter for the instance held here and tags it with
        // the class name find looks for, so a later recreation finds these same fragments. commit
        // runs the transaction later on the main thread and throws if called after the activity
        // state was saved.
        fm.beginTransaction()
          .replace(R.id.fl_topLeft, mControl, FragmentControl.class.getName())
          .replace(R.id.fl_topRight, mPrint, FragmentPrint.class.getName())
          .replace(R.id.fl_bottomLeft, mFiles, FragmentFiles.class.getName())
          .replace(R.id.fl_bottomRight, mTemperature, FragmentTemperature.class.getName())
          .commit();
    }

    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Null is stored when nothing is in full screen, and onRestoreInstanceState reads it back
        // as no switch.
        outState.putString(FULL_SCREEN_KEY, mFullScreenFragment);
    }

    /**
     * A dashboard fragment that was in full screen is restored in the full-screen container, but
     * the new switcher does not know it: it is switched again so that closing it works.
     */
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState)
    {
        // A null bundle or a missing key gives null, which matches no class name, so nothing is
        // switched. A saved FragmentFiles name leads to switchFilesFullScreen(true, false).
        String fullScreen = savedInstanceState != null ? savedInstanceState.getString(FULL_SCREEN_KEY) : null;

        if (FragmentPrint.class.getName().equals(fullScreen)) {
            switchPrintFullScreen(true);
        } else if (FragmentControl.class.getName().equals(fullScreen)) {
            switchControlFullScreen(true);
        } else if (FragmentFiles.class.getName().equals(fullScreen)) {
            // openPicker is false so that a restore does not open the file picker again.
            switchFilesFullScreen(true, false);
        } else if (FragmentTemperature.class.getName().equals(fullScreen)) {
            switchTemperatureFullScreen(true);
        }
    }

    public void switchPrintFullScreen(boolean fullScreen)
    {
        // The print fragment chooses its text sizes when its view is created, so the mode is set
        // before the move recreates the view.
        mPrint.setFullScreen(fullScreen);
        getSwitcher().switchPrint(mPrint, fullScreen);
        // Recorded after the move; passing false clears mFullScreenFragment back to null.
        onFullScreenChanged(FragmentPrint.class, fullScreen);
    }

    /**
     * Same three steps in the same order as switchPrintFullScreen.
     */
    public void switchControlFullScreen(boolean fullScreen)
    {
        mControl.setFullScreen(fullScreen);
        getSwitcher().switchControl(mControl, fullScreen);
        onFullScreenChanged(FragmentControl.class, fullScreen);
    }

    /**
     * @param openPicker also opens the system file picker once the files are in full screen; the
     *                   picked file comes back through MainActivity.onActivityResult.
     */
    public void switchFilesFullScreen(boolean fullScreen, boolean openPicker)
    {
        mFiles.setFullScreen(fullScreen);
        getSwitcher().switchFiles(mFiles, fullScreen);
        onFullScreenChanged(FragmentFiles.class, fullScreen);

        // The picker opens only on entering full screen; leaving it with openPicker true opens
        // nothing.
        if (fullScreen && openPicker) {
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.setType("*/*");
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            // The request code lets MainActivity tell this result apart from other activity
            // results.
            getActivity().startActivityForResult(picker, MainActivity.SELECT_FILE_REQUEST_CODE);
        }
    }

    /**
     * Same three steps in the same order as switchPrintFullScreen.
     */
    public void switchTemperatureFullScreen(boolean fullScreen)
    {
        mTemperature.setFullScreen(fullScreen);
        getSwitcher().switchTemperature(mTemperature, fullScreen);
        onFullScreenChanged(FragmentTemperature.class, fullScreen);
    }

    private void onFullScreenChanged(@NonNull Class<?> clazz, boolean fullScreen)
    {
        // The event label is the simple class name and the flag, for example "FragmentTemperature:
        // false".
        Printoid.trackEvent(mTracker, "ui", "full_screen", clazz.getSimpleName() + ": " + fullScreen);

        // Only one name is kept: switching a second fragment on overwrites it, and any switch off
        // clears it even if another fragment's name was stored.
        mFullScreenFragment = fullScreen ? clazz.getName() : null;
        getActivity().mHasFragmentFullScreen = fullScreen;

        // A chosen fragment replaces the selector.
        HomeActionHelper actions = getActivity().getActions();
        // The null check lets this run when the activity has no action helper; the helper flag and
        // the icon are then left untouched.
        if (actions != null) {
            actions.mFullScreenHelperShowing = false;
            actions.refreshAppIcon();
        }
    }

    /**
     * The same switcher is returned on every later call.
     */
    public FragmentSwitcher getSwitcher()
    {
        // Built on first use: it looks up the full-screen container, which exists only once the
        // layout is inflated.
        if (mSwitcher == null) {
            mSwitcher = new FragmentSwitcher(getActivity());
        }
        return mSwitcher;
    }

    /**
     * Each getter returns the instance chosen in the constructor, restored or fresh, and never
     * null.
     */
    public FragmentPrint getPrint()                                   { return mPrint; }
    public FragmentControl getControl()                               { return mControl; }
    public FragmentFiles getFiles()                                   { return mFiles; }
    public FragmentTemperature getTemperature()                       { return mTemperature; }
    public FragmentStreaming getStreaming()                           { return mStreaming; }
    public FragmentCommands getCommands()                             { return mCommands; }
    public FragmentSlicer getSlicer()                                 { return mSlicer; }
    public FragmentSlicerEditProfile getSlicerEditProfile()           { return mSlicerEditProfile; }
    public FragmentMoreTools getMoreTools()                           { return mMoreTools; }
    public FragmentTimelapse getTimelapse()                           { return mTimelapse; }
    public FragmentTTYChooser getTTYChooser()                         { return mTTYChooser; }
    public FragmentPrinterProfileSelector getPrinterProfileSelector() { return mPrinterProfileSelector; }
    public FragmentPrinterProfiles getPrinterProfiles()               { return mPrinterProfiles; }
    public FragmentRealTimeVisualizer getRealTimeVisualizer()         { return mRealTimeVisualizer; }
    public FragmentWebBrowser getWebBrowser()                         { return mWebBrowser; }
    public FragmentFullScreenHelper getFullScreenHelper()             { return mFullScreenHelper; }
    public FragmentAppSettings getAppSettings()                       { return mAppSettings; }
    public FragmentDevelopmentRightPanel getDevelopmentRightPanel()   { return mDevelopmentRightPanel; }

    /**
     * Returns the right-panel visualizer field; the method name is spelled differently from the
     * field.
     */
    public FragmentRightPanelRealTimeVisualizer getRightPanelRealTimeVizualizerFragment()
    {
        return mRightPanelRealTimeVisualizer;
    }
}

/*
 * Robolectric tests of MainActivity once connected to an OctoPrintServer left in the Operational
 * state. They click views, drawer rows and tiles, then read the flags on HomeActionHelper, the
 * fragments, the views and the dialogs. Helpers from HomeTestSupport launch the activity and run
 * the looper after each action. Printoid's licence flag gates the streaming, commands and web app
 * screens, and server state changes are awaited because they round-trip through the server.
 */
package fr.braratec.octodroid;

import static fr.braratec.octodroid.HomeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import fr.braratec.octodroid.home.HomeActionHelper;
import fr.braratec.octodroid.tool.data.DataBackupAgent;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import stub.octoprint.OctoPrintServer;
import unnamed.MenuItem;

/**
 * The connected home screen: quick-access bar, drawer rows and tiles, right panel, screen locker,
 * back key and app icon, printer state.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
    private OctoPrintServer mServer;
    private MainActivity mActivity;
    private HomeActionHelper mActions;

    @Before
    public void setUp() throws Exception
    {
        // Called before starting the server and launching, so no state from the previous test
        // reaches this activity.
        resetProcess();
        mServer = CoreTestSupport.startServer();
        // Set before launch so the activity first sees an Operational printer.
        mServer.setState(OctoPrintServer.OPERATIONAL);
        mActivity = launchConnected(mServer);
        mActions = mActivity.getActions();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private void click(int id)
    {
        mActivity.findViewById(id).performClick();
        // Runs work posted by the click before the test reads any flag.
        idle();
    }

    private String latestDialogTitle()
    {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog is showing, so a dismissed earlier dialog never matches.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void quickAccessButtonsOpenTheirScreens()
    {
        // Without the licence the streaming, commands and web app stay locked behind an offer.
        click(R.id.iv_streaming);
        assertFalse(mActions.mStreamingShowing);
        assertEquals(mActivity.getString(R.string.home_feature_locked_title), latestDialogTitle());
        // Dismissed so the next dialog check looks at a new dialog only.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Printoid.setLicenseValid(true);
        click(R.id.iv_streaming);
        assertTrue(mActions.mStreamingShowing);
        assertTrue(mActivity.getFragments().getStreaming().isAdded());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.fl_overlay).getVisibility());
        // The app icon is activated while a screen covers the dashboard.
        assertTrue(mActivity.findViewById(R.id.iv_app_icon).isActivated());

        click(R.id.iv_commands);
        assertTrue(mActions.mCommandShowing);
        // Opening another screen closes the current one and removes its fragment: one overlay
        // screen at a time.
        assertFalse(mActions.mStreamingShowing);
        assertFalse(mActivity.getFragments().getStreaming().isAdded());

        click(R.id.iv_web_app);
        assertTrue(mActions.mWebBrowserShowing);
        // A second click on the same icon closes the screen, hides the overlay and deactivates the
        // app icon.
        click(R.id.iv_web_app);
        assertFalse(mActions.mWebBrowserShowing);
        assertEquals(View.GONE, mActivity.findViewById(R.id.fl_overlay).getVisibility());
        assertFalse(mActivity.findViewById(R.id.iv_app_icon).isActivated());

        click(R.id.iv_timelapses);
        assertTrue(mActions.mTimelapseShowing);

        // One profile: the editor; two: the selector.
        click(R.id.iv_profiles);
        assertTrue(mActions.mPrinterProfilesShowing);
        assertFalse(mActions.mTimelapseShowing);

        click(R.id.iv_files);
        // Files goes to its own full-screen container rather than the overlay, and opening it
        // closes the profiles screen.
        assertTrue(mActivity.getFragments().getFiles().isFullScreen());
        assertFalse(mActions.mPrinterProfilesShowing);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.fl_fullScreen).getVisibility());
        click(R.id.iv_files);
        assertFalse(mActivity.getFragments().getFiles().isFullScreen());

        // Connect: the printer is disconnected, then connected again.
        click(R.id.iv_connect);
        await(new Callable<Boolean>() {
            public Boolean call() { return "Closed".equals(mActivity.mPrinterState); }
        });
        assertEquals(OctoPrintServer.CLOSED, mServer.getState());
        click(R.id.iv_connect);
        await(new Callable<Boolean>() {
            public Boolean call() { return OctoPrintServer.OPERATIONAL.equals(mServer.getState()); }
        });
    }

    @Test
    public void drawerRowsAndTilesOpenTheirScreens()
    {
        Printoid.setLicenseValid(true);
        click(R.id.iv_app_menu);
        settle(mActivity);
        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(mActions.mMenuShowing);

        // Rows built from the pinned resource ids, for the Operational state.
        ListView list = (ListView) mActivity.findViewById(R.id.list_view);
        // Eight rows is the Operational set without a power plugin, and the labels are checked in
        // order.
        assertEquals(8, list.getAdapter().getCount());
        String[] labels = {"Disconnect the printer", "Full screen", "Files", "Webcam", "Commands", "About", "Help", "More tools"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], mActivity.getString(((MenuItem) list.getAdapter().getItem(i)).labelRes));
        }

        row(list, 1);
        assertTrue(mActions.mFullScreenHelperShowing);
        // The same row clicked again leaves the switcher out of full screen.
        row(list, 1);
        assertFalse(mActivity.getFragments().getSwitcher().isFullScreen());
        row(list, 2);
        assertTrue(mActivity.getFragments().getFiles().isFullScreen());
        row(list, 3);
        assertTrue(mActions.mStreamingShowing);
        row(list, 4);
        assertTrue(mActions.mCommandShowing);
        row(list, 6);
        // Help opens the web browser with the help flag set as well.
        assertTrue(mActions.mWebBrowserShowing && mActions.mHelpShowing);
        row(list, 7);
        assertTrue(mActions.mMoreToolsShowing);
        row(list, 5);
        assertEquals(mActivity.getString(R.string.about), latestDialogTitle());
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The About message must not end with an empty version.
        assertFalse(about, about.endsWith("version -"));
        assertEquals(DataBackupAgent.class.getName(), mActivity.getApplicationInfo().backupAgentName);
        settle(mActivity);
        // Clicking a row closes the drawer.
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // Tiles and bottom panel: about, contact mail, app settings, profiles, full screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(R.id.layout_header);
        advance(1);
        assertEquals(mActivity.getString(R.string.about), latestDialogTitle());
        click(R.id.bottom_panel);
        advance(1);
        assertTrue(mActions.mFullScreenHelperShowing);
        click(R.id.layout_contact);
        Intent mail = shadowOf(mActivity).getNextStartedActivity();
        // The started activity wraps the mail intent in EXTRA_INTENT, and the wrapped intent must
        // be ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(R.id.layout_settings);
        advance(1);
        assertTrue(mActions.mAppSettingsShowing);
        click(R.id.layout_profiles);
        advance(1);
        assertTrue(mActions.mPrinterProfilesShowing);

        // Row 0 disconnects the printer; with the server gone most rows are disabled.
        row(list, 0);
        await(new Callable<Boolean>() {
            public Boolean call() { return "Closed".equals(mActivity.mPrinterState); }
        });
        // Forcing "Disconnected" rebuilds the rows: row 0 offers to connect the server and the
        // Files row is disabled.
        mActivity.onPrinterStateChanged("Disconnected");
        idle();
        assertEquals("Connect the server", mActivity.getString(((MenuItem) list.getAdapter().getItem(0)).labelRes));
        assertFalse(((MenuItem) list.getAdapter().getItem(2)).enabled);
    }

    /** The rows were built before the running poll found the stand-in's power supply plugin. */
    @Test
    public void drawerRowsFollowThePowerPluginThePollFinds()
    {
        final ListView list = (ListView) mActivity.findViewById(R.id.list_view);
        // PullService is created to poll the server and destroyed in finally, so it never outlives
        // the test even when the wait fails.
        ServiceController<PullService> pull = Robolectric.buildService(PullService.class).create();
        try {
            await(new Callable<Boolean>() {
                // The list grows to nine rows once the plugin is found, and row 0 becomes the
                // power switch.
                public Boolean call() { idle(); return list.getAdapter() != null && list.getAdapter().getCount() == 9; }
            });
            assertEquals(R.string.menu_psu_switch_on, ((MenuItem) list.getAdapter().getItem(0)).labelRes);
        } finally {
            pull.destroy();
        }
    }

    private void row(ListView list, int position)
    {
        // The row view is built through the adapter and its position is passed as the id;
        // advance(1) then lets the row's action run.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        advance(1);
    }

    @Test
    public void rightPanelOpensWithItsPanels()
    {
        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        mActions.startRightPanel();
        settle(mActivity);
        // Opening the right panel adds both its fragments.
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        assertTrue(mActivity.getFragments().getDevelopmentRightPanel().isAdded());
        assertTrue(mActivity.getFragments().getRightPanelRealTimeVizualizerFragment().isAdded());

        // The menu button closes the panel before opening the menu.
        click(R.id.iv_app_menu);
        settle(mActivity);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertFalse(mActions.mRightPanelShowing);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void screenLockerSurvivesARestart()
    {
        click(R.id.iv_lock_screen);
        assertTrue(mActivity.mScreenLocked);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.fl_screen_locker).getVisibility());
        // The lock is saved under "screen-locked" in the settings, so a restart can restore it.
        assertTrue(PreferencesManager.getSettings(mActivity).getBoolean("screen-locked", false));

        // A new activity must read the saved lock, show the locker and keep the left drawer locked
        // closed.
        ActivityController<MainActivity> restarted = launch();
        MainActivity activity = restarted.get();
        assertTrue(activity.mScreenLocked);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_screen_locker).getVisibility());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        // Locked: the quick-access icons do nothing.
        activity.findViewById(R.id.iv_timelapses).performClick();
        assertFalse(activity.getActions().mTimelapseShowing);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Clicking the lock again unlocks, hides the locker and saves false.
        activity.findViewById(R.id.iv_lock_screen).performClick();
        assertFalse(activity.mScreenLocked);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_screen_locker).getVisibility());
        assertFalse(PreferencesManager.getSettings(activity).getBoolean("screen-locked", true));
    }

    @Test
    public void backKeyAndAppIconGoBackToTheDashboard()
    {
        Printoid.setLicenseValid(true);
        click(R.id.iv_streaming);
        // Back first closes the open screen, then leaves fragment full screen; it finishes only
        // from the bare dashboard.
        mActivity.onBackPressed();
        assertFalse(mActions.mStreamingShowing);

        mActivity.getFragments().switchTemperatureFullScreen(true);
        idle();
        assertTrue(mActivity.mHasFragmentFullScreen);
        mActivity.onBackPressed();
        assertFalse(mActivity.getFragments().getSwitcher().isFullScreen());

        click(R.id.iv_timelapses);
        assertTrue(mActivity.findViewById(R.id.iv_app_icon).isActivated());
        // The app icon closes the covering screen and deactivates itself.
        click(R.id.iv_app_icon);
        assertFalse(mActions.mTimelapseShowing);
        assertFalse(mActivity.findViewById(R.id.iv_app_icon).isActivated());

        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void printerStateReachesTitleBarAndFragments() throws Exception
    {
        // As the pull service reports it, from its own thread.
        Thread poll = new Thread(new Runnable() {
            public void run() { mActivity.onPrinterStateChanged("Printing"); }
        });
        poll.start();
        poll.join();
        idle();

        assertEquals("Printing", ((TextView) mActivity.findViewById(R.id.tv_title_printer_state)).getText().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ll_title_print_infos).getVisibility());
        assertTrue(mActivity.findViewById(R.id.iv_pause_print).isEnabled());
        // While printing, pause is enabled while connect and the disconnect row are disabled.
        assertFalse(mActivity.findViewById(R.id.iv_connect).isEnabled());
        ListView list = (ListView) mActivity.findViewById(R.id.list_view);
        assertFalse(((MenuItem) list.getAdapter().getItem(0)).enabled);

        mActivity.onPrintFileChanged("cube.gcode");
        mActivity.onPrintTimeProgress(500.0);
        mActivity.onPrintRemainingTime(90);
        idle();
        assertEquals("cube.gcode", ((TextView) mActivity.findViewById(R.id.tv_title_print_file)).getText().toString());
        // 500.0 seconds of print time gives a progress of 500.
        assertEquals(500, ((android.widget.ProgressBar) mActivity.findViewById(R.id.pb_title_print_progress)).getProgress());

        // Only the current values appear in the title: 205 for extruder 0 and 58 for the bed, not
        // the targets 210 and 60.
        mActivity.onTemperatureChanged(1000L, 205f, 210f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 58f, 60f);
        idle();
        assertEquals("E0 205°  Bed 58°", ((TextView) mActivity.findViewById(R.id.tv_title_temperatures)).getText().toString());
    }
}

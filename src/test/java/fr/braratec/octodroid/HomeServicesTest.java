/*
 * Drives MainActivity under Robolectric against an OctoPrintServer started fresh for every test,
 * checking how the connected home screen reacts: the port chooser and connected dialog,
 * temperature history, reloaded settings and profiles, power rows, the overlay service and storage
 * permissions. Each test first clears the app's static state with resetProcess, because flags such
 * as the server-up state and the licence outlive a single test in one process. It then launches
 * through launchConnectedTo, which waits until the activity reports the requested printer state.
 * Callbacks the app receives off the main thread are run through onWorker, which joins the thread
 * and then drains the main looper so posted UI work is visible to the assertions.
 */
package fr.braratec.octodroid;

import static fr.braratec.octodroid.HomeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

import fr.braratec.octodroid.api.plugin.powersupply.PSUPlugin;
import fr.braratec.octodroid.api.plugin.powersupply.TPLinkPlugin;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.home.PermissionHelper;
import fr.braratec.octodroid.overlay.OverlayService;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import stub.octoprint.OctoPrintServer;
import unnamed.MenuItem;

/**
 * What the connected home screen does around the dashboard: printer connection dialogs and the
 * port chooser, temperature history, settings and profiles coming back, power rows, the overlay
 * service behind the licence, permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest
{
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own port and its own
     * recorded requests.
     */
    private OctoPrintServer mServer;

    @Before
    public void setUp() throws Exception
    {
        // Must come before the server and launch: leftover static state would otherwise make the
        // activity think the server is already up or the licence valid.
        resetProcess();
        mServer = CoreTestSupport.startServer();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /**
     * Runs the callback on a separate thread and waits for it to end, then idles the main looper
     * so anything the callback posted to the UI has run before the caller asserts.
     */
    private static void onWorker(Runnable callback) throws InterruptedException
    {
        Thread worker = new Thread(callback);
        worker.start();
        worker.join();
        // Without this, a dialog or menu update posted by the callback would still sit in the
        // looper queue.
        idle();
    }

    @Test
    public void printerConnectionGoesThroughThePortChooserAndOffersToSetHome() throws Exception
    {
        // Two ports with none preferred is what makes the connector ask the user instead of
        // picking one.
        mServer.setPorts("/dev/ttyUSB0", "/dev/ttyACM0");
        final MainActivity activity = launchConnectedTo(OctoPrintServer.CLOSED);

        // Two ports and no preferred one: the connector asks from its worker thread.
        activity.findViewById(R.id.iv_connect).performClick();
        // The chooser is requested from the connector's worker thread, so the flag is polled
        // rather than read right after the click.
        await(new Callable<Boolean>() {
            public Boolean call() { return activity.getActions().mTTYChooserShowing; }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_tty_chooser).getVisibility());
        assertTrue(activity.getFragments().getTTYChooser().isAdded());

        // Simulates the chooser returning /dev/ttyUSB0; the chooser flag drops at once, while the
        // connection and the connected dialog arrive asynchronously and are awaited.
        activity.onPrinterConnectionSettings("/dev/ttyUSB0", null, false, false);
        assertFalse(activity.getActions().mTTYChooserShowing);
        await(new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(); }
        });
        assertEquals("/dev/ttyUSB0", mServer.getConnectedPort());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.main_printer_connected_title), shadowOf(dialog).getTitle().toString());

        // Clearing the records first means the later search for "home" only matches requests sent
        // after the button click.
        mServer.clearRecords();
        // The negative button of the connected dialog is the one that must lead to a request
        // containing "home", as the poll below checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        await(new Callable<Boolean>() {
            public Boolean call() { return mServer.getRequests().toString().contains("\"home\""); }
        });

        // Left alone, the dialog closes itself after 3 s.
        onWorker(new Runnable() { public void run() { activity.onPrinterConnected(); } });
        // onWorker already idled the looper, so the dialog just shown is the latest one.
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        // Moving the looper clock by 3 s fires the delayed dismiss; a shorter advance would leave
        // the dialog showing.
        advance(3);
        assertFalse(again.isShowing());
    }

    /**
     * Sets the server to printerState, writes the settings of an ended tutorial and a profile
     * pointing at this test's server, launches, and blocks until the server is marked up and
     * mPrinterState equals printerState exactly, e.g. OctoPrintServer.CLOSED for a printer not yet
     * connected.
     */
    private MainActivity launchConnectedTo(final String printerState)
    {
        mServer.setState(printerState);
        settings(true, false);
        profile(mServer);
        final MainActivity activity = launch().get();
        await(new Callable<Boolean>() {
            public Boolean call() { return fr.braratec.octodroid.api.Memory.isServerUp() && printerState.equals(activity.mPrinterState); }
        });
        return activity;
    }

    @Test
    public void connectionFetchesTheTemperatureHistory()
    {
        mServer.setSpeed(100);
        final MainActivity activity = launchConnectedTo(OctoPrintServer.OPERATIONAL);
        final TextView history = (TextView) activity.findViewById(R.id.tv_temperature_history);
        // The pattern needs a count starting with a digit from 1 to 9, so "History: 0" keeps the
        // wait going and any non-empty history ends it.
        await(new Callable<Boolean>() {
            public Boolean call() { return java.util.regex.Pattern.compile("History: [1-9]").matcher(history.getText()).find(); }
        });
    }

    @Test
    public void appSettingsAndProfilesComeBack() throws Exception
    {
        MainActivity activity = launchConnectedTo(OctoPrintServer.OPERATIONAL);

        // Settings changed elsewhere: the home screen reloads them and keeps them in the profile.
        PreferencesManager.getAppConfig(activity).edit().putBoolean("menu-button", false).putBoolean("qa-files", false).commit();
        activity.onLeavingAppSettings(true, true);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_app_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_files).getVisibility());
        // Reloading profiles from storage shows that the changed config was saved into profile 0,
        // not just kept in memory.
        PrinterProfile.load(activity);
        assertTrue(PrinterProfile.getProfile(0).getConfigJson().contains("\"menu-button\":false"));
        assertEquals(activity.getString(R.string.alert_theme_changed_title),
                     shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The profile now points at another server: data cleared, the other server connected.
        OctoPrintServer other = CoreTestSupport.startServer();
        try {
            other.setState(OctoPrintServer.OPERATIONAL);
            // Marking the server down first means the wait below only passes once the home screen
            // has connected to the new profile's host and stored it under "ip".
            fr.braratec.octodroid.api.Memory.setServerUp(false);
            // profile rewrites the selected profile to point at other; its name stays "Workshop",
            // which the title check reads.
            profile(other);
            activity.onLeavingProfilesSettings(true, false);
            final String host = other.getHostPort();
            await(new Callable<Boolean>() {
                public Boolean call() { return host.equals(PreferencesManager.getDefault(context()).getString("ip", null)); }
            });
            assertEquals("Workshop", ((TextView) activity.findViewById(R.id.tv_title_printer_name)).getText().toString());
        } finally {
            other.stop();
        }
    }

    @Test
    public void powerRowTogglesThePowerSupplyOrThePlug() throws Exception
    {
        final MainActivity activity = launchConnectedTo(OctoPrintServer.OPERATIONAL);
        ListView list = (ListView) activity.findViewById(R.id.list_view);

        // Only the smart plug plugin is enabled at first; its refresh runs through onWorker, and
        // adjustMenu then rebuilds the list from what the refresh left in memory.
        mServer.setPluginEnabled("tplinksmartplug", true);
        onWorker(new Runnable() { public void run() { new TPLinkPlugin(context()).refresh(); } });
        activity.getActions().adjustMenu(null);
        // The count stays 9 after the power supply is enabled too, so a single power row is shown
        // at index 0 and its label says which device it drives.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.menu_tplink_switch_on), activity.getString(((MenuItem) list.getAdapter().getItem(0)).labelRes));

        // The power supply comes first when both are there.
        mServer.setPluginEnabled("psucontrol", true);
        onWorker(new Runnable() { public void run() { new PSUPlugin(context()).refresh(); } });
        activity.getActions().adjustMenu(null);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.menu_psu_switch_on), activity.getString(((MenuItem) list.getAdapter().getItem(0)).labelRes));

        // Clicking row 0, now the power supply row, must switch the supply on both at the server
        // and in Memory while leaving the plug off.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(new Callable<Boolean>() {
            public Boolean call() { return mServer.isPsuOn() && fr.braratec.octodroid.api.Memory.PSUPlugin.psu.isON(); }
        });
        // After a rebuild the same row offers switching off.
        activity.getActions().adjustMenu(null);
        assertEquals(activity.getString(R.string.menu_psu_switch_off), activity.getString(((MenuItem) list.getAdapter().getItem(0)).labelRes));
        assertFalse(mServer.isPlugOn());
    }

    @Test
    public void overlayServiceStandsBehindTheLicence()
    {
        final MainActivity activity = launchConnectedTo(OctoPrintServer.OPERATIONAL);
        // Autostart is on and overlay drawing is allowed, so the licence is the only thing left
        // that can block the service.
        PreferencesManager.getAppConfig(activity).edit().putBoolean("autostart-overlay", true).commit();
        AppConfig.load(activity);
        ShadowSettings.setCanDrawOverlays(true);

        // Drains the records of services started so far, such as those started while connecting,
        // so the later reads see only what the state change starts.
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
            // what the connection started before
        }
        // With the licence invalid, a change to Printing must start no service at all.
        activity.onPrinterStateChanged("Printing");
        idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertFalse(Printoid.isLicenseValid());

        // The same state change with a valid licence now starts OverlayService.
        Printoid.setLicenseValid(true);
        activity.onPrinterStateChanged("Printing");
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        assertTrue(AppConfig.isEnableOverlay());

        // Robolectric only records the start; building and creating the service here runs its
        // lifecycle, which sets Connector.sOverlayServiceStarted until destroy clears it.
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class, started).create();
        assertTrue(Connector.sOverlayServiceStarted);
        overlay.destroy();
        assertFalse(Connector.sOverlayServiceStarted);
    }

    @Test
    public void storagePermissionsAreAskedThenExplained()
    {
        MainActivity activity = launchConnectedTo(OctoPrintServer.OPERATIONAL);
        // With read permission denied, checkReadPermission fails and requests the permission with
        // the helper's own request code.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionHelper permissions = activity.getPermissions();

        assertFalse(permissions.checkReadPermission());
        assertEquals(PermissionHelper.READ_EXTERNAL_STORAGE_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // After these repeated checks the latest dialog is the permission-denied explanation
        // rather than a further request.
        permissions.checkReadPermission();
        permissions.checkReadPermission();
        assertEquals(activity.getString(R.string.alert_permission_denied_title),
                     shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Once granted, the check passes and the stored try counter is back to 0; the -1 default
        // makes a missing key fail the assertion.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(permissions.checkReadPermission());
        assertEquals(0, PreferencesManager.getSettings(activity).getInt("nb-tries-read-permission", -1));
    }
}

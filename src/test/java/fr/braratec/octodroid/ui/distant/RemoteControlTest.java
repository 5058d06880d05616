/*
 * Robolectric tests of MainActivity's remote control. Key releases reach it through onKeyUp and
 * command broadcasts through sendBroadcast. Each test checks the screen flags on HomeActionHelper,
 * the toasts, the shared Memory state and the requests OctoPrintServer records. setUp saves a
 * profile pointing at the server, sets a move distance of 10 and an extrusion length of 5,
 * launches the home screen and waits for it to connect. It then clears the server's records, so
 * only the test's own requests remain. request waits for exactly one non-plugin request and clears
 * them, and assertNoRequest checks for silence after a short pause. PullService runs only where
 * printer state must follow the server, and tearDown destroys it before the activity and the
 * server.
 */
package fr.braratec.octodroid.ui.distant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.braratec.octodroid.CoreTestSupport;
import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.activity.WebSiteIntroActivity;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.home.HomeActionHelper;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import stub.octoprint.OctoPrintServer;

/**
 * Keyboard keys and broadcast commands as the home screen receives them, down to the screens they
 * open and the requests the OctoPrint stand-in receives.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest
{
    /**
     * The application context, shared by preferences, permissions and broadcasts.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private OctoPrintServer mServer;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private HomeActionHelper mActions;
    /**
     * Null unless startPolling ran, which is why tearDown checks it.
     */
    private ServiceController<PullService> mPull;

    @Before
    public void setUp() throws Exception
    {
        mServer = CoreTestSupport.startServer();
        mServer.setState(OctoPrintServer.OPERATIONAL);
        PreferencesManager.getSettings(mContext).edit()
                .putBoolean("tutorial-ended", true)
                .putBoolean("first-launch", false)
                .commit();
        // These are the distances the tests expect without a value, e.g. jog y:-10.0 and extrude
        // amount:5.0.
        PreferencesManager.getAppConfig(mContext).edit()
                .putFloat("move-distance", 10f)
                .putFloat("extrusion-length", 5f)
                .commit();
        CoreTestSupport.useServer(mContext, mServer);
        PrinterProfile.setPrinterName("Workshop printer");
        PrinterProfile.setBaudrate(115200);
        PrinterProfile.updateSelectedProfile(mContext);
        PrinterProfile.save(mContext);

        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActions = mActivity.getActions();
        // Waits for both the shared server flag and the activity's printer state; the label names
        // this wait.
        CoreTestSupport.await(() -> Memory.isServerUp() && "Operational".equals(mActivity.mPrinterState), "connection");
        // Requests sent while connecting are dropped, so commands() starts empty.
        mServer.clearRecords();
        // The licence checker stand-in refuses; the locked screens need a licence.
        Printoid.setLicenseValid(true);
    }

    @After
    public void tearDown()
    {
        if (mPull != null)
        {
            mPull.destroy();
        }
        mController.pause().stop().destroy();
        mServer.stop();
        // Resets the licence flag so it does not carry over into later tests.
        Printoid.setLicenseValid(false);
    }

    /**
     * The home screen asks the system for its polling service; Robolectric runs it only here. Its
     * printer state and job updates are needed from the print part on (before, its temperature
     * updates would race the steps the test checks).
     */
    private void startPolling()
    {
        // create then startCommand runs the service as a start would, with "update-timers" in the
        // start intent and start id 1.
        mPull = Robolectric.buildService(PullService.class, new Intent().putExtra("update-timers", true)).create().startCommand(0, 1);
    }

    private boolean key(int code, boolean shift)
    {
        // ACTION_UP with no repeat; shift sets both the general and the left shift meta flags. The
        // source is the keyboard, since a touchscreen event is refused, as the last check of the
        // first test shows.
        final KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0,
                shift ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD);
        // onKeyUp is called directly; its result says whether the key was handled, false for keys
        // the layout does not map.
        final boolean consumed = mActivity.onKeyUp(code, event);
        // Runs queued main-thread work so toasts and screen changes are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private void useLayout(AppConfig.KeyboardType type)
    {
        PreferencesManager.getAppConfig(mContext).edit().putString("keyboard-type", type.name()).commit();
        // Reloading makes the new layout take effect for the next key.
        AppConfig.load(mContext);
    }

    /** The commands the server received, leaving out the plugin state polls. */
    private List<String> commands()
    {
        final List<String> commands = new ArrayList<>();
        for (String request : mServer.getRequests())
        {
            if (!request.contains("/api/plugin/"))
            {
                // Blanks and double quotes are stripped, e.g. POST /api/job {"command": "start"}
                // becomes POST/api/job{command:start}.
                commands.add(request.replaceAll("[\\s\"]", ""));
            }
        }
        return commands;
    }

    /** Waits for the next command the server receives, without blanks and quotes. */
    private String request()
    {
        // Polls until a request appears, then reads again, since more may have arrived in between.
        CoreTestSupport.await(() -> !commands().isEmpty());
        final List<String> commands = commands();
        mServer.clearRecords();
        // More than one request means a key or broadcast sent extra ones; the message lists them.
        assertEquals(commands.toString(), 1, commands.size());
        return commands.get(0);
    }

    private void assertNoRequest() throws InterruptedException
    {
        // An absence cannot be awaited, so the check comes after 300 ms; a request sent later than
        // that would go unseen.
        Thread.sleep(300);
        assertEquals(commands().toString(), 0, commands().size());
    }

    private String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void keyboardJogsExtrudesAndHeatsOnEveryLayout() throws Exception
    {
        useLayout(AppConfig.KeyboardType.QWERTY);
        // On QWERTY, W moves y by -10 and returns true as handled.
        assertTrue(key(KeyEvent.KEYCODE_W, false));
        assertEquals("POST/api/printer/printhead{command:jog,y:-10.0}", request());
        assertEquals(mActivity.getString(R.string.keyboard_distant_command_toast_msg, mActivity.getString(R.string.keyboard_action_y)), toast());
        // Shift turns the W/S pair into Z moves of the same 10 mm.
        key(KeyEvent.KEYCODE_W, true);
        assertEquals("POST/api/printer/printhead{command:jog,z:10.0}", request());
        key(KeyEvent.KEYCODE_S, false);
        assertEquals("POST/api/printer/printhead{command:jog,y:10.0}", request());
        key(KeyEvent.KEYCODE_S, true);
        assertEquals("POST/api/printer/printhead{command:jog,z:-10.0}", request());
        key(KeyEvent.KEYCODE_A, false);
        assertEquals("POST/api/printer/printhead{command:jog,x:-10.0}", request());
        key(KeyEvent.KEYCODE_D, false);
        assertEquals("POST/api/printer/printhead{command:jog,x:10.0}", request());
        key(KeyEvent.KEYCODE_H, false);
        // H homes x and y together; with shift it homes z alone.
        assertEquals("POST/api/printer/printhead{command:home,axes:[x,y]}", request());
        key(KeyEvent.KEYCODE_H, true);
        assertEquals("POST/api/printer/printhead{command:home,axes:[z]}", request());
        key(KeyEvent.KEYCODE_E, false);
        // E extrudes the configured 5 mm and R retracts the same length.
        assertEquals("POST/api/printer/tool{command:extrude,amount:5.0}", request());
        key(KeyEvent.KEYCODE_R, false);
        assertEquals("POST/api/printer/tool{command:extrude,amount:-5.0}", request());
        // The AZERTY keys do nothing on QWERTY.
        assertFalse(key(KeyEvent.KEYCODE_Z, false));
        assertFalse(key(KeyEvent.KEYCODE_Q, false));
        // The two refused keys returned false; the pause confirms nothing went out either.
        assertNoRequest();

        useLayout(AppConfig.KeyboardType.AZERTY);
        // On AZERTY, Z and Q take the roles W and A have on QWERTY.
        key(KeyEvent.KEYCODE_Z, false);
        assertEquals("POST/api/printer/printhead{command:jog,y:-10.0}", request());
        key(KeyEvent.KEYCODE_Z, true);
        assertEquals("POST/api/printer/printhead{command:jog,z:10.0}", request());
        key(KeyEvent.KEYCODE_Q, false);
        assertEquals("POST/api/printer/printhead{command:jog,x:-10.0}", request());
        assertFalse(key(KeyEvent.KEYCODE_W, false));
        assertFalse(key(KeyEvent.KEYCODE_A, false));
        assertNoRequest();

        useLayout(AppConfig.KeyboardType.QWERTZ);
        // QWERTZ keeps W and A as on QWERTY, but Z no longer maps.
        key(KeyEvent.KEYCODE_W, false);
        assertEquals("POST/api/printer/printhead{command:jog,y:-10.0}", request());
        key(KeyEvent.KEYCODE_A, false);
        assertEquals("POST/api/printer/printhead{command:jog,x:-10.0}", request());
        assertFalse(key(KeyEvent.KEYCODE_Z, false));
        assertNoRequest();

        // K, L, T, Y, U, I, O heat the tools 0 to 6 by 5 degrees; shift cools them back.
        final int[] toolKeys = {KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y,
                                KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_O};
        for (int tool = 0; tool < toolKeys.length; tool++)
        {
            key(toolKeys[tool], false);
            // Each key raises its tool's target from 0 to 5 and shift brings it back to 0, so
            // every round leaves the tool at 0.
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":5}}", request());
            key(toolKeys[tool], true);
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":0}}", request());
        }
        key(KeyEvent.KEYCODE_M, false);
        assertEquals("POST/api/printer/bed{command:target,target:5}", request());
        // The server's own bed target confirms the request reached it as 5 degrees.
        assertEquals(5.0, mServer.getBedTarget(), 0.01);
        key(KeyEvent.KEYCODE_M, true);
        assertEquals("POST/api/printer/bed{command:target,target:0}", request());
        key(KeyEvent.KEYCODE_J, false);
        final String fan = request();
        // J sends a raw fan command; only the M106 S prefix is checked, not the speed.
        assertTrue(fan, fan.startsWith("POST/api/printer/command{command"));
        assertTrue(fan, fan.contains("M106S"));

        // Events from neither a keyboard nor an external device are left alone.
        assertFalse(mActivity.onKeyUp(KeyEvent.KEYCODE_D, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D, 0, 0, 0, 0, 0, InputDevice.SOURCE_TOUCHSCREEN)));
        assertNoRequest();
    }

    @Test
    public void keyboardOpensScreensConnectsAndDrivesThePrint() throws Exception
    {
        // Keys 1 to 9, V and F each toggle a screen flag on HomeActionHelper, and a second press
        // closes it.
        key(KeyEvent.KEYCODE_1, false);
        assertTrue(mActions.mStreamingShowing);
        key(KeyEvent.KEYCODE_1, false);
        assertFalse(mActions.mStreamingShowing);
        key(KeyEvent.KEYCODE_2, false);
        assertTrue(mActions.mCommandShowing);
        key(KeyEvent.KEYCODE_2, false);
        assertFalse(mActions.mCommandShowing);
        key(KeyEvent.KEYCODE_3, false);
        assertTrue(mActions.mWebBrowserShowing);
        key(KeyEvent.KEYCODE_3, false);
        assertFalse(mActions.mWebBrowserShowing);
        key(KeyEvent.KEYCODE_4, false);
        // Key 4 drives the same web browser flag as key 3.
        assertTrue(mActions.mWebBrowserShowing);
        key(KeyEvent.KEYCODE_4, false);
        assertFalse(mActions.mWebBrowserShowing);
        key(KeyEvent.KEYCODE_5, false);
        assertTrue(mActions.mPrinterProfilesShowing);
        // Here the profiles screen is closed through stopPrinterProfiles, not by pressing 5 again.
        mActions.stopPrinterProfiles();
        key(KeyEvent.KEYCODE_6, false);
        assertTrue(mActions.mAppSettingsShowing);
        key(KeyEvent.KEYCODE_6, false);
        assertFalse(mActions.mAppSettingsShowing);
        key(KeyEvent.KEYCODE_7, false);
        assertTrue(mActions.mAboutShowing);
        // The about screen is a dialog; it is dismissed here because the test does not press 7
        // again.
        ShadowDialog.getLatestDialog().dismiss();
        key(KeyEvent.KEYCODE_8, false);
        // Key 8 toggles the files fragment's full screen rather than a flag.
        assertTrue(mActivity.getFragments().getFiles().isFullScreen());
        key(KeyEvent.KEYCODE_8, false);
        assertFalse(mActivity.getFragments().getFiles().isFullScreen());
        key(KeyEvent.KEYCODE_9, false);
        assertTrue(mActions.mTimelapseShowing);
        key(KeyEvent.KEYCODE_9, false);
        assertFalse(mActions.mTimelapseShowing);
        key(KeyEvent.KEYCODE_V, false);
        assertTrue(mActions.mRightPanelShowing);
        assertEquals(mActivity.getString(R.string.keyboard_distant_command_toast_msg, mActivity.getString(R.string.keyboard_action_right_panel)), toast());
        key(KeyEvent.KEYCODE_V, false);
        assertFalse(mActions.mRightPanelShowing);
        assertEquals(mActivity.getString(R.string.keyboard_distant_command_toast_msg, mActivity.getString(R.string.keyboard_action_right_panel_close)), toast());
        key(KeyEvent.KEYCODE_F, false);
        assertTrue(mActions.mFullScreenHelperShowing);
        key(KeyEvent.KEYCODE_F, false);
        assertFalse(mActions.mFullScreenHelperShowing);

        // The web site introduction, once accepted, opens the site on the home screen.
        assertTrue(WebSiteIntroActivity.startIfNeeded(mActivity, 3));
        final Intent intro = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(intro, Activity.RESULT_OK, null);
        assertTrue(mActions.mWebBrowserShowing);
        key(KeyEvent.KEYCODE_4, false);
        assertFalse(mActions.mWebBrowserShowing);

        // C disconnects the connected printer, then connects it again.
        startPolling();
        // While the printer is operational, C disconnects; the wait for Closed makes the next C a
        // connect.
        key(KeyEvent.KEYCODE_C, false);
        assertEquals("POST/api/connection{command:disconnect}", request());
        CoreTestSupport.await(() -> "Closed".equals(Memory.Connection.Current.getState()), "closed");
        key(KeyEvent.KEYCODE_C, false);
        assertTrue(request().startsWith("POST/api/connection{command:connect"));
        CoreTestSupport.await(() -> "Operational".equals(Memory.Connection.Current.getState()), "operational");

        // P prints the selected file, pauses it; shift P stops it, only while printing.
        assertFalse(key(KeyEvent.KEYCODE_P, false));
        mServer.addFile("local", "cube.gcode", "G1 X10\nG1 Y10\n");
        mServer.selectJob("local", "cube.gcode", false);
        CoreTestSupport.await(() -> "cube.gcode".equals(Memory.Job.File.getName()), "file");
        // With a file but no print running, shift P is refused.
        assertFalse(key(KeyEvent.KEYCODE_P, true));
        key(KeyEvent.KEYCODE_P, false);
        assertEquals("POST/api/job{command:start}", request());
        CoreTestSupport.await(() -> "Printing".equals(Memory.Connection.Current.getState()), "printing");
        // P while printing pauses the job.
        key(KeyEvent.KEYCODE_P, false);
        assertEquals("POST/api/job{command:pause,action:pause}", request());
        CoreTestSupport.await(() -> "Paused".equals(Memory.Connection.Current.getState()), "paused");
        // Paused does not count as printing, so shift P sends nothing.
        assertFalse(key(KeyEvent.KEYCODE_P, true));
        assertNoRequest();
        // The server is set printing again, and the test waits for Memory to follow before
        // stopping.
        mServer.setState(OctoPrintServer.PRINTING);
        CoreTestSupport.await(() -> "Printing".equals(Memory.Connection.Current.getState()), "printing again");
        key(KeyEvent.KEYCODE_P, true);
        assertEquals("POST/api/job{command:cancel}", request());
    }

    /** Sends a command broadcast as adb's shell would, holding DUMP; a null value leaves the extra out. */
    private void broadcast(String action, Float value)
    {
        // Granting DUMP to the app lets its own broadcast pass the receiver's permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
        final Intent intent = new Intent(mActivity.getString(R.string.broadcast_command));
        intent.putExtra(mActivity.getString(R.string.broadcast_action), action);
        if (value != null)
        {
            // The value goes in as a float extra under the resource-named key.
            intent.putExtra(mActivity.getString(R.string.broadcast_value), value.floatValue());
        }
        mActivity.sendBroadcast(intent);
        // Idling delivers the broadcast and runs its effects on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandsAreHeardFromSendersHoldingDumpOnly()
    {
        String permission = "none";
        // Finds the receiver registered for the command action; "none" stays if there is none, and
        // the assert then fails.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
        {
            if (receiver.intentFilter.hasAction(mActivity.getString(R.string.broadcast_command)))
            {
                permission = receiver.broadcastPermission;
            }
        }
        assertEquals(Manifest.permission.DUMP, permission);
    }

    @Test
    public void everyBroadcastActionWithAndWithoutValue() throws Exception
    {
        // Screens: the value is not used, so the second broadcast acts as a second key press.
        final String[] toggles = {"streaming", "commands", "wep_app", "web_site", "timelapses", "open_right_panel", "fullscreen"};
        for (String action : toggles)
        {
            broadcast(action, null);
            // Any flag counts, since each action raises a different one; every pair must leave all
            // of them lowered.
            assertTrue(action, mActions.mStreamingShowing || mActions.mCommandShowing || mActions.mWebBrowserShowing
                               || mActions.mTimelapseShowing || mActions.mRightPanelShowing || mActions.mFullScreenHelperShowing);
            broadcast(action, 3f);
            assertFalse(action, mActions.mStreamingShowing || mActions.mCommandShowing || mActions.mWebBrowserShowing
                                || mActions.mTimelapseShowing || mActions.mRightPanelShowing || mActions.mFullScreenHelperShowing);
        }
        broadcast("files", null);
        assertTrue(mActivity.getFragments().getFiles().isFullScreen());
        broadcast("files", 3f);
        assertFalse(mActivity.getFragments().getFiles().isFullScreen());
        broadcast("printer_profiles", null);
        assertTrue(mActions.mPrinterProfilesShowing);
        mActions.stopPrinterProfiles();
        broadcast("printer_profiles", 3f);
        // The profiles screen was closed by hand, so a second broadcast opens it again.
        assertTrue(mActions.mPrinterProfilesShowing);
        mActions.stopPrinterProfiles();
        broadcast("app_settings", null);
        assertTrue(mActions.mAppSettingsShowing);
        broadcast("app_settings", 3f);
        // app_settings toggles like the screen actions above.
        assertFalse(mActions.mAppSettingsShowing);
        broadcast("app_infos", null);
        assertTrue(mActions.mAboutShowing);
        ShadowDialog.getLatestDialog().dismiss();
        broadcast("app_infos", 3f);
        // As with profiles, the dismissed dialog lets the second broadcast open the about screen
        // again.
        assertTrue(mActions.mAboutShowing);
        ShadowDialog.getLatestDialog().dismiss();
        assertNoRequest();

        // Moves: a value replaces the configured distance (10 mm) or extrusion length (5 mm).
        final String[][] moves = {
                {"x_left", "x:-10.0", "x:-2.5"}, {"x_right", "x:10.0", "x:2.5"},
                {"y_top", "y:-10.0", "y:-2.5"}, {"y_bottom", "y:10.0", "y:2.5"},
                {"z_up", "z:10.0", "z:2.5"}, {"z_down", "z:-10.0", "z:-2.5"}};
        // Each row holds the action, the request without a value, and the request with 2.5.
        for (String[] move : moves)
        {
            broadcast(move[0], null);
            assertEquals("POST/api/printer/printhead{command:jog," + move[1] + "}", request());
            broadcast(move[0], 2.5f);
            assertEquals("POST/api/printer/printhead{command:jog," + move[2] + "}", request());
        }
        // Homing ignores the value: with and without one, the same axes are sent.
        for (Float value : new Float[] {null, 2.5f})
        {
            broadcast("home_xy", value);
            assertEquals("POST/api/printer/printhead{command:home,axes:[x,y]}", request());
            broadcast("home_z", value);
            assertEquals("POST/api/printer/printhead{command:home,axes:[z]}", request());
        }
        broadcast("extrude", null);
        assertEquals("POST/api/printer/tool{command:extrude,amount:5.0}", request());
        broadcast("extrude", 2.5f);
        assertEquals("POST/api/printer/tool{command:extrude,amount:2.5}", request());
        broadcast("retract", null);
        assertEquals("POST/api/printer/tool{command:extrude,amount:-5.0}", request());
        broadcast("retract", 2.5f);
        assertEquals("POST/api/printer/tool{command:extrude,amount:-2.5}", request());

        // Temperatures: steps of 5 degrees, or the value.
        for (int tool = 0; tool < 10; tool++)
        {
            broadcast("increment_ext" + tool, null);
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":5}}", request());
            broadcast("increment_ext" + tool, 7f);
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":12}}", request());
            broadcast("decrement_ext" + tool, null);
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":7}}", request());
            broadcast("decrement_ext" + tool, 7f);
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":0}}", request());
        }
        broadcast("increment_bed", null);
        assertEquals("POST/api/printer/bed{command:target,target:5}", request());
        broadcast("increment_bed", 7f);
        assertEquals("POST/api/printer/bed{command:target,target:12}", request());
        broadcast("decrement_bed", null);
        assertEquals("POST/api/printer/bed{command:target,target:7}", request());
        broadcast("decrement_bed", 7f);
        assertEquals("POST/api/printer/bed{command:target,target:0}", request());
        // Each fan step, with and without a value, is checked only for an M106 command.
        for (String fan : new String[] {"increment_fan", "decrement_fan"})
        {
            for (Float value : new Float[] {null, 20f})
            {
                broadcast(fan, value);
                final String request = request();
                assertTrue(request, request.startsWith("POST/api/printer/command") && request.contains("M106S"));
            }
        }

        // Tool selection: the value is the tool, kept within 0 and 9; no value selects tool 0.
        broadcast("select_tool", 3f);
        assertEquals("POST/api/printer/tool{command:select,tool:tool3}", request());
        broadcast("select_tool", 12f);
        // 12 is above 9, so the tool is held at tool9.
        assertEquals("POST/api/printer/tool{command:select,tool:tool9}", request());
        broadcast("select_tool", null);
        assertEquals("POST/api/printer/tool{command:select,tool:tool0}", request());
        // With no value, the toast names tool 0.
        assertEquals(mActivity.getString(R.string.keyboard_distant_command_toast_msg, mActivity.getString(R.string.keyboard_action_select_tool, 0)), toast());

        // Print only when operational with a file, pause and stop only while printing.
        startPolling();
        // Without a selected file, print, pause and stop all send nothing.
        broadcast("print", null);
        broadcast("pause", null);
        broadcast("stop", null);
        assertNoRequest();
        mServer.addFile("local", "cube.gcode", "G1 X10\nG1 Y10\n");
        mServer.selectJob("local", "cube.gcode", false);
        CoreTestSupport.await(() -> "cube.gcode".equals(Memory.Job.File.getName()), "file");
        // A value of 1 still starts the print.
        broadcast("print", 1f);
        assertEquals("POST/api/job{command:start}", request());
        CoreTestSupport.await(() -> "Printing".equals(Memory.Connection.Current.getState()), "printing");
        // print while already printing sends nothing.
        broadcast("print", null);
        assertNoRequest();
        broadcast("pause", 1f);
        assertEquals("POST/api/job{command:pause,action:pause}", request());
        CoreTestSupport.await(() -> "Paused".equals(Memory.Connection.Current.getState()), "paused");
        // stop while paused sends nothing; it needs a running print.
        broadcast("stop", null);
        assertNoRequest();
        mServer.setState(OctoPrintServer.PRINTING);
        CoreTestSupport.await(() -> "Printing".equals(Memory.Connection.Current.getState()), "printing again");
        broadcast("stop", null);
        assertEquals("POST/api/job{command:cancel}", request());

        // Connection last: the printer is disconnected, then connected again.
        CoreTestSupport.await(() -> "Operational".equals(Memory.Connection.Current.getState()), "operational");
        broadcast("connect", null);
        assertEquals("POST/api/connection{command:disconnect}", request());
        CoreTestSupport.await(() -> "Closed".equals(Memory.Connection.Current.getState()), "closed");
        broadcast("connect", 1f);
        assertTrue(request().startsWith("POST/api/connection{command:connect"));
    }
}

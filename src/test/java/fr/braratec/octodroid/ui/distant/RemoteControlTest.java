package fr.braratec.octodroid.ui.distant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.braratec.octodroid.CoreTestSupport;
import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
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
    private final Context mContext = RuntimeEnvironment.getApplication();
    private OctoPrintServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private HomeActionHelper mActions;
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
        CoreTestSupport.await(() -> Memory.isServerUp() && "Operational".equals(mActivity.mPrinterState), "connection");
        // The home screen asks the system for its polling service; Robolectric runs it here.
        mPull = Robolectric.buildService(PullService.class, new Intent().putExtra("update-timers", true)).create().startCommand(0, 1);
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
        Printoid.setLicenseValid(false);
    }

    private boolean key(int code, boolean shift)
    {
        final KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0,
                shift ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD);
        final boolean consumed = mActivity.onKeyUp(code, event);
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private void useLayout(AppConfig.KeyboardType type)
    {
        PreferencesManager.getAppConfig(mContext).edit().putString("keyboard-type", type.name()).commit();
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
                commands.add(request.replaceAll("[\\s\"]", ""));
            }
        }
        return commands;
    }

    /** Waits for the next command the server receives, without blanks and quotes. */
    private String request()
    {
        CoreTestSupport.await(() -> !commands().isEmpty());
        final List<String> commands = commands();
        mServer.clearRecords();
        assertEquals(commands.toString(), 1, commands.size());
        return commands.get(0);
    }

    private void assertNoRequest() throws InterruptedException
    {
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
        assertTrue(key(KeyEvent.KEYCODE_W, false));
        assertEquals("POST/api/printer/printhead{command:jog,y:-10.0}", request());
        assertEquals(mActivity.getString(R.string.keyboard_distant_command_toast_msg, mActivity.getString(R.string.keyboard_action_y)), toast());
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
        assertEquals("POST/api/printer/printhead{command:home,axes:[x,y]}", request());
        key(KeyEvent.KEYCODE_H, true);
        assertEquals("POST/api/printer/printhead{command:home,axes:[z]}", request());
        key(KeyEvent.KEYCODE_E, false);
        assertEquals("POST/api/printer/tool{command:extrude,amount:5.0}", request());
        key(KeyEvent.KEYCODE_R, false);
        assertEquals("POST/api/printer/tool{command:extrude,amount:-5.0}", request());
        // The AZERTY keys do nothing on QWERTY.
        assertFalse(key(KeyEvent.KEYCODE_Z, false));
        assertFalse(key(KeyEvent.KEYCODE_Q, false));
        assertNoRequest();

        useLayout(AppConfig.KeyboardType.AZERTY);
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
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":5}}", request());
            key(toolKeys[tool], true);
            assertEquals("POST/api/printer/tool{command:target,targets:{tool" + tool + ":0}}", request());
        }
        key(KeyEvent.KEYCODE_M, false);
        assertEquals("POST/api/printer/bed{command:target,target:5}", request());
        assertEquals(5.0, mServer.getBedTarget(), 0.01);
        key(KeyEvent.KEYCODE_M, true);
        assertEquals("POST/api/printer/bed{command:target,target:0}", request());
        key(KeyEvent.KEYCODE_J, false);
        final String fan = request();
        assertTrue(fan, fan.startsWith("POST/api/printer/command{command"));
        assertTrue(fan, fan.contains("M106S"));

        // Events from neither a keyboard nor an external device are left alone.
        assertFalse(mActivity.onKeyUp(KeyEvent.KEYCODE_D, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D, 0, 0, 0, 0, 0, InputDevice.SOURCE_TOUCHSCREEN)));
        assertNoRequest();
    }

    @Test
    public void keyboardOpensScreensConnectsAndDrivesThePrint() throws Exception
    {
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
        assertTrue(mActions.mWebBrowserShowing);
        key(KeyEvent.KEYCODE_4, false);
        assertFalse(mActions.mWebBrowserShowing);
        key(KeyEvent.KEYCODE_5, false);
        assertTrue(mActions.mPrinterProfilesShowing);
        mActions.stopPrinterProfiles();
        key(KeyEvent.KEYCODE_6, false);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        key(KeyEvent.KEYCODE_7, false);
        assertTrue(mActions.mAboutShowing);
        ShadowDialog.getLatestDialog().dismiss();
        key(KeyEvent.KEYCODE_8, false);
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

        // C disconnects the connected printer, then connects it again.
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
        assertFalse(key(KeyEvent.KEYCODE_P, true));
        key(KeyEvent.KEYCODE_P, false);
        assertEquals("POST/api/job{command:start}", request());
        CoreTestSupport.await(() -> "Printing".equals(Memory.Connection.Current.getState()), "printing");
        key(KeyEvent.KEYCODE_P, false);
        assertEquals("POST/api/job{command:pause,action:pause}", request());
        CoreTestSupport.await(() -> "Paused".equals(Memory.Connection.Current.getState()), "paused");
        assertFalse(key(KeyEvent.KEYCODE_P, true));
        assertNoRequest();
        mServer.setState(OctoPrintServer.PRINTING);
        CoreTestSupport.await(() -> "Printing".equals(Memory.Connection.Current.getState()), "printing again");
        key(KeyEvent.KEYCODE_P, true);
        assertEquals("POST/api/job{command:cancel}", request());
    }
}

/*
 * Tests AxisControlTool against an OctoPrintServer. setUp stores the server's host and key in the
 * default preferences and has Printoid load the connection from them, so each tool call ends as a
 * POST the server records. jogs turns those records into short "axis:value" strings and then
 * clears them, so each assertion sees only the calls made since the one before. Axis inversion is
 * written to the AppConfig preferences and reloaded before moving.
 */
package fr.braratec.octodroid.tool;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.octodroid.ui.view.joystick.JoystickBearing;
import stub.octoprint.OctoPrintServer;

@RunWith(RobolectricTestRunner.class)
public class AxisControlToolTest
{
    private OctoPrintServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception
    {
        mServer = new OctoPrintServer(0, "KEY").start();
        mServer.setState(OctoPrintServer.OPERATIONAL);
        mContext = RuntimeEnvironment.getApplication();
        PreferencesManager.getDefault(mContext).edit()
                .putString("ip", mServer.getHostPort())
                .putString("api", "KEY")
                .commit();
        // The connection is loaded only after both values are committed, so it picks up this
        // server's address and key.
        Printoid.getConnectionConfigurationFromPrefs(mContext);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /** The jog bodies the server received, as "axis value". */
    private List<String> jogs()
    {
        final List<String> jogs = new ArrayList<>();
        for (String request : mServer.getRequests())
        {
            if (request.startsWith("POST /api/printer/printhead"))
            {
                // From the first brace on, blanks, braces and quotes are stripped, then the jog
                // prefix is dropped and home becomes "home ", e.g. {"command": "jog", "x": -10.0}
                // gives x:-10.0.
                jogs.add(request.substring(request.indexOf('{')).replaceAll("[\\s{}\"]", "")
                        .replace("command:jog,", "").replace("command:home,", "home "));
            }
        }
        // Clearing here means each call to jogs returns only the requests made since the previous
        // call.
        mServer.clearRecords();
        return jogs;
    }

    private void moveEveryWay(AxisControlTool tool)
    {
        // The assertions compare lists in this order: left, right, up, down on each axis in turn.
        tool.xLeft(10f);
        tool.xRight(10f);
        tool.yUp(1f);
        tool.yDown(1f);
        tool.zUp(0.1f);
        tool.zDown(0.1f);
    }

    private void setInverted(boolean inverted)
    {
        PreferencesManager.getAppConfig(mContext).edit()
                .putBoolean("invert-x", inverted)
                .putBoolean("invert-y", inverted)
                .putBoolean("invert-z", inverted)
                .commit();
        // AppConfig takes the flags in on load, so it runs after the commit.
        AppConfig.load(mContext);
    }

    @Test
    public void movesFollowTheInversionSettingsAndHomingReachesTheServer()
    {
        final AxisControlTool tool = new AxisControlTool(mContext);

        setInverted(false);
        moveEveryWay(tool);
        // Without inversion, left and up send negative x and y, while z up sends a positive z.
        assertEquals(Arrays.asList("x:-10.0", "x:10.0", "y:-1.0", "y:1.0", "z:0.1", "z:-0.1"), jogs());

        setInverted(true);
        moveEveryWay(tool);
        // Inverting all three axes flips every sign.
        assertEquals(Arrays.asList("x:10.0", "x:-10.0", "y:1.0", "y:-1.0", "z:-0.1", "z:0.1"), jogs());

        tool.xyHome();
        tool.xyzHome();
        tool.xHome();
        tool.yHome();
        tool.zHome();
        assertEquals(Arrays.asList("home axes:[x,y]", "home axes:[x,y,z]", "home axes:[x]", "home axes:[y]", "home axes:[z]"), jogs());
        // Homing brings the server's head x position back to 0.
        assertEquals(0.0, mServer.getHeadPosition()[0], 0.001);
    }

    @Test
    public void joystickBearingsGrowTenfold()
    {
        final AxisControlTool tool = new AxisControlTool(mContext);
        // Each bearing is ten times the one before: 0.1, 1, 10, 100.
        assertEquals(0.1f, tool.computeMove(JoystickBearing.FIRST), 0.0001f);
        assertEquals(1f, tool.computeMove(JoystickBearing.SECOND), 0.0001f);
        assertEquals(10f, tool.computeMove(JoystickBearing.THIRD), 0.0001f);
        assertEquals(100f, tool.computeMove(JoystickBearing.FOURTH), 0.0001f);
    }
}

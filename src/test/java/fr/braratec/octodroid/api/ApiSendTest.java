/*
 * Tests ApiSend commands against an OctoPrintServer started by CoreTestSupport, checking each one
 * through the state the server records. setUp starts the server, points the app at it and reloads
 * the app configuration. Most calls have finished their effect by the time they return, so the
 * server is read straight after. Folder creation, the file-delete toast and slicing are waited for
 * with await. tearDown stops the server after each test.
 */
package fr.braratec.octodroid.api;

import static fr.braratec.octodroid.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import fr.braratec.octodroid.CoreTestSupport;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.octoprint.OctoPrintServer;

/**
 * The commands of ApiSend against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiSendTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    private OctoPrintServer mServer;

    @Before
    public void setUp() throws Exception
    {
        mServer = CoreTestSupport.startServer();
        CoreTestSupport.useServer(mContext, mServer);
        // Loaded with no JSON before each test, so every test starts from the same configuration,
        // whatever an earlier test loaded.
        AppConfig.loadFromJson(mContext, null);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    @Test
    public void offsetsToolAndExtrusion()
    {
        assertTrue(ApiSend.connect(mContext, "true", "true", "115200", null));
        // Offsets and amounts are passed as strings; "-3" is read back from the server as -3
        // within 1e-9.
        assertTrue(ApiSend.setBedOffset(mContext, "-3"));
        assertTrue(ApiSend.setExtOffset(mContext, 0, "5"));
        // The server's printer has one extruder.
        assertFalse(ApiSend.selectTool(mContext, 1));
        assertTrue(ApiSend.selectTool(mContext, 0));
        assertTrue(ApiSend.extrude(mContext, "4"));
        assertEquals(-3, mServer.getBedOffset(), 1e-9);
        assertEquals(5, mServer.getToolOffset(0), 1e-9);
        assertEquals(4, mServer.getExtruded(0), 1e-9);
    }

    @Test
    public void gcodeFanFeedFlowAndMotors()
    {
        assertTrue(ApiSend.connect(mContext, "true", "true", "115200", null));
        // Drops whatever was recorded before, so getGcode below lists only the commands sent in
        // this test.
        mServer.clearRecords();
        assertTrue(ApiSend.sendCommandGcode(mContext, "G28"));
        // A comma splits one call into separate lines, giving "G1 X5" and "G1 Y5". A newline does
        // the same in the next call, and the quotes are kept.
        assertTrue(ApiSend.sendCommandGcode(mContext, "G1 X5, G1 Y5"));
        assertTrue(ApiSend.sendCommandGcode(mContext, "M117 \"hi\"\nM114"));
        // With the default configuration, fan 1 gives "M106 S255" with no P part. Once
        // "fans-count" is 2, the same fan gives "M106 S128 P1".
        assertTrue(ApiSend.setFanSpeed(mContext, 1, 255));
        AppConfig.loadFromJson(mContext, "{\"fans-count\": 2}");
        assertTrue(ApiSend.setFanSpeed(mContext, 1, 128));
        assertTrue(ApiSend.setFeedrate(mContext, 120));
        assertTrue(ApiSend.setFlowrate(mContext, 95));
        // One stopMotors call records two lines, "M18" and "M84".
        assertTrue(ApiSend.stopMotors(mContext));
        assertEquals(Arrays.asList("G28", "G1 X5", "G1 Y5", "M117 \"hi\"", "M114", "M106 S255", "M106 S128 P1",
                "M220 S120", "M221 S95", "M18", "M84"), mServer.getGcode());
    }

    @Test
    public void folderSelectMoveDelete() throws Exception
    {
        // createFolder takes an Activity and reports through its listener, so a real activity is
        // built and the result is awaited.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mServer.addFile("local", "cube.gcode", "G1 X1\n");

        List<String> folder = Collections.synchronizedList(new ArrayList<String>());
        assertTrue(ApiSend.createFolder(activity, Memory$User.getIp(), "parts", null, new ApiSend$OnCommandListener()
        {
            @Override public void onCommandSent() { folder.add("sent"); }
            @Override public void onCommandError(int status) { folder.add("error:" + status); }
        }));
        await(() -> !folder.isEmpty());
        assertEquals("sent", folder.get(0));
        // Folders are listed with a trailing slash.
        assertTrue(mServer.listFiles("local").contains("parts/"));

        assertTrue(ApiSend.connect(mContext, "true", "true", "115200", null));
        assertTrue(ApiSend.moveFile(mContext, "cube.gcode", "parts/cube.gcode"));
        assertTrue(mServer.hasFile("local", "parts/cube.gcode"));
        // Printing the moved file proves the move kept the new path, which the server reports as
        // its job file.
        assertTrue(ApiSend.printFile(mContext, "parts/cube.gcode", "local"));
        assertEquals("parts/cube.gcode", mServer.getJobFile());
        assertEquals(OctoPrintServer.PRINTING, mServer.getState());
        assertTrue(ApiSend.stopPrint(mContext));

        assertTrue(ApiSend.deleteFile(mContext, "parts/cube.gcode", "local", false));
        // The delete result appears as a toast, which is waited for before the folder is removed.
        await(() -> mContext.getString(R.string.file_delete_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The last argument is true for the folder, and removing it leaves the local list empty.
        assertTrue(ApiSend.deleteFile(mContext, "parts", "local", true));
        assertEquals(Collections.emptyList(), mServer.listFiles("local"));
        // A second delete of the same folder fails, since it no longer exists.
        assertFalse(ApiSend.deleteFile(mContext, "parts", "local", true));
    }

    @Test
    public void timelapseConfigurationRenderAndDelete()
    {
        // The ZHOP type is sent as "zchange", and the last argument becomes "retractionZHop".
        assertTrue(ApiSend.sendTimelapseConfig(mContext, Memory$TimelapseConfig$Type.ZHOP, 25, 0, false, 0, 0.2));
        assertEquals("zchange", mServer.getTimelapseConfig().get("type").getAsString());
        assertEquals(0.2, mServer.getTimelapseConfig().get("retractionZHop").getAsDouble(), 1e-9);
        assertTrue(ApiSend.sendTimelapseConfig(mContext, Memory$TimelapseConfig$Type.OFF, 0, 0, false, 0, 0));
        assertEquals("off", mServer.getTimelapseConfig().get("type").getAsString());

        mServer.addTimelapse("cube_20240101.mpg", false);
        assertTrue(ApiSend.renderTimelapse(mContext, "cube_20240101.mpg"));
        // Rendering adds one rendered timelapse. Its name is read from the server rather than
        // built from the source name.
        assertEquals(1, mServer.getTimelapseNames(true).size());
        String rendered = mServer.getTimelapseNames(true).get(0);
        assertTrue(ApiSend.deleteTimelapse(mContext, rendered));
        assertTrue(mServer.getTimelapseNames(true).isEmpty());
    }

    @Test
    public void slicingAndSlicerProfiles()
    {
        mServer.addFile("local", "bracket.stl", "solid bracket\nendsolid bracket\n");
        // Slicing finishes after the call returns, so the test waits for the output file.
        assertTrue(ApiSend.sliceFile(mContext, "bracket.stl", "local", "cura", "bracket.gcode", "_default", "default", Api$AfterSlicing.SELECT));
        await(() -> mServer.hasFile("local", "bracket.gcode"));

        // The body puts the output of SlicerProfileDetails.toJson after a displayName member,
        // inside one pair of braces.
        String body = "{\"displayName\": \"Fine\", " + new fr.braratec.octodroid.api.slicer.SlicerProfileDetails().toJson() + "}";
        assertTrue(ApiSend.addSlicerProfile(mContext, "cura", "fine", body));
        assertTrue(mServer.getSlicerProfiles("cura").contains("fine"));
        assertTrue(ApiSend.deleteSlicerProfile(mContext, "cura", "fine"));
        assertFalse(mServer.getSlicerProfiles("cura").contains("fine"));
    }
}

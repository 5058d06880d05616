/*
 * Runs PullService end to end against an OctoPrintServer started by CoreTestSupport and checks
 * what it reports to a registered listener. setUp starts the server, points the app's connection
 * at it and clears the service's static history. The test seeds files, a folder, a timelapse and a
 * system command, registers a Recorder under the key "test", starts the service through
 * Robolectric and waits for the matching callbacks. Recorder turns each callback it cares about
 * into a short string in mEvents, so every check is a membership test on that list. tearDown
 * destroys any running service before unregistering the receiver and stopping the server.
 */
package fr.braratec.octodroid;

import static fr.braratec.octodroid.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.system.SystemCommand;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.octoprint.OctoPrintServer;

/**
 * PullService polling the stand-in and feeding a registered listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PullServiceTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the listener appends to it while await reads it from the test thread.
     * Entries are never removed, so an event once recorded keeps satisfying later await
     * conditions.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private OctoPrintServer mServer;
    private ServiceController<PullService> mService;

    @Before
    public void setUp() throws Exception
    {
        mServer = CoreTestSupport.startServer();
        CoreTestSupport.useServer(mContext, mServer);
        // The history lives in static state, so it would otherwise carry over from one test to the
        // next in the same process.
        PullService.clearHistoric();
    }

    @After
    public void tearDown()
    {
        // The test destroys the service itself and sets the field to null, so this only runs when
        // the test stopped early; it avoids a second destroy.
        if (mService != null)
            mService.destroy();
        // The key must match the one given to addInfoReceiver, or the static registry would keep
        // feeding this Recorder in later tests.
        PullService.removeInfoReceiver("test");
        mServer.stop();
    }

    @Test
    public void pollingFeedsStateProgressTemperaturesFilesTimelapsesAndCommands()
    {
        mServer.addFile("local", "cube.gcode", "G1 X10\nG1 Y10\nG1 X0\n");
        mServer.addFolder("parts");
        mServer.addFile("local", "parts/clip.gcode", "G1 X1\n");
        mServer.addTimelapse("cube_1.mpg", true);
        mServer.addSystemCommand("custom", "backup", "Back up", null);
        // Both static settings are made before the service is built so they are in place from its
        // first poll.
        PullService.mActivityShowing = true;
        PullService.addInfoReceiver("test", new Recorder());

        // The intent carries the "update-timers" extra; create() and then startCommand(0, 1) with
        // start id 1 run the service the way the system would, and mIsRunning is already true when
        // this returns.
        mService = Robolectric.buildService(PullService.class, new Intent().putExtra("update-timers", true)).create().startCommand(0, 1);
        assertTrue(PullService.mIsRunning);

        // Before any connect the state is "Closed". The files entry uses names(), so the folder
        // appears with its child in brackets. The three default system commands come before the
        // one added above.
        await(() -> mEvents.contains("state:Closed") && mEvents.contains("files:cube.gcode,parts[clip.gcode]")
                    && mEvents.contains("timelapses:cube_1.mpg") && mEvents.contains("commands:shutdown,reboot,restart,backup")
                    && mEvents.contains("profiles:_default"), mEvents);

        assertTrue(ApiSend.connect(mContext, "true", "true", "115200", null));
        assertTrue(ApiSend.setBedTemperature(mContext, "50"));
        assertTrue(ApiSend.printFile(mContext, "cube.gcode", "local"));
        // The bed target is a float, so the value "50" comes back as "bed-target:50.0".
        await(() -> mEvents.contains("state:Printing") && mEvents.contains("file:cube.gcode") && mEvents.contains("bed-target:50.0"), mEvents);
        assertTrue(PullService.mPrinting);
        assertEquals("Printing", Memory.Connection.Current.getState());

        // Finishing the job on the server makes the next polls report onPrintCompleted and then
        // the state "Operational".
        mServer.setJobCompletion(100);
        await(() -> mEvents.contains("completed") && mEvents.contains("state:Operational"), mEvents);

        mService.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        mService = null;
        assertTrue(!PullService.mIsRunning);
    }

    /**
     * Only state, completion, file name, bed target, file list, timelapses, system commands and
     * profiles are recorded; the other callbacks are left empty on purpose, as the test waits on
     * none of them.
     */
    private class Recorder implements PullService.OctoDroidListener
    {
        @Override public void onPrinterStateChanged(String state) { mEvents.add("state:" + state); }
        @Override public void onPrintGcodeProgress(double progress) { }
        @Override public void onPrintTimeProgress(double progress) { }
        @Override public void onPrintCompleted() { mEvents.add("completed"); }
        @Override public void onPrintRemainingTime(int remainingTime) { }
        @Override public void onPrintFileChanged(String file) { mEvents.add("file:" + file); }
        @Override public void onFilePositionChanged(int filePos, int fileSize) { }
        @Override public void onPrintTimeChanged(int printTime) { }

        @Override
        public void onTemperatureChanged(long timestamp, float e0, float e0t, float e1, float e1t, float e2, float e2t, float e3, float e3t,
                                         float e4, float e4t, float e5, float e5t, float e6, float e6t, float e7, float e7t, float e8, float e8t,
                                         float e9, float e9t, float bed, float bedTarget)
        {
            // Only the bed target is kept from the full set of temperatures.
            mEvents.add("bed-target:" + bedTarget);
        }

        @Override
        public void onFileListChanged(List<FileObject> files)
        {
            mEvents.add("files:" + names(files));
        }

        @Override public void onSlicerListChanged(List<Memory.Slicing.Slicer> slicers) { }

        @Override
        public void onTimelapseChanged(List<TimelapseObject> timelapses)
        {
            // The comma goes in only once the builder holds text, so a single timelapse gives just
            // its name and an empty list gives "timelapses:".
            StringBuilder b = new StringBuilder();
            for (TimelapseObject t : timelapses)
                b.append(b.length() > 0 ? "," : "").append(t.getOctoPrintName());
            mEvents.add("timelapses:" + b);
        }

        @Override
        public void onSystemCommandsChanged(List<SystemCommand> commands)
        {
            StringBuilder b = new StringBuilder();
            for (SystemCommand c : commands)
                b.append(b.length() > 0 ? "," : "").append(c.getAction());
            mEvents.add("commands:" + b);
        }

        @Override
        public void onPrinterProfilesFromOctoPrintReady(ArrayList<Memory.Printer.Profile> profiles)
        {
            // Only the first profile's id is recorded, so the list must hold at least one profile.
            mEvents.add("profiles:" + profiles.get(0).getId());
        }
    }

    /**
     * Builds a flat, comma-separated name list and recurses into FolderDetails children, wrapping
     * them in brackets. For example, cube.gcode plus folder parts holding clip.gcode gives
     * "cube.gcode,parts[clip.gcode]". Each recursive call starts a fresh builder, so a bracketed
     * list never begins with a comma. An empty folder gives "parts[]", and an empty list gives "".
     */
    static String names(List<? extends FileObject> files)
    {
        StringBuilder b = new StringBuilder();
        for (FileObject f : files)
        {
            b.append(b.length() > 0 ? "," : "").append(f.getName());
            if (f instanceof fr.braratec.octodroid.api.file.FolderDetails)
                b.append('[').append(names(((fr.braratec.octodroid.api.file.FolderDetails) f).getChildren())).append(']');
        }
        return b.toString();
    }
}

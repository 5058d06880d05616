/*
 * Tests FragmentPrint in two settings. In the first it is hosted alone: tests set the static
 * Memory state and call the fragment's setters directly. In the second it sits inside a
 * MainActivity whose PullService polls a local OctoPrintServer. buttons() encodes the four
 * controls as one string, so a single assertion covers each row of the state table. state() keeps
 * Memory's current connection state and the fragment in step. awaitState advances the main looper
 * a second per poll until the server and the home screen report the same state.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.Memory;
import java.util.concurrent.TimeUnit;

import stub.octoprint.OctoPrintServer;

/**
 * The print screen against the OctoPrint stand-in: its state table and display in a plain host, its
 * controls on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FragmentPrintTest
{
    private OctoPrintServer mServer;
    private FragmentPrint mPrint;
    private View mRoot;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        mServer.setState(OctoPrintServer.OPERATIONAL);
        // Three lines of G-code, so the file has an estimate and a size for the information
        // fields.
        mServer.addFile("local", "cube.gcode", "G28\nG1 X10 Y10 F600\nG1 X20 Y20 F600\n");
        // Hosted alone, the fragment gets no polling. Every value it shows comes from the setters
        // and Memory calls in the tests.
        mPrint = ScreensTestSupport.host(new FragmentPrint());
        mRoot = mPrint.getView();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private View view(int id)
    {
        return mRoot.findViewById(id);
    }

    private String buttons()
    {
        final StringBuilder s = new StringBuilder();
        for(int id : new int[] {R.id.iv_play_print, R.id.iv_pause_print, R.id.iv_stop_print, R.id.iv_real_time_visualizer})
        {
            // Visibility is checked before the enabled flag, so a hidden control reads "-"
            // whatever its enabled state.
            s.append(view(id).getVisibility() != View.VISIBLE ? "-" : view(id).isEnabled() ? "E" : "d");
        }
        return s.toString();
    }

    private void state(String state)
    {
        // Memory is set before the fragment is told, so the fragment sees the same state when it
        // reads Memory.
        Memory.Connection.Current.set(state);
        mPrint.setPrinterState(state);
    }

    @Test
    public void stateTableEnablesTheControls()
    {
        // Order: play, pause, stop, visualizer; "-" hidden, "E" enabled, "d" disabled.
        for(String s : new String[] {"Disconnected", "Closed", "Sending file to SD", "Error: no printer"})
        {
            state(s);
            assertEquals(s, "ddd-", buttons());
        }

        // Operational alone leaves play disabled. Only after Memory.Job.File holds a file does
        // telling the fragment again ("Operational" a second time) enable play.
        state("Operational");
        assertEquals("ddd-", buttons());
        Memory.Job.File.set("cube.gcode", 40);
        state("Operational");
        assertEquals("Edd-", buttons());

        // While printing or paused, play is hidden and pause, stop and the visualizer are enabled.
        state("Printing");
        assertEquals("-EEE", buttons());
        state("Paused");
        assertEquals("-EEE", buttons());
    }

    /**
     * Through the home screen: the state the server reports comes back through the pull and sets
     * the buttons; the buttons drive the server.
     */
    @Test
    public void startPauseResumeAndCancelThroughTheHomeScreen() throws Exception
    {
        // loadFile must report success here, so the server already has cube.gcode selected when
        // the home screen connects.
        assertTrue(ApiSend.loadFile(mPrint.getContext(), "cube.gcode", "local"));
        final MainActivity home = ScreensTestSupport.startHome(mServer, false);
        final View root = home.getFragments().getPrint().getView();
        final View play = root.findViewById(R.id.iv_play_print);
        final View pause = root.findViewById(R.id.iv_pause_print);
        // The service intent is taken only after the home screen is Operational, so the first poll
        // sees a connected printer.
        awaitState(home, "Operational");
        // The platform runs the poll service the home screen asked for.
        final ServiceController<PullService> pull = startPullService();
        try
        {
            // Play turns enabled once the poll has reported the loaded file.
            await(() -> play.isEnabled());
            // The loaded file's estimate shows and stays: the server gives no time left yet.
            final TextView end = (TextView) root.findViewById(R.id.tv_information_end_time);
            await(() -> { advance(); return !home.getString(R.string.end_time_empty).equals(end.getText().toString()); });

            mServer.setSpeed(0);
            play.performClick();
            awaitState(home, "Printing");
            assertTrue(pause.isEnabled());
            // 42 % printed: the bar stands at 420 of 1000.
            mServer.setJobCompletion(42);
            final ProgressBar bar = (ProgressBar) root.findViewById(R.id.pb_print_progress_gcode);
            await(() -> { advance(); return bar.getProgress() == 420; });

            pause.performClick();
            awaitState(home, "Paused");

            // Paused: the same button resumes.
            pause.performClick();
            awaitState(home, "Printing");

            // Cancel asks first; "No" sends nothing.
            root.findViewById(R.id.iv_stop_print).performClick();
            // The negative button of the cancel confirmation must leave the server printing.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(OctoPrintServer.PRINTING, mServer.getState());

            root.findViewById(R.id.iv_stop_print).performClick();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitState(home, "Operational");
            // The positive button sends a request whose body contains "cancel", and both sides
            // return to Operational.
            assertTrue(mServer.getRequests().toString(), mServer.getRequests().toString().contains("\"cancel\""));

            // Closed clears the file; back to Operational, the selected file shows again.
            mServer.setState(OctoPrintServer.CLOSED);
            awaitState(home, "Closed");
            mServer.setState(OctoPrintServer.OPERATIONAL);
            final TextView file = (TextView) root.findViewById(R.id.tv_information_file);
            await(() -> { advance(); return "cube.gcode".equals(file.getText().toString()); });
        }
        finally
        {
            // The service is destroyed even when an assertion fails, so its polling does not run
            // on into the next test.
            pull.destroy();
        }
    }

    private static ServiceController<PullService> startPullService()
    {
        final Intent[] start = new Intent[1];
        // Unlike the files test's helper, this one does not wait for Operational, because the
        // caller has already waited for that state.
        await(() -> {
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if(next != null && PullService.class.getName().equals(next.getComponent().getClassName()))
            {
                start[0] = next;
            }
            return start[0] != null;
        });
        return Robolectric.buildService(PullService.class, start[0]).create().startCommand(0, 1);
    }

    private static void advance()
    {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Until the server and the home screen (through the pull) both are in that state. */
    private void awaitState(final MainActivity home, final String state)
    {
        // Both the server's state and the one the poll carried to the home screen must match on
        // the same check.
        await(() -> { advance(); return state.equals(mServer.getState()) && state.equals(home.mPrinterState); });
    }

    @Test
    public void progressAndFileDetailsAreShown() throws Exception
    {
        final ProgressBar gcode = (ProgressBar) view(R.id.pb_print_progress_gcode);
        final TextView gcodeLabel = (TextView) view(R.id.tv_print_progress_label_gcode);

        // Progress is out of 1000: 437.6 rounds to 438, and the label shows 437.6 / 10 = 43.76
        // percent. At this value the label sits right-aligned.
        mPrint.setPrintGcodeProgress(437.6);
        assertEquals(438, gcode.getProgress());
        assertEquals(mPrint.getString(R.string.progress_label_gcode_percent, 43.76), gcodeLabel.getText().toString());
        assertEquals(Gravity.RIGHT, gcodeLabel.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // 1012 is clamped to the bar's 1000, and the label switches to left alignment.
        mPrint.setPrintGcodeProgress(1012);
        assertEquals(1000, gcode.getProgress());
        assertEquals(Gravity.LEFT, gcodeLabel.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        mPrint.setPrintTimeProgress(0);
        assertEquals(mPrint.getString(R.string.progress_label_time), ((TextView) view(R.id.tv_print_progress_label_time)).getText().toString());

        // A zero position shows printed_empty. 512 of 2048 gives a label starting with "Printed ".
        mPrint.setPrintInformationPosition(0, 0);
        assertEquals(mPrint.getString(R.string.printed_empty), ((TextView) view(R.id.tv_information_position)).getText().toString());
        mPrint.setPrintInformationPosition(512, 2048);
        assertTrue(((TextView) view(R.id.tv_information_position)).getText().toString().startsWith("Printed "));

        mPrint.setRemainingTime(-1);
        assertEquals(mPrint.getString(R.string.end_time_empty), ((TextView) view(R.id.tv_information_end_time)).getText().toString());

        // A known file on an idle printer: its estimate from the file list fills the remaining time.
        Memory.Files.setFiles(ApiDecode.decodeFiles(ApiDecode.fetchJson("files?recursive=true")));
        state("Operational");
        mPrint.setPrintInformationFile("cube.gcode");
        assertEquals("cube.gcode", ((TextView) view(R.id.tv_information_file)).getText().toString());
        assertFalse(mPrint.getString(R.string.end_time_empty).equals(((TextView) view(R.id.tv_information_end_time)).getText().toString()));
        assertTrue(view(R.id.iv_play_print).isEnabled());

        // clearInformations resets the file label to file_empty and disables play again.
        mPrint.clearInformations();
        assertEquals(mPrint.getString(R.string.file_empty), ((TextView) view(R.id.tv_information_file)).getText().toString());
        assertFalse(view(R.id.iv_play_print).isEnabled());
    }
}

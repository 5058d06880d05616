package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.Memory;
import stub.octoprint.OctoPrintServer;

/**
 * The print screen as the dashboard hosts it, against the OctoPrint stand-in.
 */
@RunWith(RobolectricTestRunner.class)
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
        mServer.addFile("local", "cube.gcode", "G28\nG1 X10 Y10 F600\nG1 X20 Y20 F600\n");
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
            s.append(view(id).getVisibility() != View.VISIBLE ? "-" : view(id).isEnabled() ? "E" : "d");
        }
        return s.toString();
    }

    private void state(String state)
    {
        Memory.Connection.Current.set(state, null, 0, null);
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

        state("Operational");
        assertEquals("ddd-", buttons());
        Memory.Job.File.set("cube.gcode", 40, "local", "cube.gcode");
        state("Operational");
        assertEquals("Edd-", buttons());

        state("Printing");
        assertEquals("-EEE", buttons());
        state("Paused");
        assertEquals("-EEE", buttons());
    }

    @Test
    public void startPauseResumeAndCancelReachTheServer() throws Exception
    {
        assertTrue(ApiSend.loadFile(mPrint.getContext(), "cube.gcode", "local"));
        Memory.Job.File.set("cube.gcode", 40, "local", "cube.gcode");
        state("Operational");

        view(R.id.iv_play_print).performClick();
        await(() -> OctoPrintServer.PRINTING.equals(mServer.getState()));
        state("Printing");

        view(R.id.iv_pause_print).performClick();
        await(() -> OctoPrintServer.PAUSED.equals(mServer.getState()));
        state("Paused");

        // Paused: the same button resumes.
        view(R.id.iv_pause_print).performClick();
        await(() -> OctoPrintServer.PRINTING.equals(mServer.getState()));
        state("Printing");

        // Cancel asks first; "No" sends nothing.
        view(R.id.iv_stop_print).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(OctoPrintServer.PRINTING, mServer.getState());

        view(R.id.iv_stop_print).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> OctoPrintServer.OPERATIONAL.equals(mServer.getState()));
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().toString().contains("\"cancel\""));
    }

    @Test
    public void progressAndFileDetailsAreShown() throws Exception
    {
        final ProgressBar gcode = (ProgressBar) view(R.id.pb_print_progress_gcode);
        final TextView gcodeLabel = (TextView) view(R.id.tv_print_progress_label_gcode);

        mPrint.setPrintGcodeProgress(437.6);
        assertEquals(438, gcode.getProgress());
        assertEquals(mPrint.getString(R.string.progress_label_gcode_percent, 43.76), gcodeLabel.getText().toString());
        assertEquals(Gravity.RIGHT, gcodeLabel.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        mPrint.setPrintGcodeProgress(1012);
        assertEquals(1000, gcode.getProgress());
        assertEquals(Gravity.LEFT, gcodeLabel.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        mPrint.setPrintTimeProgress(0);
        assertEquals(mPrint.getString(R.string.progress_label_time), ((TextView) view(R.id.tv_print_progress_label_time)).getText().toString());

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

        mPrint.clearInformations();
        assertEquals(mPrint.getString(R.string.file_empty), ((TextView) view(R.id.tv_information_file)).getText().toString());
        assertFalse(view(R.id.iv_play_print).isEnabled());
    }
}

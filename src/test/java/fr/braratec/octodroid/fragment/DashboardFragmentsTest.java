/*
 * Hosts the control, files and temperature fragments one at a time through ScreensTestSupport.host
 * and drives them by their public setters, against an operational OctoPrintServer. Actions sent to
 * the server are checked on what it records, polled with await. Display-only setters are checked
 * at once on the views. One test changes AppConfig's theme index and restores it in finally, since
 * later tests share that value.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.config.AppConfig;
import stub.octoprint.OctoPrintServer;

/**
 * The control, files and temperature quarters as the dashboard hosts them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentsTest
{
    private OctoPrintServer mServer;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        mServer.setState(OctoPrintServer.OPERATIONAL);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    @Test
    public void controlSendsTargetsWithinTheirLimitsAndJogs() throws Exception
    {
        // The fragment is set up by hand: two extruders, tool 0 with a maximum of 250, bed maximum
        // 100, bed enabled.
        final FragmentControl control = ScreensTestSupport.host(new FragmentControl());
        final View root = control.getView();
        control.setExtruderCounts(2);
        control.setMaxPrinterHead(0, 250);
        control.setMaxHotBed(100);
        control.enableHotBed(true);

        // While the printer is printing, jogging is off but the bed temperature stays adjustable.
        control.setPrinterState("Printing");
        assertFalse(root.findViewById(R.id.btn_control_x_right).isEnabled());
        assertTrue(root.findViewById(R.id.sb_control_bed).isEnabled());
        control.setPrinterState("Operational");
        assertTrue(root.findViewById(R.id.btn_control_x_right).isEnabled());

        // Targets from the server, then increments: the tool is held at its maximum.
        control.setTargetPrinterHead(0, 200f, true);
        control.incrementExtTemperature(0, 5);
        await(() -> mServer.getToolTarget(0) == 205);
        control.setTargetPrinterHead(0, 248f, true);
        // 248 + 5 would be 253, but the tool maximum of 250 holds the target at 250.
        control.incrementExtTemperature(0, 5);
        await(() -> mServer.getToolTarget(0) == 250);
        control.setTargetHotBed(60f, true);
        // 60 - 10 gives a bed target of 50.
        control.incrementBedTemperature(-10);
        await(() -> mServer.getBedTarget() == 50);
        // The fan value is a percentage of the 0 to 255 range that M106 takes: 50 percent is
        // 127.5, sent as S128.
        control.incrementFan(50);
        await(() -> mServer.getGcode().toString().contains("M106 S128"));

        // Jog pad: 10 mm to the right, then home.
        ((RadioButton) root.findViewById(R.id.rb_control_distance_10)).setChecked(true);
        // With the 10 mm distance checked, X right sends a jog request whose text includes 10.
        root.findViewById(R.id.btn_control_x_right).performClick();
        await(() -> mServer.getRequests().toString().contains("jog"));
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().toString().contains("10"));
        root.findViewById(R.id.btn_control_home_xy).performClick();
        await(() -> mServer.getRequests().toString().contains("home"));

        // Tool and bed rows follow the printer's set-up.
        control.enableHotBed(false);
        assertEquals(View.GONE, root.findViewById(R.id.ll_control_bed).getVisibility());
        final android.view.ViewGroup tools = (android.view.ViewGroup) root.findViewById(R.id.ll_control_tools);
        assertEquals(View.VISIBLE, tools.getChildAt(2).getVisibility());
        assertEquals(View.GONE, tools.getChildAt(4).getVisibility());
    }

    @Test
    public void filesListsTheServerFilesAndUploadsAPickedFile() throws Exception
    {
        mServer.addFolder("parts");
        mServer.addFile("local", "parts/gear.gcode", "G1 X1\n");
        mServer.addFile("local", "cube.gcode", "G1 X1\n");
        final FragmentFiles files = ScreensTestSupport.host(new FragmentFiles());
        final ListView list = (ListView) files.getView().findViewById(R.id.lv_files);
        final TextView status = (TextView) files.getView().findViewById(R.id.tv_files_status);

        // A recursive listing gives one folder and two files, 3 rows in all.
        files.setFiles(ApiDecode.decodeFiles(ApiDecode.fetchJson("files?recursive=true")));
        // The folder, its file, the file at the root.
        assertEquals(3, list.getAdapter().getCount());
        files.clearInformations();
        assertEquals(0, list.getAdapter().getCount());

        final File picked = new File(files.getContext().getFilesDir(), "part.gcode");
        final FileOutputStream out = new FileOutputStream(picked);
        out.write("G28\nG1 X5\n".getBytes("UTF-8"));
        out.close();
        // The file's Uri is handed over as if the user had picked it; the upload runs
        // asynchronously, hence the await.
        files.onFileSelected(files.getActivity(), Uri.fromFile(picked));
        await(() -> mServer.hasFile("local", "part.gcode") && status.getText().toString().contains("uploaded"));

        // A file the server does not take is refused before any request.
        final File text = new File(files.getContext().getFilesDir(), "notes.txt");
        new FileOutputStream(text).close();
        // The text file is refused at once, with 415 in the status message, so no await is needed.
        files.onFileSelected(files.getActivity(), Uri.fromFile(text));
        assertEquals(files.getString(R.string.screens_files_upload_error, 415), status.getText().toString());

        files.setFullScreen(true);
        assertTrue(files.isFullScreen());
    }

    @Test
    public void controlLabelTakesTheColourOfTheTheme()
    {
        // The shared theme index is kept here so it can be put back in finally.
        final Object stored = AppConfig.get("theme-index");
        final int[] colours = new int[3];
        try
        {
            // Themes 1 and 2 fill indexes 1 and 2 of the array, and index 0 stays unused.
            for(int theme = 1; theme <= 2; theme++)
            {
                AppConfig.set("theme-index", theme);
                // A new fragment is hosted for each theme, so its views use the theme index set
                // just before.
                final FragmentControl control = ScreensTestSupport.host(new FragmentControl());
                colours[theme] = ((TextView) control.getView().findViewById(R.id.tv_control_bed)).getCurrentTextColor();
            }
        }
        finally
        {
            // Puts the shared value back even if hosting fails.
            AppConfig.set("theme-index", stored);
        }
        // Light on the dark ground, dark on the light one.
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.color_level_8_theme_1), colours[1]);
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.color_level_8_theme_2), colours[2]);
    }

    @Test
    public void temperatureShowsTheEnabledToolsAndTheHistory()
    {
        final FragmentTemperature temperature = ScreensTestSupport.host(new FragmentTemperature());
        final TextView current = (TextView) temperature.getView().findViewById(R.id.tv_temperature_current);
        final TextView history = (TextView) temperature.getView().findViewById(R.id.tv_temperature_history);
        final float[] none = new float[0];

        temperature.setToolsEnabled(2, true, true);
        // After the two time arrays, the first float array is tool 0's reading; its lowest and
        // highest values, 20 and 190, make the range checked below.
        temperature.setTemperatureHistoric(new long[] {1, 2, 3}, new long[] {1, 2, 3},
                                           new float[] {20, 100, 190}, new float[] {200, 200, 200}, new float[] {20, 21, 22}, none,
                                           none, none, none, none, none, none, none, none, none, none, none, none, none, none, none, none,
                                           new float[] {20, 40, 58}, new float[] {60, 60, 60});
        assertTrue(history.getText().toString(), history.getText().toString().startsWith(temperature.getString(R.string.screens_temperature_history, 3)));
        assertTrue(history.getText().toString(), history.getText().toString().contains("20.0 - 190.0"));

        // A fourth sample raises the count to 4 and becomes the current line: T0 at 205.5 of 210,
        // T1 at 23 of 0, and 59 of 60 from the last pair.
        temperature.addTemperatureSample(4, 205.5f, 210f, 23f, 0f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 59f, 60f);
        final String text = current.getText().toString();
        assertTrue(text, text.contains("T0  205.5 / 210.0") && text.contains("T1  23.0 / 0.0") && text.contains("59.0 / 60.0"));
        // Only two tools are enabled, so no T2 line appears although its values were passed.
        assertFalse(text, text.contains("T2"));
        assertTrue(history.getText().toString().startsWith(temperature.getString(R.string.screens_temperature_history, 4)));

        // With one tool and the second flag false, neither T1 nor the 59.0 reading is shown.
        temperature.setToolsEnabled(1, false, true);
        assertFalse(current.getText().toString().contains("T1") || current.getText().toString().contains("59.0"));

        // clearInformations leaves the current text empty.
        temperature.clearInformations();
        assertEquals("", current.getText().toString());
    }
}

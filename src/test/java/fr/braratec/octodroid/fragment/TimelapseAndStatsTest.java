/*
 * Robolectric tests for the timelapse screen and the more-tools screen. Each test gets a fresh
 * OctoPrintServer, set operational in setUp and stopped in tearDown. Most tests open the home
 * screen, navigate by clicking views and act on the fragment's view. They then poll with await
 * until the server's recorded state or a TextView's text matches. openTimelapses passes the
 * decoded list to the home screen itself, while rendersAnUnrenderedTimelapse runs the real
 * PullService and must join its threads before the server is stopped.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static fr.braratec.octodroid.fragment.ScreensTestSupport.setText;
import static fr.braratec.octodroid.fragment.ScreensTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import stub.octoprint.OctoPrintServer;

/**
 * The timelapse screen's actions and configuration, and the more-tools screen's plugins, opened
 * from the connected home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelapseAndStatsTest
{
    private OctoPrintServer mServer;
    /**
     * Set by openTimelapses, openMoreTools or the test itself; null until one of them runs.
     */
    private MainActivity mHome;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        mServer.setState(OctoPrintServer.OPERATIONAL);
    }

    @After
    public void tearDown()
    {
        // Stopping the server here frees its address for the next test's server.
        mServer.stop();
    }

    /** The timelapse button, then the list the poll hands to the home screen. */
    private View openTimelapses() throws Exception
    {
        mHome = ScreensTestSupport.startHome(mServer, false);
        mHome.findViewById(R.id.iv_timelapses).performClick();
        // Fetches the list including unrendered entries and passes it to the home screen directly,
        // in place of the PullService poll, which these tests do not start.
        mHome.onTimelapseChanged(ApiDecode.decodeTimelapses(ApiDecode.fetchJson("timelapse?unrendered=true")));
        // The adapter fills after the call, so wait for at least one row before returning the
        // fragment's view.
        await(() -> ((ListView) mHome.findViewById(R.id.lv_timelapses)).getAdapter().getCount() > 0);
        return mHome.getFragments().getTimelapse().getView();
    }

    private void tapFirstRowThen(View root, int action)
    {
        ((ListView) root.findViewById(R.id.lv_timelapses)).performItemClick(null, 0, 0);
        // The row click opens a choice dialog. action is the index clicked in it: the tests below
        // use 0 to render and 1 to delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Test
    public void rendersAnUnrenderedTimelapse() throws Exception
    {
        // Added as unrendered; once rendered, the server lists it as gear_1.mp4.
        mServer.addTimelapse("gear_1", false);
        mHome = ScreensTestSupport.startHome(mServer, false);
        // A snapshot of the live threads, so the finally block joins only poller threads this test
        // created.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Unlike the other timelapse tests, this one relies on the running poll to refresh the
        // list after the render.
        final ServiceController<PullService> pull = FragmentFilesTest.startPullService(mHome);
        try
        {
            // The list as the poll read it.
            mHome.findViewById(R.id.iv_timelapses).performClick();
            final ListView list = (ListView) mHome.findViewById(R.id.lv_timelapses);
            await(() -> list.getAdapter().getCount() > 0);
            tapFirstRowThen(mHome.getFragments().getTimelapse().getView(), 0);
            // The clock starts once the render choice is clicked, for the timing bound below.
            final long tapped = System.currentTimeMillis();
            await(() -> mServer.getTimelapseNames(true).contains("gear_1.mp4"));

            // The poll reads the list again at once, not at its next round of lists.
            final String unrendered = mHome.getString(R.string.screens_timelapse_unrendered);
            // The first row loses its unrendered suffix only when the list is read again after the
            // render.
            await(() -> !list.getAdapter().getItem(0).toString().endsWith(unrendered));
            // Under five seconds is the bound the test takes as "at once" for the refresh that
            // follows the render.
            assertTrue(System.currentTimeMillis() - tapped < 5000L);
        }
        finally
        {
            pull.destroy();
            // Its poller ends its last round before the next test's server takes the address.
            for(Thread thread : Thread.getAllStackTraces().keySet())
            {
                // join blocks until the poller thread ends; threads seen before the service
                // started are skipped.
                if("PullService".equals(thread.getName()) && !before.contains(thread)) thread.join();
            }
        }
    }

    @Test
    public void deletesARenderedTimelapse() throws Exception
    {
        mServer.addTimelapse("cube_1.mp4", true);
        // Index 1 in the row's dialog deletes, and the server's rendered list then empties.
        tapFirstRowThen(openTimelapses(), 1);
        await(() -> mServer.getTimelapseNames(true).isEmpty());
    }

    /** The configuration editor, set to timed at 30 fps. */
    private View openTimedConfiguration() throws Exception
    {
        mServer.addTimelapse("cube_1.mp4", true);
        final View root = openTimelapses();
        // Timed mode at 30 fps is the common base that the three configuration tests change from.
        root.findViewById(R.id.rb_timelapse_timed).performClick();
        setText(root, R.id.et_timelapse_fps, "30");
        return root;
    }

    @Test
    public void savesAChangedConfiguration() throws Exception
    {
        final View root = openTimedConfiguration();
        setText(root, R.id.et_timelapse_interval, "5");
        setText(root, R.id.et_timelapse_zhop, "0.2");
        root.findViewById(R.id.btn_timelapse_save).performClick();
        // The pattern fixes the JSON key order: type directly before fps, then interval 5 as a
        // whole number followed by a comma.
        await(() -> mServer.getTimelapseConfig().toString().matches(".*\"type\":\"timed\",\"fps\":30,.*\"interval\":5,.*"));
        // The summary line refreshes only after the save round trip, so wait for it before
        // checking how it ends.
        await(() -> text(root, R.id.tv_timelapse_configuration).contains("timed, 30 fps"));
        // A timed configuration sends no Z hop: the server's stays, and shows.
        assertTrue(text(root, R.id.tv_timelapse_configuration).endsWith("interval 5 s, capture post roll true, retraction Z hop 0.0 mm"));
    }

    @Test
    public void aRefusedConfigurationIsTold() throws Exception
    {
        final View root = openTimedConfiguration();
        // An fps of 0 is sent but refused: the server keeps its initial "off" type, and the app
        // shows its generic request-failed toast.
        setText(root, R.id.et_timelapse_fps, "0");
        root.findViewById(R.id.btn_timelapse_save).performClick();
        await(() -> mHome.getString(R.string.files_request_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("off", mServer.getTimelapseConfig().get("type").getAsString());
    }

    @Test
    public void aConfigurationFieldWithoutANumberSaysSoAndSendsNothing() throws Exception
    {
        final View root = openTimedConfiguration();
        setText(root, R.id.et_timelapse_zhop, "");
        root.findViewById(R.id.btn_timelapse_save).performClick();
        // An empty field is no number, so the error is set on that EditText and the click sends
        // nothing.
        assertEquals(mHome.getString(R.string.tools_not_a_number), ((EditText) root.findViewById(R.id.et_timelapse_zhop)).getError().toString());

        // With a number there, the one configuration that reaches the server is that one.
        setText(root, R.id.et_timelapse_zhop, "0.4");
        root.findViewById(R.id.btn_timelapse_save).performClick();
        await(() -> mServer.getTimelapseConfig().get("fps").getAsInt() == 30);
        // Splitting gives one piece more than there are occurrences, so 2 means exactly one POST
        // to the timelapse endpoint: the first click sent nothing.
        assertEquals(2, mServer.getRequests().toString().split("POST /api/timelapse ").length);
    }

    /** The drawer's last row. */
    private View openMoreTools()
    {
        mHome = ScreensTestSupport.startHome(mServer, false);
        mHome.findViewById(R.id.iv_app_menu).performClick();
        final ListView rows = (ListView) mHome.findViewById(R.id.list_view);
        // The last row is the more-tools entry; its view comes from the adapter so
        // performItemClick gets a real row view.
        rows.performItemClick(rows.getAdapter().getView(rows.getCount() - 1, null, rows), rows.getCount() - 1, 0);
        // idleFor advances the main looper's clock by a second, letting delayed main-thread work
        // such as the screen switch run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return mHome.getFragments().getMoreTools().getView();
    }

    @Test
    public void moreToolsShowsThePrinterStatistics()
    {
        mServer.addFile("local", "cube.gcode", "G28\nG1 X10 Y10 F600\n");
        // A selected job at 100% completion is what the statistics line counts as one started and
        // one done job.
        mServer.selectJob("local", "cube.gcode", true);
        mServer.setJobCompletion(100);
        final View root = openMoreTools();
        // Locale.US gives today's date in plain ASCII digits, whatever the default locale.
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // (?s) lets .* cross line breaks; a later line must start with today's date, followed by
        // energy with three decimals and hours with two, e.g. "0.012 kWh, 0.50 h".
        await(() -> text(root, R.id.tv_more_tools_stats).matches("(?s).*1 started, 1 done.*\n" + today + ": \\d+\\.\\d{3} kWh, \\d+\\.\\d{2} h.*"));
        await(() -> text(root, R.id.tv_more_tools_history).contains("/plugin/printhistory/history"));
    }

    @Test
    public void moreToolsTellsWhenThePluginsAreMissing()
    {
        // With both plugins off, each text view must fall back to its own "missing" string.
        mServer.setPluginEnabled("stats", false);
        mServer.setPluginEnabled("printhistory", false);
        final View root = openMoreTools();
        await(() -> text(root, R.id.tv_more_tools_stats).equals(mHome.getString(R.string.tools_stats_missing))
                    && text(root, R.id.tv_more_tools_history).equals(mHome.getString(R.string.tools_history_missing)));
    }
}

/*
 * Hosts overlay fragments one at a time with ScreensTestSupport.host against a local
 * OctoPrintServer, then calls their setters directly and checks the views they update. Covered are
 * the streaming screen over https with a self-signed certificate, the timelapse list,
 * configuration text and player, and the two real-time visualizers' position bars. Also covered
 * are the state line of screens given only the printer state and the web browser's two targets.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.braratec.octodroid.CoreTestSupport;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.Memory$TimelapseConfig$Type;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import stub.octoprint.OctoPrintServer;

/**
 * The overlay screens as the activity hosts them: timelapses, print position, browser and the
 * screens given only the printer state.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayFragmentsTest
{
    private OctoPrintServer mServer;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    @Test
    public void streamingShowsTheWebcamOfTheServerSettingsWithProgressAndTemperatures() throws Exception
    {
        // A profile on https that trusts the server's self-signed certificate.
        mServer.stop();
        // Port 0 lets the system pick a free port. The server is restarted with https before the
        // profile is pointed at it.
        mServer = new OctoPrintServer(0, CoreTestSupport.KEY);
        mServer.setHttps(true);
        mServer.start();
        // commit writes the SSL and auto-trust settings at once, before useServer points the
        // profile at the server.
        PreferencesManager.getOctoPrintProfiles(RuntimeEnvironment.getApplication()).edit()
                          .putBoolean("enable-ssl", true).putBoolean("auto-trust-cert", true).commit();
        CoreTestSupport.useServer(RuntimeEnvironment.getApplication(), mServer);
        final FragmentStreaming streaming = ScreensTestSupport.host(new FragmentStreaming());
        final ImageView picture = (ImageView) streaming.getView().findViewById(R.id.iv_streaming_picture);
        // The webcam picture is loaded in the background, so the test waits until a drawable
        // appears.
        await(() -> picture.getDrawable() != null);

        streaming.setPrintGcodeProgress(500);
        streaming.setPrintTimeProgress(1200);
        assertEquals(500, ((ProgressBar) streaming.getView().findViewById(R.id.pb_streaming_gcode)).getProgress());
        // A time progress of 1200 reads back as 1000, because a ProgressBar caps its value at its
        // maximum; the gcode value of 500 is below that cap and stays as given.
        assertEquals(1000, ((ProgressBar) streaming.getView().findViewById(R.id.pb_streaming_time)).getProgress());
        streaming.setRemainingTime(-1);
        // A negative remaining time shows the end_time_empty text instead of a time.
        assertEquals(streaming.getString(R.string.end_time_empty), ((TextView) streaming.getView().findViewById(R.id.tv_streaming_remaining_time)).getText().toString());
        streaming.setTemperatures(200f, 210f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 55f, 60f);
        final String temperatures = ((TextView) streaming.getView().findViewById(R.id.tv_streaming_temperatures)).getText().toString();
        // The first pair shows as T0 200.0/210.0 and the last pair as 55.0/60.0. The all-zero
        // pairs in between produce no T1 entry.
        assertTrue(temperatures, temperatures.contains("T0 200.0/210.0") && !temperatures.contains("T1") && temperatures.contains("55.0/60.0"));

        // Stopped when the screen goes.
        streaming.getFragmentManager().beginTransaction().remove(streaming).commitNow();
    }

    @Test
    public void timelapseListsConfiguresAndStopsItsVideo() throws Exception
    {
        // One rendered and one unrendered timelapse, so the list covers both kinds.
        mServer.addTimelapse("cube_20240101.mp4", true);
        mServer.addTimelapse("gear_20240102", false);
        final FragmentTimelapse timelapse = ScreensTestSupport.host(new FragmentTimelapse());
        final ListView list = (ListView) timelapse.getView().findViewById(R.id.lv_timelapses);
        final View video = timelapse.getView().findViewById(R.id.vv_timelapse);

        // The list is decoded from the server's own reply, with unrendered ones included, which
        // gives two entries.
        timelapse.setTimelapses(ApiDecode.decodeTimelapses(ApiDecode.fetchJson("timelapse?unrendered=true")));
        assertEquals(2, list.getAdapter().getCount());

        Memory.Timelapse.setConfig(Memory$TimelapseConfig$Type.TIMED, 25, 5, 10, true, 0.2);
        timelapse.fillConfiguration();
        final String config = ((TextView) timelapse.getView().findViewById(R.id.tv_timelapse_configuration)).getText().toString();
        // The 25 appears as the frame rate and the 10 as the interval in the configuration text.
        assertTrue(config, config.contains("timed") && config.contains("25 fps") && config.contains("interval 10"));

        // The rendered one plays when asked; stopVideoInner stops and hides the player.
        for(int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Only entries without the unrendered label are clicked. Their dialog's first item
            // starts playback.
            if(!list.getAdapter().getItem(i).toString().contains(timelapse.getString(R.string.screens_timelapse_unrendered)))
            {
                list.performItemClick(null, i, i);
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            }
        }
        assertEquals(View.VISIBLE, video.getVisibility());
        // stopVideoInner is called directly, and its effect is seen as the player being hidden.
        timelapse.stopVideoInner();
        assertEquals(View.GONE, video.getVisibility());

        timelapse.clearInformations();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void visualizersFollowThePrintPosition()
    {
        final FragmentRealTimeVisualizer visualizer = ScreensTestSupport.host(new FragmentRealTimeVisualizer());
        visualizer.setPrintInformationPosition(512, 2048, 90);
        // Position 512 of 2048 is a quarter, so a bar scaled to 1000 reads 250. The time left
        // shows because a time was given.
        assertEquals(250, ((ProgressBar) visualizer.getView().findViewById(R.id.pb_visualizer_position)).getProgress());
        assertEquals(View.VISIBLE, visualizer.getView().findViewById(R.id.tv_visualizer_time_left).getVisibility());

        final FragmentRightPanelRealTimeVisualizer panel = ScreensTestSupport.host(new FragmentRightPanelRealTimeVisualizer());
        panel.setPrintInformationPosition(2048, 2048);
        assertEquals(1000, ((ProgressBar) panel.getView().findViewById(R.id.pb_visualizer_position)).getProgress());
        // The panel's setter takes no time, so its time-left view stays hidden.
        assertEquals(View.GONE, panel.getView().findViewById(R.id.tv_visualizer_time_left).getVisibility());
        panel.setPrintInformationPosition(0, 0);
        // A zero total gives the printed_empty text instead of a ratio.
        assertEquals(panel.getString(R.string.printed_empty), ((TextView) panel.getView().findViewById(R.id.tv_visualizer_position)).getText().toString());

        // These screens get only the printer state, and each writes it to its state line.
        for(OctoFragmentImpl screen : new OctoFragmentImpl[] {new FragmentSlicer(), new FragmentSlicerEditProfile(), new FragmentMoreTools()})
        {
            ScreensTestSupport.host(screen).setPrinterState("Printing");
            assertEquals("Printing", ((TextView) screen.getView().findViewById(R.id.tv_state_screen_state)).getText().toString());
        }
    }

    @Test
    public void browserOpensTheWebSiteRequestedBeforeAttachAndTheServerInterface()
    {
        final FragmentWebBrowser browser = new FragmentWebBrowser();
        // Asked before the fragment is hosted, so the request is held and the page loads once the
        // view exists.
        browser.startPrintoidWebSite();
        ScreensTestSupport.host(browser);
        final WebView web = (WebView) browser.getView().findViewById(R.id.wv_web_browser);
        assertEquals(browser.getString(R.string.screens_web_site_url), shadowOf(web).getLastLoadedUrl());

        browser.startOctoPrintWebInterface();
        // The interface URL is built from the server's host and port. A trailing slash is removed
        // before comparing.
        assertEquals("http://" + mServer.getHostPort(), shadowOf(web).getLastLoadedUrl().replaceAll("/$", ""));
    }
}

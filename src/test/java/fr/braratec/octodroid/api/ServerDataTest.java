/*
 * Runs the app's API decoders, senders, downloader and plugin wrappers against a local
 * OctoPrintServer that each test seeds, then checks the models and the static Memory state they
 * leave behind. setUp starts a fresh server and points the app's connection settings at it, and
 * tearDown stops it, so no test sees another's files, timelapses or plugin switches. Several tests
 * first connect and start a print through ApiSend, because the server reports job statistics and
 * temperature history only after that. Results that arrive on other threads are awaited with
 * CoreTestSupport.await, or by joining the download.
 */
package fr.braratec.octodroid.api;

import static fr.braratec.octodroid.CoreTestSupport.KEY;
import static fr.braratec.octodroid.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import fr.braratec.octodroid.CoreTestSupport;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.file.FileDetails;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.file.FolderDetails;
import fr.braratec.octodroid.api.http.ClientConnection;
import fr.braratec.octodroid.api.plugin.history.PrintHistoryPlugin;
import fr.braratec.octodroid.api.plugin.powersupply.PSUPlugin;
import fr.braratec.octodroid.api.plugin.powersupply.TPLinkPlugin;
import fr.braratec.octodroid.api.plugin.stats.PrinterStats;
import fr.braratec.octodroid.api.plugin.stats.PrinterStatsPlugin;
import fr.braratec.octodroid.api.plugin.stats.PrinterStatsPlugin$OnPrinterStatsListener;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;
import fr.braratec.octodroid.api.timelapse.TimelapseRendered;
import fr.braratec.octodroid.api.timelapse.TimelapseUnrendered;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.octoprint.OctoPrintServer;

/**
 * What the app reads from the stand-in: the file, folder and timelapse models, the temperature
 * history, downloads, the plugins, and the errors of the connection check.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest
{
    /**
     * Robolectric's application context, passed to every Api call and used to look up the expected
     * error strings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private OctoPrintServer mServer;

    @Before
    public void setUp() throws Exception
    {
        mServer = CoreTestSupport.startServer();
        // Points the app's connection settings at this server; this has to happen before any Api
        // call in the test.
        CoreTestSupport.useServer(mContext, mServer);
    }

    @After
    public void tearDown()
    {
        // Runs even when an assertion failed, so the server never outlives its test.
        mServer.stop();
    }

    @Test
    public void fileAndFolderModelsFromTheServer() throws Exception
    {
        mServer.addFile("local", "cube.gcode", "G1 X10 Y10 E1\nG1 X20 Y20 E2\nG1 Z0.3\n");
        mServer.addFolder("parts");
        // The slash places this file inside the folder added above, and the ~ in its name is
        // matched by its bare name further down.
        mServer.addFile("local", "parts/clip~1.gcode", "G1 X1\n");
        assertTrue(ApiSend.connect(mContext, "true", "true", "115200", null));
        assertTrue(ApiSend.printFile(mContext, "cube.gcode", "local"));
        // Connecting, printing cube.gcode and marking the job complete gives the server one
        // finished print, which the success count and ratio below read.
        mServer.setJobCompletion(100);
        // Version and printer profiles are decoded before the file list, so the per-profile print
        // time read below has a current profile to match.
        ApiDecode.decodeVersion(ApiDecode.fetchJson("version"));
        ApiDecode.decodePrinterProfiles(ApiDecode.fetchJson("printerprofiles"));

        // recursive=true also returns the folder's children, so the nested file can be found.
        List<FileObject> files = ApiDecode.decodeFiles(ApiDecode.fetchJson("files?recursive=true"));

        FileDetails cube = ApiGet.retrieveFile("cube.gcode", files);
        assertNotNull(cube);
        assertTrue(cube.isMachineCodeFile());
        assertEquals(FileObject.ORIGIN_LOCAL, cube.getOrigin());
        // Only a lower bound is asserted, since the estimate comes from the server.
        assertTrue(cube.getEstimatedPrintTime() >= 60);
        assertEquals(1, cube.getNumberSuccess());
        // One success out of one print gives a ratio of 1.
        assertEquals(1f, cube.getSuccessRatio(), 1e-6);
        assertTrue(cube.getAveragePrintTimeForCurrentProfile() > 0);
        // The folder may come first or second, so the index is chosen by type rather than assumed.
        FolderDetails parts = (FolderDetails) files.get(files.get(0) instanceof FolderDetails ? 0 : 1);
        assertEquals("parts", parts.getName());
        // retrieveFile looks inside folders: it finds the nested file by its bare name, and the
        // path keeps the folder prefix.
        FileDetails clip = ApiGet.retrieveFile("clip~1.gcode", files);
        assertEquals("parts/clip~1.gcode", clip.getPath());
        // An unknown name gives null.
        assertNull(ApiGet.retrieveFile("missing.gcode", files));

        // The watch gets the same keys it reads.
        assertEquals(cube.getEstimatedPrintTime(), cube.toJSON().getInt("estimatedPrintTime"));
    }

    @Test
    public void timelapseModelsAndConfigurationFromTheServer() throws Exception
    {
        // The flag makes the first entry rendered and the second unrendered, matching the classes
        // cast to below.
        mServer.addTimelapse("cube_2.mpg", true);
        mServer.addTimelapse("clip_1.mpg", false);
        // Sends a TIMED config with 24 fps, post roll on and interval 7, the values
        // Memory.Timelapse must hold afterwards; the 3 and 0 arguments are not checked.
        assertTrue(ApiSend.sendTimelapseConfig(mContext, Memory$TimelapseConfig$Type.TIMED, 24, 3, true, 7, 0));

        // unrendered=true adds the unrendered entries, which follow the rendered one in the
        // decoded list.
        List<TimelapseObject> list = ApiDecode.decodeTimelapses(ApiDecode.fetchJson("timelapse?unrendered=true"));

        assertEquals(2, list.size());
        TimelapseRendered rendered = (TimelapseRendered) list.get(0);
        assertEquals("cube_2.mpg", rendered.getOctoPrintName());
        // The URL is the server's base URL followed by the timelapse download path.
        assertEquals(mServer.getBaseUrl() + "/downloads/timelapse/cube_2.mpg", rendered.getUrl());
        TimelapseUnrendered unrendered = (TimelapseUnrendered) list.get(1);
        // The unrendered name is cut to its base, so clip_1.mpg gives clip.
        assertEquals("clip", unrendered.getFileName());
        assertTrue(unrendered.getBytes() > 0);
        assertEquals(Memory$TimelapseConfig$Type.TIMED, Memory.Timelapse.getType());
        assertEquals(24, Memory.Timelapse.getFps());
        assertEquals(7, Memory.Timelapse.getInterval());
        assertTrue(Memory.Timelapse.isCapturePostRoll());
    }

    @Test
    public void temperatureHistoryKeepsTheNewestSamples() throws Exception
    {
        // With the printer closed the decoder returns false.
        assertFalse("the server has no history while the printer is closed", ApiDecode.decodeTempHistoric(5));
        assertTrue(ApiSend.connect(mContext, "true", "true", "115200", null));
        assertTrue(ApiSend.setBedTemperature(mContext, "60"));
        mServer.setSpeed(200);
        // The raised speed and the short sleep let the server build up history before it is read.
        Thread.sleep(100);

        // Asks for the last 5 samples, which sets the length of every array checked below.
        assertTrue(ApiDecode.decodeTempHistoric(5));

        long[] times = Memory.TemperatureHistoric.getToolsTimestamp();
        assertEquals(5, times.length);
        // Timestamps run oldest first, so index 4 is the newest.
        assertTrue(times[0] < times[4]);
        // The newest bed target is the 60 set above.
        assertEquals(60f, Memory.TemperatureHistoric.Bed.getTarget()[4], 1e-6);
        // Tool history holds one array per tool slot (10 here), each with the 5 samples.
        assertEquals(10, Memory.TemperatureHistoric.Tool.getActual().length);
        assertEquals(5, Memory.TemperatureHistoric.Tool.getActual()[9].length);
    }

    @Test
    public void downloadSavesTheFileButNoErrorPage() throws Exception
    {
        mServer.addFile("local", "cube.gcode", "G28\nG1 X1\n");
        // Relative to external storage: the file lands at that root, plus this folder, plus its
        // name.
        String folder = "/Printoid/downloads/";
        Listener ok = new Listener();
        // join blocks until the download has finished, so the listener's result is set before the
        // asserts.
        ApiDownload.downloadFile(ClientConnection.getOkHttpClient(), Memory$User.getIp(),
                ClientConnection.getFixedPath(Memory$User.getIp(), "/downloads/files/local/cube.gcode"), "cube.gcode", null, null, folder, ok).join();
        File saved = new File(Environment.getExternalStorageDirectory() + folder + "cube.gcode");
        // On success the listener receives the full path of the saved file.
        assertEquals(saved.getPath(), ok.result);
        // The bytes on disk are exactly the content added to the server.
        assertEquals("G28\nG1 X1\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII));

        Listener missing = new Listener();
        ApiDownload.downloadFile(ClientConnection.getOkHttpClient(), Memory$User.getIp(),
                ClientConnection.getFixedPath(Memory$User.getIp(), "/downloads/files/local/gone.gcode"), "gone.gcode", null, null, folder, missing).join();
        // A missing file is reported as an error code, and the server's error page is not saved.
        assertEquals("error:-5", missing.result);
        assertFalse(new File(Environment.getExternalStorageDirectory() + folder + "gone.gcode").exists());
    }

    @Test
    public void statsAndHistoryPlugins() throws Exception
    {
        mServer.addFile("local", "cube.gcode", "G1 X1\n");
        assertTrue(ApiSend.connect(mContext, "true", "true", "115200", null));
        assertTrue(ApiSend.printFile(mContext, "cube.gcode", "local"));
        // Synchronized because the stats callbacks run off the test thread.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        PrinterStatsPlugin stats = new PrinterStatsPlugin(mContext, new PrinterStatsPlugin$OnPrinterStatsListener()
        {
            @Override public void onPrinterStatsReceived(PrinterStats s) { events.add(s.toString()); }
            @Override public void onPrinterStatsError(Api$HttpError error) { events.add("error:" + error); }
        });

        assertTrue(stats.isAvailable());
        stats.getPrinterStats();
        // getPrinterStats answers only through the listener, so the test waits for the first
        // event.
        await(() -> !events.isEmpty());
        // The print started above appears as one started job.
        assertTrue(events.get(0), events.get(0).contains("started=1"));
        assertTrue(new PrintHistoryPlugin(mContext).isAvailable());

        // With both plugins disabled, availability turns false and a stats request ends in the
        // error callback with HTTP_ERROR.
        mServer.setPluginEnabled("stats", false);
        mServer.setPluginEnabled("printhistory", false);
        assertFalse(stats.isAvailable());
        stats.getPrinterStats();
        await(() -> events.size() == 2);
        assertEquals("error:HTTP_ERROR", events.get(1));
        assertFalse(new PrintHistoryPlugin(mContext).isAvailable());
    }

    @Test
    public void powerSupplyAndSmartPlugToggles()
    {
        // A real activity is needed because the toggles show dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PSUPlugin psu = new PSUPlugin(activity);
        assertTrue(psu.isAvailable());
        assertFalse(Memory.PSUPlugin.psu.isON());

        // Switching on asks for nothing: the server and the Memory copy both turn on.
        psu.togglePSUSafe(activity);
        await(() -> mServer.isPsuOn() && Memory.PSUPlugin.psu.isON());
        // Switching off asks first.
        psu.togglePSUSafe(activity);
        // Switching off shows a confirmation and changes nothing until it is answered.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.psu_off_confirm_msg), shadowOf(confirm).getMessage().toString());
        assertTrue(mServer.isPsuOn());
        // The positive button turns the supply off on the server and in Memory.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !mServer.isPsuOn() && !Memory.PSUPlugin.psu.isON());

        TPLinkPlugin plug = new TPLinkPlugin(activity);
        assertTrue(plug.isAvailable());
        plug.toggleTPLinkSafe(activity);
        await(() -> mServer.isPlugOn() && Memory.TPLinkPlugin.tpLink.isON());
        // The plug follows the same rule; this time the negative button cancels, and after the
        // main looper runs the plug is still on.
        plug.toggleTPLinkSafe(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mServer.isPlugOn());

        // Disabling psucontrol on the server makes both the wrapper and the Memory copy report
        // unavailable.
        mServer.setPluginEnabled("psucontrol", false);
        assertFalse(psu.isAvailable());
        assertFalse(Memory.PSUPlugin.psu.isAvailable());
    }

    @Test
    public void connectionCheckNamesTheFailure() throws Exception
    {
        // host:port without a scheme, the form both check calls take.
        String host = mServer.getHostPort();
        // A valid key returns the connection JSON and stores the current state, which is Closed
        // before any connect.
        assertTrue(Api.checkIPWithServer(mContext, host, KEY).contains("\"current\""));
        assertEquals("Closed", Memory.Connection.Current.getState());
        // A wrong key and an empty key give different error strings.
        assertEquals(mContext.getString(R.string.connector_error_invalid_api_key), Api.checkIPWithServer(mContext, host, "WRONG"));
        assertEquals(mContext.getString(R.string.connector_error_missing_api_key), Api.checkIPWithServer(mContext, host, ""));
        // checkAPIWithServer only answers true or false.
        assertTrue(Api.checkAPIWithServer(mContext, host, KEY));
        assertFalse(Api.checkAPIWithServer(mContext, host, "WRONG"));
        // With basic auth required, even the valid key is refused as unauthorized.
        mServer.setBasicAuth("maker", "pwd");
        assertEquals(mContext.getString(R.string.connector_error_unauthorized), Api.checkIPWithServer(mContext, host, KEY));
        mServer.stop();
        // With the server down, the text starts with the connectivity error, and more detail may
        // follow it.
        assertTrue(Api.checkIPWithServer(mContext, host, KEY).startsWith(mContext.getString(R.string.connector_error_connectivity_response)));
    }

    /**
     * Keeps the outcome of the last download, either the saved path or "error:" plus the code;
     * volatile because the download thread writes it.
     */
    private static class Listener implements ApiDownload$OnFileDownloadStatus
    {
        volatile String result;

        @Override public void onProgress(int percentage) { }
        @Override public void onFileDownloadStart() { }
        @Override public void onFileDownloaded(String filePath) { result = filePath; }
        @Override public void onFileDownloadError(int errorCode) { result = "error:" + errorCode; }
    }
}

/*
 * Exercises the files screen of MainActivity in landscape, against a local OctoPrintServer that
 * holds a "parts" folder and a two-line cube.gcode. Tests tap a row through act(), which picks an
 * action by its string in the row's dialog, or tap a screen button. Where a name is asked, they
 * fill it in through type(). They then wait until the request the server recorded, the server's
 * file set and the refreshed list rows agree. startPullService, files and act are static and
 * package-visible so other screen tests can reuse them. tearDown destroys the polling service
 * before stopping the server.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
import stub.octoprint.OctoPrintServer;

/**
 * The files screen of the home screen, connected to the OctoPrint stand-in through the polling
 * service: each action of a file or folder, the new folder and the upload through the picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FragmentFilesTest
{
    private OctoPrintServer mServer;
    private MainActivity mHome;
    private ServiceController<PullService> mPull;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        mServer.setState(OctoPrintServer.OPERATIONAL);
        mServer.addFolder("parts");
        mServer.addFile("local", "cube.gcode", "G28\nG1 X10 Y10 F600\n");
        // The home screen only asks for the polling service. startPullService builds it so the
        // list gets filled.
        mHome = ScreensTestSupport.startHome(mServer, false);
        mPull = startPullService(mHome);
    }

    @After
    public void tearDown()
    {
        mPull.destroy();
        mServer.stop();
    }

    /**
     * The home screen connected to the server, the polling service the home screen asked for
     * running (as the platform runs it).
     */
    static ServiceController<PullService> startPullService(final MainActivity home)
    {
        // A one-element array lets the lambda keep the found intent across polls, since it can
        // only capture effectively final locals.
        final Intent[] start = new Intent[1];
        await(() -> {
            // Each call returns the next started service intent in turn. Intents for other
            // services are skipped, and the PullService one is kept once seen.
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if(next != null && PullService.class.getName().equals(next.getComponent().getClassName()))
            {
                start[0] = next;
            }
            // Waiting for Operational as well ensures the service starts against a home screen
            // that is already connected.
            return start[0] != null && "Operational".equals(home.mPrinterState);
        });
        // The service is built from the captured intent, so it receives exactly what the activity
        // asked for, then created and started with start id 1.
        return Robolectric.buildService(PullService.class, start[0]).create().startCommand(0, 1);
    }

    static ListView files(MainActivity home)
    {
        // Looked up on every call, because the list is rebuilt as the screen refreshes.
        return (ListView) home.getFragments().getFiles().getView().findViewById(R.id.lv_files);
    }

    private static int row(ListView list, String start)
    {
        // Returns the first row whose text starts with the prefix, or -1. Callers pass file
        // prefixes with a trailing space (for example "cube.gcode ") and folders with their slash
        // ("parts/").
        for(int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if(list.getAdapter().getItem(i).toString().startsWith(start))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Taps the row that starts with that text, once the list shows it, and the action in the
     * dialog.
     */
    static void act(MainActivity home, String start, int action)
    {
        // The row index is computed again after the wait, since a refresh can move rows. The click
        // passes no view and id 0.
        await(() -> row(files(home), start) >= 0);
        files(home).performItemClick(null, row(files(home), start), 0);
        // The row's action menu is the latest dialog. Actions are matched by their resolved
        // string, so the order of the menu items does not matter.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for(int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
        {
            if(home.getString(action).equals(dialog.getListView().getAdapter().getItem(i)))
            {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // A missing action fails with its text rather than silently doing nothing.
        throw new AssertionError("no action " + home.getString(action));
    }

    /** Types the name in the dialog that asks for it and validates. */
    private static void type(String name)
    {
        // The name dialog's custom view is the EditText. Its positive button submits whatever text
        // was set, including an empty one.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void awaitRequest(String request)
    {
        // The whole request list is searched as one string. The list is also handed to await
        // together with the condition.
        fr.braratec.octodroid.CoreTestSupport.await(() -> mServer.getRequests().toString().contains(request), mServer.getRequests());
    }

    @Test
    public void selectThenPrintFromThePrintScreen()
    {
        // Select loads the file without printing, so play must turn enabled on the print screen
        // only after the poll reports the job file.
        act(mHome, "cube.gcode ", R.string.files_action_select);
        // The expected body is the exact JSON text the server recorded, with its newlines and
        // two-space indentation.
        awaitRequest("POST /api/files/local/cube.gcode {\n  \"command\": \"select\",\n  \"print\": false\n}");
        final android.view.View play = mHome.getFragments().getPrint().getView().findViewById(R.id.iv_play_print);
        // Each check advances the main looper by a second so the poll's results reach the print
        // screen.
        await(() -> { shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); return play.isEnabled(); });
        assertEquals("cube.gcode", mServer.getJobFile());

        play.performClick();
        await(() -> OctoPrintServer.PRINTING.equals(mServer.getState()));
    }

    @Test
    public void printInOneStep()
    {
        // The print action sends the same select request with "print" set to true, and the server
        // goes straight to printing.
        act(mHome, "cube.gcode ", R.string.files_action_print);
        awaitRequest("POST /api/files/local/cube.gcode {\n  \"command\": \"select\",\n  \"print\": true\n}");
        await(() -> OctoPrintServer.PRINTING.equals(mServer.getState()));
        assertEquals("cube.gcode", mServer.getJobFile());
    }

    @Test
    public void moveToATypedFolder()
    {
        act(mHome, "cube.gcode ", R.string.files_action_move);
        type("parts");
        // The typed name becomes the destination of the move request. The list must then show the
        // file under "parts/".
        awaitRequest("POST /api/files/local/cube.gcode {\n  \"command\": \"move\",\n  \"destination\":\"parts\"\n}");
        await(() -> row(files(mHome), "parts/cube.gcode ") >= 0);
        assertTrue(mServer.hasFile("local", "parts/cube.gcode"));
    }

    @Test
    public void deleteAFileAndAFolder()
    {
        act(mHome, "cube.gcode ", R.string.files_action_delete);
        // Deletion counts only when the server no longer has the file and the list has dropped its
        // row; a toast confirms it.
        await(() -> !mServer.hasFile("local", "cube.gcode") && row(files(mHome), "cube.gcode ") < 0);
        assertEquals(mHome.getString(R.string.file_delete_ok), ShadowToast.getTextOfLatestToast());

        // The folder row is found by its "parts/" prefix. Its deletion sends DELETE on the folder
        // path and shows the folder toast.
        act(mHome, "parts/", R.string.files_action_delete);
        await(() -> !mServer.hasFile("local", "parts") && row(files(mHome), "parts/") < 0);
        assertEquals(mHome.getString(R.string.folder_delete_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().contains("DELETE /api/files/local/parts"));
    }

    @Test
    public void createAFolder()
    {
        mHome.getFragments().getFiles().getView().findViewById(R.id.bt_files_new_folder).performClick();
        type("jobs");
        // A new folder is posted as a form field, recorded as {foldername=jobs}, not as JSON.
        awaitRequest("POST /api/files/local {foldername=jobs}");
        await(() -> row(files(mHome), "jobs/") >= 0);
        assertTrue(mServer.listFiles("local").contains("jobs/"));
    }

    @Test
    public void downloadQueuesTheServerFile() throws Exception
    {
        // Download does not fetch anything itself. It queues exactly one DownloadManager request
        // for the server's /downloads/files/local/ path.
        act(mHome, "cube.gcode ", R.string.files_action_download);
        final DownloadManager manager = (DownloadManager) mHome.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        final Uri uri = shadowOf(shadowOf(manager).getRequest(0)).getUri();
        assertEquals("http://" + mServer.getHostPort() + "/downloads/files/local/cube.gcode", uri.toString());

        // The stand-in serves the file there.
        try(InputStream in = new URL(uri.toString()).openStream())
        {
            // The "\\A" delimiter makes Scanner return the whole stream as one token, so the
            // entire file is compared.
            assertEquals("G28\nG1 X10 Y10 F600\n", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void uploadThroughThePicker() throws Exception
    {
        // The upload button switches the files screen to full screen and starts a GET_CONTENT
        // picker for a result.
        mHome.getFragments().getFiles().getView().findViewById(R.id.bt_files_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mHome.getFragments().getFiles().isFullScreen());
        final ShadowActivity.IntentForResult picker = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // A file written under the app's files directory is handed back as the picker's result
        // through a file Uri.
        final File picked = new File(mHome.getFilesDir(), "part.gcode");
        try(FileOutputStream out = new FileOutputStream(picked))
        {
            out.write("G28\n".getBytes("UTF-8"));
        }
        // receiveResult delivers the picked Uri to the activity, which must upload it and list
        // "part.gcode".
        shadowOf(mHome).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> mServer.hasFile("local", "part.gcode") && row(files(mHome), "part.gcode ") >= 0);
    }

    @Test
    public void refusalsOfTheServerAreShown()
    {
        act(mHome, "cube.gcode ", R.string.files_action_move);
        // Moving into a folder that does not exist is refused by the server, and the screen shows
        // files_request_failed as a toast.
        type("nowhere/cube.gcode");
        await(() -> mHome.getString(R.string.files_request_failed).equals(ShadowToast.getTextOfLatestToast()));

        mHome.getFragments().getFiles().getView().findViewById(R.id.bt_files_new_folder).performClick();
        // "parts" already exists, so the server answers 409 and the status line shows
        // files_folder_error with that code.
        type("parts");
        final String exists = mHome.getString(R.string.files_folder_error, 409);
        await(() -> exists.equals(ScreensTestSupport.text(mHome.getFragments().getFiles().getView(), R.id.tv_files_status)));

        // The next folder made clears the line.
        mHome.getFragments().getFiles().getView().findViewById(R.id.bt_files_new_folder).performClick();
        type("jobs");
        await(() -> ScreensTestSupport.text(mHome.getFragments().getFiles().getView(), R.id.tv_files_status).isEmpty());
    }

    @Test
    public void emptyNamesAreRefused()
    {
        // An empty name is refused both for a new folder and for a move. The status line shows
        // files_name_empty, and no /api/files request reaches the server.
        mHome.getFragments().getFiles().getView().findViewById(R.id.bt_files_new_folder).performClick();
        type("");
        act(mHome, "cube.gcode ", R.string.files_action_move);
        type("");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mHome.getString(R.string.files_name_empty), ScreensTestSupport.text(mHome.getFragments().getFiles().getView(), R.id.tv_files_status));
        assertFalse(mServer.getRequests().toString(), mServer.getRequests().toString().contains("/api/files"));
    }
}

/*
 * Exercises the slicer and slicer profile editor screens of MainActivity against a local
 * OctoPrintServer. setUp sets the server to OPERATIONAL, adds model.stl, registers a draft cura
 * profile through ApiSend, and starts the home screen and its PullService. It then opens the
 * slicer from the file's slice action and waits until the profile spinner holds two entries and
 * Memory.Printer has a current profile. Tests act on the fragments' views, then use await to poll
 * for requests or files recorded by the server, or for a toast text.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.Memory;
import stub.octoprint.OctoPrintServer;

/**
 * The slicer screens of the home screen, opened from a model file of the files screen, against the
 * OctoPrint stand-in: slicing, adding and deleting a slicer profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FragmentSlicerTest
{
    private OctoPrintServer mServer;
    private MainActivity mHome;
    private ServiceController<PullService> mPull;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        mServer.setState(OctoPrintServer.OPERATIONAL);
        mServer.addFile("local", "model.stl", "solid model\nendsolid model\n");
        // ApiSend reports success as true, so setUp fails here if the draft profile could not be
        // created.
        assertTrue(ApiSend.addSlicerProfile(RuntimeEnvironment.getApplication(), "cura", "draft", "{}"));
        mHome = ScreensTestSupport.startHome(mServer, false);
        mPull = FragmentFilesTest.startPullService(mHome);

        // The model file's slice action opens the slicer, once the slicers are known.
        FragmentFilesTest.act(mHome, "model.stl ", R.string.files_action_slice);
        assertTrue(mHome.getActions().mSlicerShowing);
        // In these tests, position 1 of this spinner is the draft profile.
        await(() -> ((Spinner) view(mHome.getFragments().getSlicer(), R.id.sp_slicer_profile)).getCount() == 2);
        // The slice names the server's current printer profile, which the poll reads too.
        await(() -> Memory.Printer.getCurrentProfile() != null);
    }

    @After
    public void tearDown()
    {
        // Stopped in reverse order of startup: the service goes before the server it talks to.
        mPull.destroy();
        mServer.stop();
    }

    /**
     * Typed on the support Fragment, so it works for both the slicer and the profile editor.
     */
    private static View view(android.support.v4.app.Fragment fragment, int id)
    {
        return fragment.getView().findViewById(id);
    }

    /** The slicer profile editor, opened from the slicer. */
    private FragmentSlicerEditProfile openEditor()
    {
        // Opens the editor from the slicer's profiles button and waits for its own profile spinner
        // to fill, just as setUp does for the slicer.
        view(mHome.getFragments().getSlicer(), R.id.bt_slicer_profiles).performClick();
        assertTrue(mHome.getActions().mSlicerEditProfileShowing);
        final FragmentSlicerEditProfile editor = mHome.getFragments().getSlicerEditProfile();
        await(() -> ((Spinner) view(editor, R.id.sp_slicer_profile)).getCount() == 2);
        return editor;
    }

    @Test
    public void slicesAModelWithTheChosenProfile()
    {
        final FragmentSlicer slicer = mHome.getFragments().getSlicer();
        // The default G-code name comes from the model name: model.stl becomes model.gco.
        assertEquals("model.gco", ScreensTestSupport.text(slicer.getView(), R.id.et_slicer_gcode));
        ((Spinner) view(slicer, R.id.sp_slicer_profile)).setSelection(1);
        ((Spinner) view(slicer, R.id.sp_slicer_after)).setSelection(1);
        // Profile position 1 is draft, and after-slice choice 1 asks for selection, as "select":
        // true in the recorded request shows.
        view(slicer, R.id.bt_slicer_slice).performClick();

        await(() -> mServer.hasFile("local", "model.gco"));
        // The printer profile in the body is the server's current one, _default, which setUp
        // waited for.
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().contains("POST /api/files/local/model.stl {\n  \"command\": \"slice\",\n"
                + "  \"slicer\": \"cura\",\n  \"gcode\": \"model.gco\",\n  \"printerProfile\": \"_default\",\n  \"profile\": \"draft\",\n"
                + "  \"select\": true\n}"));
        // Because of the select option, the sliced file becomes the server's job file.
        assertEquals("model.gco", mServer.getJobFile());
        await(() -> slicer.getString(R.string.slicer_started, "model.stl").equals(ShadowToast.getTextOfLatestToast()));

        // Back to the dashboard, where the files screen shows the G-code file.
        mHome.onBackPressed();
        assertFalse(mHome.getActions().mSlicerShowing);
        // The files screen now lists two entries, the model and its G-code.
        await(() -> FragmentFilesTest.files(mHome).getAdapter().getCount() == 2);
    }

    @Test
    public void reopenedTheFormStartsAfresh()
    {
        final FragmentSlicer slicer = mHome.getFragments().getSlicer();
        // Both the name and the after-slice choice are changed, so the reopen can show that each
        // goes back to its default.
        ScreensTestSupport.setText(slicer.getView(), R.id.et_slicer_gcode, "model_fine.gco");
        ((Spinner) view(slicer, R.id.sp_slicer_after)).setSelection(1);
        mHome.onBackPressed();

        FragmentFilesTest.act(mHome, "model.stl ", R.string.files_action_slice);
        // Idling lets the reopened slicer refill its form before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("model.gco", ScreensTestSupport.text(slicer.getView(), R.id.et_slicer_gcode));
        assertEquals(0, ((Spinner) view(slicer, R.id.sp_slicer_after)).getSelectedItemPosition());
    }

    @Test
    public void addsAProfile()
    {
        final FragmentSlicerEditProfile editor = openEditor();
        ScreensTestSupport.setText(editor.getView(), R.id.et_slicer_profile_name, "fine");
        view(editor, R.id.bt_slicer_profile_add).performClick();

        // Adding sends a PUT named after the typed name, and the server then lists the profile
        // under cura.
        await(() -> mServer.getSlicerProfiles("cura").contains("fine"));
        final String requests = mServer.getRequests().toString();
        assertTrue(requests, requests.contains("PUT /api/slicing/cura/profiles/fine {\n  \"displayName\": \"fine\",\n  \"data\":{\n"));
        await(() -> editor.getString(R.string.slicer_profile_added, "fine").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deletesAProfile()
    {
        final FragmentSlicerEditProfile editor = openEditor();
        ((Spinner) view(editor, R.id.sp_slicer_profile)).setSelection(1);
        view(editor, R.id.bt_slicer_profile_delete).performClick();

        // Deleting position 1 removes draft from the server through a DELETE on its path.
        await(() -> !mServer.getSlicerProfiles("cura").contains("draft"));
        assertTrue(mServer.getRequests().toString(), mServer.getRequests().contains("DELETE /api/slicing/cura/profiles/draft"));
        await(() -> editor.getString(R.string.slicer_profile_deleted, "draft").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyNamesAreRefused()
    {
        final String name = mHome.getString(R.string.files_name_empty);
        // Clearing the records first means only requests made during this test are checked at the
        // end.
        mServer.clearRecords();
        final FragmentSlicer slicer = mHome.getFragments().getSlicer();
        ScreensTestSupport.setText(slicer.getView(), R.id.et_slicer_gcode, "");
        view(slicer, R.id.bt_slicer_slice).performClick();
        await(() -> name.equals(ShadowToast.getTextOfLatestToast()));

        // Reset so the second wait cannot pass on the toast left by the refused slice.
        ShadowToast.reset();
        final FragmentSlicerEditProfile editor = openEditor();
        view(editor, R.id.bt_slicer_profile_add).performClick();
        await(() -> name.equals(ShadowToast.getTextOfLatestToast()));
        // The poll goes on (its power plugin request aside), nothing reaches the files or slicers.
        final String requests = mServer.getRequests().toString();
        // Both empty names are refused before any request, so no files or slicing path appears
        // among the requests.
        assertFalse(requests, requests.contains("/api/files") || requests.contains("/api/slicing"));
    }
}

/*
 * Checks that HomeFragmentHelper moves dashboard fragments between their quarter containers and
 * fl_fullScreen, and that the switcher reports full-screen and selecting state. setUp starts the
 * server and home screen and keeps the helper and full-screen frame for every test. assertIn idles
 * the looper, finds the container from the parent of the fragment's view, and expects
 * fl_fullScreen visible exactly when that container is the full-screen one.
 */
package fr.braratec.octodroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.home.HomeFragmentHelper;
import stub.octoprint.OctoPrintServer;

/**
 * Full-screen switching of the dashboard quarters and of the port chooser, on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class FragmentSwitcherTest
{
    private OctoPrintServer mServer;
    private MainActivity mActivity;
    private HomeFragmentHelper mFragments;
    private View mFullScreen;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        mActivity = ScreensTestSupport.startHome(mServer, false);
        mFragments = mActivity.getFragments();
        mFullScreen = mActivity.findViewById(R.id.fl_fullScreen);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private void assertIn(Fragment fragment, int container)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // The parent's id names the container, which holds only while the fragment view is a
        // direct child of it.
        assertEquals(container, ((View) fragment.getView().getParent()).getId());
        assertEquals(container == R.id.fl_fullScreen ? View.VISIBLE : View.GONE, mFullScreen.getVisibility());
    }

    private void closeFullScreen()
    {
        mFragments.getSwitcher().closeFullScreen();
        assertFalse(mFragments.getSwitcher().isFullScreen());
    }

    @Test
    public void dashboardQuartersGoFullScreenAndBack()
    {
        // After closing, each fragment returns to its own quarter: print top right, control top
        // left, files bottom left, temperature bottom right.
        mFragments.switchPrintFullScreen(true);
        assertIn(mFragments.getPrint(), R.id.fl_fullScreen);
        assertTrue(mFragments.getSwitcher().isFullScreen());
        // Full screen text sizes are taken when the moved view is created.
        assertEquals(mActivity.getResources().getDimension(R.dimen.remaining_time_size_full_screen),
                     ((TextView) mFragments.getPrint().getView().findViewById(R.id.textView_remaining_time)).getTextSize(), 1f);
        closeFullScreen();
        assertIn(mFragments.getPrint(), R.id.fl_topRight);
        assertFalse(mFragments.getPrint().isFullScreen());

        mFragments.switchControlFullScreen(true);
        assertIn(mFragments.getControl(), R.id.fl_fullScreen);
        closeFullScreen();
        assertIn(mFragments.getControl(), R.id.fl_topLeft);

        mFragments.switchFilesFullScreen(true, false);
        assertIn(mFragments.getFiles(), R.id.fl_fullScreen);
        assertTrue(mFragments.getFiles().isFullScreen());
        closeFullScreen();
        assertIn(mFragments.getFiles(), R.id.fl_bottomLeft);

        mFragments.switchTemperatureFullScreen(true);
        assertIn(mFragments.getTemperature(), R.id.fl_fullScreen);
        closeFullScreen();
        assertIn(mFragments.getTemperature(), R.id.fl_bottomRight);
    }

    @Test
    public void selectorChoosesTheQuarterAndTheChooserComesBack()
    {
        // Full-screen mode first shows a selector, reported by isSelecting, instead of switching
        // at once.
        mActivity.getActions().onFullScreenModeClicked();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mFragments.getSwitcher().isSelecting());
        // Choosing temperature switches it to full screen and removes the selector.
        mFragments.getFullScreenHelper().getView().findViewById(R.id.btn_full_screen_temperature).performClick();
        assertIn(mFragments.getTemperature(), R.id.fl_fullScreen);
        assertFalse(mFragments.getSwitcher().isSelecting());
        assertFalse(mFragments.getFullScreenHelper().isAdded());
        closeFullScreen();
        assertIn(mFragments.getTemperature(), R.id.fl_bottomRight);

        // A selector closed without a choice goes away.
        mActivity.getActions().onFullScreenModeClicked();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing while the selector is up takes it away. The removal is posted, so the looper is
        // idled before checking.
        closeFullScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mFragments.getFullScreenHelper().isAdded());

        // The port chooser has its own fl_tty_chooser container; switchTtyChooser moves it to full
        // screen, and closing brings it back there.
        mActivity.getActions().startTTYChooser(new String[] {"/dev/ttyUSB0"});
        assertIn(mFragments.getTTYChooser(), R.id.fl_tty_chooser);
        mFragments.getSwitcher().switchTtyChooser(mFragments.getTTYChooser(), true);
        assertIn(mFragments.getTTYChooser(), R.id.fl_fullScreen);
        closeFullScreen();
        assertIn(mFragments.getTTYChooser(), R.id.fl_tty_chooser);
    }

    @Test
    public void printVisualizerButtonOpensTheVisualizerWhilePrinting()
    {
        // The storage permissions and the Printing state are set first, the conditions under which
        // the test expects the visualizer button to open its screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mFragments.getPrint().setPrinterState("Printing");
        mFragments.getPrint().getView().findViewById(R.id.iv_real_time_visualizer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.getActions().mRealTimeVisualizerShowing);
        assertTrue(mFragments.getRealTimeVisualizer().isAdded());
    }
}

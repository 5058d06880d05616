/*
 * Drives the app settings screen inside a MainActivity that is connected to a local
 * OctoPrintServer. setUp opens the screen through the drawer's settings tile. Each test edits rows
 * by their view tags, then leaves through a back press or the app icon. It then checks what the
 * home screen showed, what the preferences stored and what the server received. tearDown stops the
 * server and clears the shared Memory server flag, so the next test starts disconnected.
 */
package fr.braratec.octodroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stub.octoprint.OctoPrintServer;

/**
 * The app settings screen as the drawer's settings tile opens it: its rows are stored and the home
 * screen applies them when the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentAppSettingsTest
{
    private OctoPrintServer mServer;
    private MainActivity mHome;
    private View mScreen;

    @Before
    public void setUp() throws Exception
    {
        // The server starts first because the home screen connects to its port while it starts.
        mServer = ScreensTestSupport.startServer();
        mHome = ScreensTestSupport.startConnectedHome(mServer);

        // The click only posts work to the main looper. Idling for a second lets the fragment
        // transaction run before the flag and the view are read, and the assertion fails early if
        // the screen never opened.
        mHome.findViewById(R.id.layout_settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mHome.getActions().mAppSettingsShowing);
        mScreen = mHome.getFragments().getAppSettings().getView();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
        Memory.setServerUp(false);
    }

    /**
     * Idling after the back press lets the fragment leave and its settings apply before any
     * assertion reads them.
     */
    private void leave()
    {
        mHome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickAccessIconAndMoveDistanceApplyOnLeaving()
    {
        // Tapping the "qa-files" row turns that quick access icon off, so iv_files is expected to
        // be GONE after leaving.
        mScreen.findViewWithTag("qa-files").performClick();
        ((EditText) mScreen.findViewWithTag("move-distance")).setText("2.5");
        leave();

        assertFalse(mHome.getActions().mAppSettingsShowing);
        assertEquals(View.GONE, mHome.findViewById(R.id.iv_files).getVisibility());
        // A key-up of D from a keyboard source must jog X by the new 2.5 distance. The request is
        // compared with whitespace and quotes removed, so any JSON spacing of the body matches.
        mHome.onKeyUp(KeyEvent.KEYCODE_D, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
        ScreensTestSupport.await(() -> mServer.getRequests().stream().anyMatch(
                request -> request.replaceAll("[\\s\"]", "").equals("POST/api/printer/printhead{command:jog,x:2.5}")));
    }

    @Test
    public void newThemeOffersTheRestart()
    {
        ((Spinner) mScreen.findViewWithTag("theme-index")).setSelection(AppConfig.Theme.LIGHT.ordinal());
        // Leaving through the app icon instead of back takes the same apply path, and it is the
        // path that raises the theme dialog.
        mHome.onAppIconClicked(mHome.findViewById(R.id.iv_app_icon));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mHome.getString(R.string.alert_theme_changed_title),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The stored theme index is one above the enum ordinal, so the constant with ordinal 0
        // would be stored as 1.
        assertEquals(AppConfig.Theme.LIGHT.ordinal() + 1, PreferencesManager.getAppConfig(mHome).getInt("theme-index", 0));
    }

    @Test
    public void moveDistanceThatIsNoNumberKeepsTheScreen()
    {
        EditText distance = mScreen.findViewWithTag("move-distance");
        // "2,5 mm" has a comma and a unit. The screen must refuse it rather than store a partial
        // number.
        distance.setText("2,5 mm");
        leave();

        // A refused value keeps the screen open, puts an error on the field and writes no
        // "move-distance" key at all.
        assertTrue(mHome.getActions().mAppSettingsShowing);
        assertNotNull(distance.getError());
        assertFalse(PreferencesManager.getAppConfig(mHome).contains("move-distance"));
    }
}

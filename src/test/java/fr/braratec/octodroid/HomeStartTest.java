/*
 * Launches MainActivity under Robolectric the way the app starts it and checks where start-up
 * leads: to the tutorial, to a forced profile editor, behind the password locker, into a
 * connection, or into an incomplete-profile dialog. Each test resets static app state and gets a
 * fresh OctoPrintServer already in the Operational state. The settings and profile helpers from
 * HomeTestSupport decide which start-up path is taken. Later tests cover losing the server and
 * getting it back, through timed retries on the main looper clock, through the activity lifecycle,
 * and through the connectivity broadcast.
 */
package fr.braratec.octodroid;

import static fr.braratec.octodroid.HomeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import fr.braratec.octodroid.activity.PasswordActivity;
import fr.braratec.octodroid.activity.TutorialActivity;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import stub.octoprint.OctoPrintServer;

/**
 * The home screen as the app starts: tutorial and first launch, password locker, start-up
 * connection, reconnection, and the connectivity receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest
{
    private OctoPrintServer mServer;

    @Before
    public void setUp() throws Exception
    {
        resetProcess();
        mServer = CoreTestSupport.startServer();
        // Operational by default, so tests that connect can wait for exactly that printer state.
        mServer.setState(OctoPrintServer.OPERATIONAL);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    @Test
    public void firstLaunchHandsOverToTheTutorialThenForcesTheProfileEditor()
    {
        // With the tutorial not ended, create alone is enough: MainActivity finishes at once and
        // hands over to TutorialActivity.
        settings(false, true);
        MainActivity tutorialLaunch = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(tutorialLaunch.isFinishing());
        Intent next = shadowOf(tutorialLaunch).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        // The tutorial ended; no profile yet: the editor is forced and the navigation locked.
        settings(true, true);
        // The tutorial has ended but first-launch is still true and no profile is saved, so the
        // editor is shown and cannot be left.
        final MainActivity activity = launch().get();
        assertTrue(activity.getActions().mPrinterProfilesShowing);
        assertTrue(activity.getFragments().getPrinterProfiles().isAdded());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        assertFalse(activity.findViewById(R.id.iv_app_icon).isEnabled());
        // Back does not close the forced editor, and nothing has connected.
        activity.onBackPressed();
        assertTrue(activity.getActions().mPrinterProfilesShowing);
        assertFalse(Memory.isServerUp());

        // The editor saved the first profile: navigation comes back and the server is reached.
        profile(mServer);
        PreferencesManager.getSettings(activity).edit().putBoolean("first-launch", false).commit();
        activity.onLeavingProfilesSettings(true, true);
        assertFalse(activity.getActions().mPrinterProfilesShowing);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        assertTrue(activity.findViewById(R.id.iv_app_icon).isEnabled());
        await(new Callable<Boolean>() {
            public Boolean call() { return Memory.isServerUp(); }
        });
    }

    @Test
    public void passwordLockerStandsBeforeTheHomeScreen()
    {
        settings(true, false);
        profile(mServer);
        // With the locker enabled, create finishes MainActivity and starts PasswordActivity
        // instead.
        PreferencesManager.getAppConfig(context()).edit().putBoolean("password-locker", true).commit();

        MainActivity locked = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(locked.isFinishing());
        Intent lockerIntent = shadowOf(locked).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), lockerIntent.getComponent().getClassName());

        // First password typed becomes the password; then a wrong one is refused.
        PasswordActivity locker = Robolectric.buildActivity(PasswordActivity.class, lockerIntent).setup().get();
        ((EditText) locker.findViewById(R.id.et_password)).setText("1234");
        locker.findViewById(R.id.btn_password_unlock).performClick();
        assertTrue(locker.isFinishing());
        Intent home = shadowOf(locker).getNextStartedActivity();

        // Reusing the original locker intent with a different password must keep the locker open.
        PasswordActivity again = Robolectric.buildActivity(PasswordActivity.class, lockerIntent).setup().get();
        ((EditText) again.findViewById(R.id.et_password)).setText("4321");
        again.findViewById(R.id.btn_password_unlock).performClick();
        assertFalse(again.isFinishing());

        // The intent the locker starts carries the unlock token: the home screen stays.
        MainActivity unlocked = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertFalse(unlocked.isFinishing());
        assertNull(shadowOf(unlocked).getNextStartedActivity());
    }

    @Test
    public void startUpConnectsOrReportsAnIncompleteProfile()
    {
        MainActivity activity = launchConnected(mServer);
        assertEquals("Operational", Memory.Connection.Current.getState());
        // Connecting writes the profile's host and port into the default preferences under "ip".
        assertEquals(mServer.getHostPort(), PreferencesManager.getDefault(activity).getString("ip", null));

        // A profile without key and baudrate: no connection, a dialog leading to the editor.
        resetProcess();
        settings(true, false);
        // profile(null) stores port 0, an empty key and baudrate 0.
        profile(null);
        MainActivity incomplete = launch().get();
        AlertDialog dialog = null;
        // Several dialogs may have been shown; the loop keeps the last showing AlertDialog whose
        // title is the incomplete-profile title.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown instanceof AlertDialog
                && incomplete.getString(R.string.connector_profile_not_completed_title).equals(shadowOf((AlertDialog) shown).getTitle().toString())) {
                dialog = (AlertDialog) shown;
            }
        }
        assertNotNull(dialog);
        // The positive button leads to the profile editor, and the server is never reached.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(incomplete.getActions().mPrinterProfilesShowing);
        assertFalse(Memory.isServerUp());
    }

    @Test
    public void lostServerIsRetriedUntilItComesBack() throws Exception
    {
        MainActivity activity = launchConnected(mServer);

        // The periodic recheck finds the server gone: disconnected, then a retry every 5 s.
        mServer.setDropRequests(true);
        final android.widget.TextView state = (android.widget.TextView) activity.findViewById(R.id.tv_title_printer_state);
        await(new Callable<Boolean>() {
            public Boolean call() { advance(5); return "Disconnected".equals(state.getText().toString()); }
        });
        assertEquals(activity.getString(R.string.octoprint_connection_lost), ShadowToast.getTextOfLatestToast());
        // The server is down: Connect asks for the server, not the printer.
        assertFalse(Memory.isServerUp());

        // With requests served again, one of the 5 s retries reconnects, seen as the server up and
        // the printer Operational again.
        mServer.setDropRequests(false);
        final MainActivity home = activity;
        await(new Callable<Boolean>() {
            public Boolean call() { advance(5); return Memory.isServerUp() && "Operational".equals(home.mPrinterState); }
        });
    }

    @Test
    public void serverDownWhenTheScreenStopsIsReachedOnReturn() throws Exception
    {
        settings(true, false);
        profile(mServer);
        // The server is stopped before launch so the start-up connection fails; the sleep lets the
        // failing attempt end before the looper is idled.
        mServer.stop();
        ActivityController<MainActivity> controller = launch();
        Thread.sleep(300);
        idle();

        // The user leaves the app, which drops the retries; the server comes back, the user returns.
        controller.pause().saveInstanceState(new Bundle()).stop();
        mServer.start();
        controller.restart().resume().postResume();
        await(new Callable<Boolean>() {
            public Boolean call() { return Memory.isServerUp(); }
        });
    }

    @Test
    public void connectivityReceiverReconnectsSilently()
    {
        settings(true, false);
        profile(mServer);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(ConnectivityManager.class);
        // An active, connected Wi-Fi network makes the broadcast look like connectivity coming
        // back.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The dispatcher starts the connectivity watchdog before returning; the flag is then
        // polled until the watchdog has finished.
        new BroadcastDispatcher().onReceive(context(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Connector.sConnectivityWatchdogStarted);

        await(new Callable<Boolean>() {
            public Boolean call() { return !Connector.sConnectivityWatchdogStarted; }
        });
        // The watchdog connected to the profile's host and showed no dialog.
        assertEquals(mServer.getHostPort(), PreferencesManager.getDefault(context()).getString("ip", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

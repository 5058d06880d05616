/*
 * Static helpers shared by the home screen tests: resetting the static state the app keeps across
 * tests of one process, writing launch settings and a printer profile, launching MainActivity and
 * waiting on conditions. The launch helpers idle the main looper after setup so work posted during
 * start-up has run. Waiting is delegated to CoreTestSupport.await, which checks a condition
 * repeatedly. Tests call resetProcess first, then settings and profile, then launch or
 * launchConnected.
 */
package fr.braratec.octodroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import stub.octoprint.OctoPrintServer;

/**
 * Shared set-up of the home screen tests: a clean process state, the settings a past launch
 * leaves, a printer profile typed for the OctoPrint stand-in, and the home screen as the app
 * starts it.
 */
final class HomeTestSupport
{
    private HomeTestSupport()
    {
    }

    /** What a previous test of the same process may have left in the app's static state. */
    static void resetProcess()
    {
        Memory.setServerUp(false);
        Memory.clearInformations();
        Printoid.setLicenseValid(false);
        // The PullService flags are cleared too, so a new launch sees the polling service as not
        // running.
        PullService.mIsRunning = false;
        PullService.mActivityNeeds = false;
    }

    static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * tutorialEnded false sends start-up to the tutorial; firstLaunch true with no profile forces
     * the profile editor.
     */
    static void settings(boolean tutorialEnded, boolean firstLaunch)
    {
        PreferencesManager.getSettings(context()).edit()
                          .putBoolean("tutorial-ended", tutorialEnded)
                          .putBoolean("first-launch", firstLaunch)
                          .commit();
    }

    /** The profile as the user types it in the editor; the server null leaves it incomplete. */
    static void profile(OctoPrintServer server)
    {
        // Stored profiles are loaded before the setters run; updateSelectedProfile and then save
        // persist the result.
        PrinterProfile.load(context());
        PrinterProfile.setPrinterName("Workshop");
        PrinterProfile.setLanIp("127.0.0.1");
        // With a null server, port 0, an empty key and baudrate 0 leave the profile incomplete;
        // otherwise they match the server's port and CoreTestSupport.KEY.
        PrinterProfile.setLanPort(server != null ? server.getPort() : 0);
        PrinterProfile.setApiKey(server != null ? CoreTestSupport.KEY : "");
        PrinterProfile.setBaudrate(server != null ? 115200 : 0);
        PrinterProfile.updateSelectedProfile(context());
        PrinterProfile.save(context());
    }

    static ActivityController<MainActivity> launch()
    {
        // setup runs create, start, resume and the visible step; idling afterwards runs what they
        // posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Server started, profile pointing at it, home screen launched and connected. */
    static MainActivity launchConnected(OctoPrintServer server)
    {
        settings(true, false);
        profile(server);
        final MainActivity activity = launch().get();
        await(new Callable<Boolean>() {
            public Boolean call() { return Memory.isServerUp() && "Operational".equals(activity.mPrinterState); }
        });
        return activity;
    }

    static void idle()
    {
        // Runs everything already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run, e.g. to reach a delayed retry. */
    static void advance(long seconds)
    {
        // Also runs tasks whose delay falls inside the interval, e.g. advance(5) reaches a retry
        // posted 5 s ahead.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * Drawers slide while they are drawn: the screen is drawn frame by frame until they settle.
     */
    static void settle(android.app.Activity activity)
    {
        android.view.View decor = activity.getWindow().getDecorView();
        // Each size is clamped to at least 1 because creating a bitmap with a zero width or height
        // throws, which happens before the decor is laid out.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                                                                              android.graphics.Bitmap.Config.ARGB_8888);
        // 40 frames of 20 ms give the drawers 800 ms of looper clock, and each frame is drawn so
        // the slide advances.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            decor.draw(new android.graphics.Canvas(bitmap));
        }
    }

    static void await(Callable<Boolean> condition)
    {
        CoreTestSupport.await(condition);
    }
}

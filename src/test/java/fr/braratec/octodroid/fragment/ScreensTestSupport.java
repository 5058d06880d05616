/*
 * Shared setup for the fragment screen tests. startServer brings up an OctoPrintServer and hands
 * it to CoreTestSupport.useServer with the application context. host attaches any fragment to a
 * bare FragmentActivity. startHome writes the preferences MainActivity reads at launch before
 * building it, and startConnectedHome adds a wait on the shared Memory state. Callers set the
 * server's state before starting the home screen, because the connection is judged from it.
 */
package fr.braratec.octodroid.fragment;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

import fr.braratec.octodroid.CoreTestSupport;
import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import stub.octoprint.OctoPrintServer;

/**
 * Test support: the OctoPrint stand-in that the printer profile points to (CoreTestSupport), a
 * plain activity hosting a fragment, and the home screen.
 */
final class ScreensTestSupport
{
    /**
     * Only static members; the class is never instantiated.
     */
    private ScreensTestSupport()
    {
    }

    static OctoPrintServer startServer() throws Exception
    {
        final OctoPrintServer server = CoreTestSupport.startServer();
        CoreTestSupport.useServer(RuntimeEnvironment.getApplication(), server);
        return server;
    }

    static <F extends Fragment> F host(F fragment)
    {
        // setup() takes the activity through create, start and resume, so the fragment joins a
        // live activity.
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view exists when host returns;
        // android.R.id.content is the activity's root container.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * The home screen as the launcher starts it: tutorial ended, a profile named "Workshop"
     * pointing at the server (unless first launch, where nothing is stored yet).
     */
    static MainActivity startHome(OctoPrintServer server, boolean firstLaunch)
    {
        final Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so MainActivity sees both flags when it is built below;
        // apply() could leave them unwritten at that point.
        PreferencesManager.getSettings(context).edit().putBoolean("tutorial-ended", true).putBoolean("first-launch", firstLaunch).commit();
        // On a first launch no profile is saved, and the server argument then plays no part.
        if(!firstLaunch)
        {
            PrinterProfile.load(context);
            PrinterProfile.setPrinterName("Workshop");
            PrinterProfile.setBaudrate(115200);
            PrinterProfile.updateSelectedProfile(context);
            PrinterProfile.save(context);
        }
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the main looper runs the work posted during startup before the activity is
        // handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The home screen once connected to the server, its printer operational.
     */
    static MainActivity startConnectedHome(OctoPrintServer server)
    {
        // Clearing the shared flag first keeps the await below from passing on a value left by an
        // earlier test.
        Memory.setServerUp(false);
        server.setState(OctoPrintServer.OPERATIONAL);
        final MainActivity activity = startHome(server, false);
        // Both conditions are needed: the server flag alone can turn true before the activity's
        // printer state string has been filled.
        await(() -> Memory.isServerUp() && "Operational".equals(activity.mPrinterState));
        return activity;
    }

    static void setText(View root, int id, String text)
    {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void await(Callable<Boolean> condition)
    {
        CoreTestSupport.await(condition);
    }
}

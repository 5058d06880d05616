package fr.braratec.octodroid.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import fr.braratec.octodroid.CoreTestSupport;
import stub.octoprint.OctoPrintServer;

/**
 * Test support: the OctoPrint stand-in that the printer profile points to (CoreTestSupport), and a
 * plain activity hosting a fragment.
 */
final class ScreensTestSupport
{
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
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    static void await(Callable<Boolean> condition)
    {
        CoreTestSupport.await(condition);
    }
}

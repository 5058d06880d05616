/*
 * Helpers shared by the connector and home-screen tests: start an OctoPrintServer that accepts
 * KEY, point the saved profile and connection preferences at it, and wait on a condition while
 * pumping the Robolectric main looper. useServer writes what a finished connection would, so tests
 * can skip the Connector's own handshake.
 */
package fr.braratec.octodroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import java.util.concurrent.Callable;

import stub.octoprint.OctoPrintServer;

/**
 * Shared set-up of the core tests: the OctoPrint stand-in on 127.0.0.1, a printer profile pointing
 * at it (as a user types it), and a bounded wait that lets the main looper run.
 */
public final class CoreTestSupport
{
    /**
     * The only API key the servers from startServer accept.
     */
    public static final String KEY = "0123456789ABCDEF";

    private CoreTestSupport()
    {
    }

    /** Starts a stand-in with the test key on a free port. */
    public static OctoPrintServer startServer() throws Exception
    {
        // Port 0 makes the server take any free port, read back through getPort or getHostPort.
        return new OctoPrintServer(0, KEY).start();
    }

    /**
     * Stores a profile whose LAN address is the server, then loads what a connection stores
     * (default preferences "ip" and "api") into Memory$User, as the Connector does.
     */
    public static void useServer(Context context, OctoPrintServer server)
    {
        PrinterProfile.load(context);
        PrinterProfile.setLanIp("127.0.0.1");
        PrinterProfile.setLanPort(server.getPort());
        PrinterProfile.setApiKey(KEY);
        PrinterProfile.updateSelectedProfile(context);
        // The same "ip" and "api" entries a successful connection writes.
        PreferencesManager.getDefault(context).edit().putString("ip", server.getHostPort()).putString("api", KEY).commit();
        Printoid.getConnectionConfigurationFromPrefs(context);
        Memory.clearInformations();
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void await(Callable<Boolean> condition)
    {
        await(condition, "");
    }

    /** As await, with what to tell when the condition is not met. */
    public static void await(Callable<Boolean> condition, Object state)
    {
        // The deadline is wall-clock time, so slow background work counts against the 10 s.
        final long end = System.currentTimeMillis() + 10000L;
        try
        {
            while (System.currentTimeMillis() < end)
            {
                // Work posted to the main thread, such as listener callbacks, runs only here,
                // before the condition is read.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                // The short sleep gives server and client threads time between checks.
                Thread.sleep(10);
            }
        }
        catch (Exception e)
        {
            // An exception from the condition or an interrupted sleep fails the test at once
            // instead of retrying.
            throw new AssertionError(e);
        }
        fail("condition not met in time " + state);
    }
}

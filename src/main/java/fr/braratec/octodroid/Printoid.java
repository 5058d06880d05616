/*
 * Holds app-wide shared objects: the running Application instance, one ClientProvider of HTTP
 * clients for the whole process, a Tracker created on first use, and a static licence flag. The
 * static track helpers build analytics hit maps and pass them to a tracker that may be null,
 * logging each hit either way. getConnectionConfigurationFromPrefs copies the stored connection
 * values into Memory$User and then clears the cached clients. It must therefore run before any
 * request that should use a new address or new credentials.
 */
package fr.braratec.octodroid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.Tracker;

import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.http.manager.ClientProvider;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.Log;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone application: the shared HTTP clients, the analytics tracker, the event bus, the
 * licence flag, and the loading of the connection values from the preferences.
 */
public class Printoid extends Application
{
    private static final String TAG = "Printoid";

    /**
     * Set in onCreate. Static callers such as getConnectionConfigurationFromPrefs test it to know
     * whether the application object exists yet.
     */
    private static volatile Printoid sInstance;

    /** False until the licence check succeeds. */
    private static volatile boolean sLicenseValid = false;

    /**
     * Built together with the Application object, so every caller of getClients gets the same
     * provider for the life of the process.
     */
    private final ClientProvider mClients = new ClientProvider();

    private Tracker mTracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Published only after super.onCreate, so get() returns null for code that runs before
        // this point.
        sInstance = this;
    }

    /**
     * @return the running application, null before it is created.
     */
    public static Printoid get()
    {
        return sInstance;
    }

    /**
     * @return the HTTP clients kept per printer profile.
     */
    @NonNull
    public ClientProvider getClients()
    {
        return mClients;
    }

    /**
     * @return the tracker of the app, created on first use.
     */
    public synchronized Tracker getDefaultTracker()
    {
        // The method is synchronized, so two threads asking at the same moment share one Tracker
        // instead of each creating its own.
        if (mTracker == null)
            mTracker = new Tracker();
        return mTracker;
    }

    public static EventBus getDefaultEventBus()
    {
        return EventBus.getDefault();
    }

    // ------------------------------------------------------------------------------------------
    // Licence
    // ------------------------------------------------------------------------------------------

    public static boolean isLicenseValid()
    {
        return sLicenseValid;
    }

    /**
     * Set by the licence check with its result.
     */
    public static void setLicenseValid(boolean valid)
    {
        sLicenseValid = valid;
    }

    // ------------------------------------------------------------------------------------------
    // Analytics
    // ------------------------------------------------------------------------------------------

    public static void trackScreen(@Nullable Tracker tracker, @NonNull String screenName)
    {
        // Hit maps use parameter keys: "&t" is the hit type and "&cd" the screen name shown in the
        // reports.
        final Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&cd", screenName);
        send(tracker, hit);
    }

    public static void trackEvent(@Nullable Tracker tracker, @NonNull String category, @NonNull String action, @NonNull String label)
    {
        send(tracker, event(category, action, label));
    }

    public static void trackEvent(@Nullable Tracker tracker, @NonNull String category, @NonNull String action, @NonNull String label, long value)
    {
        // Builds the same map as the four-argument overload, then adds the value as a decimal
        // string; for example 42 becomes "42".
        final Map<String, String> hit = event(category, action, label);
        hit.put("&ev", String.valueOf(value));
        send(tracker, hit);
    }

    private static Map<String, String> event(String category, String action, String label)
    {
        // "&ec", "&ea" and "&el" hold the category, action and label. Each call gets a fresh map,
        // so one caller's changes never reach another hit.
        final Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        return hit;
    }

    private static void send(@Nullable Tracker tracker, Map<String, String> hit)
    {
        // The hit is logged before the null check, so screens and events still show in the log
        // when no tracker is given.
        Log.d(TAG, "track " + hit);
        if (tracker != null)
            tracker.send(hit);
    }

    // ------------------------------------------------------------------------------------------
    // Connection values
    // ------------------------------------------------------------------------------------------

    /**
     * Loads the address, API key and basic auth that the Connector stored (default preferences
     * "ip", "api", "enable-basic-auth", "basic-auth-login", "basic-auth-pwd") into Memory$User,
     * and drops the HTTP clients made with the former values.
     */
    public static void getConnectionConfigurationFromPrefs(@NonNull Context context)
    {
        // Missing keys fall back to empty strings and to basic auth off. An empty address makes
        // PullService skip its polling rounds.
        final SharedPreferences prefs = PreferencesManager.getDefault(context);
        Memory$User.set(prefs.getString("ip", ""),
                        prefs.getString("api", ""),
                        prefs.getBoolean("enable-basic-auth", false),
                        prefs.getString("basic-auth-login", ""),
                        prefs.getString("basic-auth-pwd", ""),
                        PrinterProfile.isUseModernTLS());
        // Before onCreate, Memory$User is still updated but the client cache is left as it is.
        if (sInstance != null)
            ClientProvider.clearAll();
    }
}

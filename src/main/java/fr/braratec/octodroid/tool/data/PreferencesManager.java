/*
 * Opens each of the app's named SharedPreferences stores, all private to the app, plus the default
 * store. Each getter asks the Context for a store by a fixed name, so every caller using the same
 * getter sees the same data. DataBackupStorage backs up ten of these stores, under file names that
 * differ from some store names. The stores from getSshConfig, getWidgets and getCloudStorage are
 * outside that set.
 */
package fr.braratec.octodroid.tool.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public final class PreferencesManager
{
    // ----------------------------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------------------------

    public static final String KEY_TUTORIAL_ENDED = "tutorial-ended";
    public static final String KEY_FIRST_LAUNCH = "first-launch";

    // ----------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------

    private PreferencesManager() {}

    // ----------------------------------------------------------------------------------------
    // Public API
    // ----------------------------------------------------------------------------------------

    public static SharedPreferences getDefault(@NonNull Context context)
    {
        // Default store of the Context's package; its name is chosen by the framework, not here,
        // and it is backed up as default.xml.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getSettings(@NonNull Context context)
    {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppConfig(@NonNull Context context)
    {
        return context.getSharedPreferences("app-config", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getTitleBarConfig(@NonNull Context context)
    {
        return context.getSharedPreferences("titlebar-config", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCultsConfig(@NonNull Context context)
    {
        // Backed up as cults.xml, not under its store name.
        return context.getSharedPreferences("cults-config", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getOctoPrintProfiles(@NonNull Context context)
    {
        // The store name differs from its backup file, which is printer-profiles.xml.
        return context.getSharedPreferences("user-config", Context.MODE_PRIVATE);
    }

    /**
     * The SSH settings of versions before 3.01, read once by the profile migration.
     */
    public static SharedPreferences getSshConfig(@NonNull Context context)
    {
        return context.getSharedPreferences("ssh-config", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getTemperatures(@NonNull Context context)
    {
        // Backed up as temperatures.xml, not under its store name.
        return context.getSharedPreferences("temperature-presets", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCommands(@NonNull Context context)
    {
        // Backed up as commands.xml, not under its store name.
        return context.getSharedPreferences("ssh-commands", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAlerts(@NonNull Context context)
    {
        return context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getFavoriteFiles(@NonNull Context context)
    {
        return context.getSharedPreferences("favorite-files", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getWidgets(@NonNull Context context)
    {
        return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCloudStorage(@NonNull Context context)
    {
        return context.getSharedPreferences("cloud-storage", Context.MODE_PRIVATE);
    }
}

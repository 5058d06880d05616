/*
 * Counts launches in the shared settings and, once the count reaches the threshold, shows a
 * three-button rating dialog. init must run on every launch for the count to grow, while
 * requestRateApp only reads it. The rate and never buttons write a done flag that stops all later
 * asks, and the later button writes a zero count that restarts the wait. A static flag limits the
 * dialog to one showing per process.
 */
package fr.braratec.octodroid.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Asks the user to rate the app once it has been launched often enough: rate (store page), later
 * (asked again after as many launches) or never.
 */
public final class RateAppTool
{
    static final String LAUNCHES_KEY = "rate-app-launches";
    static final String DONE_KEY     = "rate-app-done";
    /**
     * Counted launches needed before asking; e.g. after "later" resets the count to 0, ten more
     * init calls bring it back to 10 and the next request asks again.
     */
    static final int    LAUNCHES_BEFORE_ASKING = 10;

    /** Asked at most once per process, however often the server connects. */
    private static boolean sAskedThisTime;

    private RateAppTool()
    {
    }

    /**
     * Counts a launch.
     */
    public static void init(@NonNull Activity activity)
    {
        SharedPreferences settings = PreferencesManager.getSettings(activity);
        settings.edit().putInt(LAUNCHES_KEY, settings.getInt(LAUNCHES_KEY, 0) + 1).apply();
    }

    public static void requestRateApp(@NonNull final Activity activity)
    {
        final SharedPreferences settings = PreferencesManager.getSettings(activity);
        if (sAskedThisTime || settings.getBoolean(DONE_KEY, false)
            || settings.getInt(LAUNCHES_KEY, 0) < LAUNCHES_BEFORE_ASKING) {
            return;
        }
        // Set before the dialog is built, so a second call while it is open returns early; closing
        // the dialog without a button writes nothing, so the next process asks again.
        sAskedThisTime = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));
        builder.setTitle(R.string.rate_app_title);
        builder.setMessage(activity.getString(R.string.rate_app_msg, activity.getString(R.string.app_name)));
        builder.setPositiveButton(R.string.rate_app_button_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                settings.edit().putBoolean(DONE_KEY, true).apply();
                PackagesTool.startGooglePlayFor(activity, activity.getPackageName());
            }
        });
        builder.setNeutralButton(R.string.rate_app_button_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                settings.edit().putInt(LAUNCHES_KEY, 0).apply();
            }
        });
        builder.setNegativeButton(R.string.rate_app_button_never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                settings.edit().putBoolean(DONE_KEY, true).apply();
            }
        });
        builder.create().show();
    }
}

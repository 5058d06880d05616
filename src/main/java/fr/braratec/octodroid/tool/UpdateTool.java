/*
 * Compares the installed version code with the one the store reports and offers the store page
 * when the store's is higher. The lookup runs on a new thread. Only a higher result comes back to
 * the UI thread, where the dialog is built and shown; its later button just closes it.
 */
package fr.braratec.octodroid.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.android.vending.StoreVersions;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Asks the store for the latest version of the app and, when it is newer than the installed one,
 * offers to open the store page. Without an answer nothing is shown.
 */
public final class UpdateTool
{
    private static final String TAG = "UpdateTool";

    private UpdateTool()
    {
    }

    public static void checkForUpdate(@NonNull final Activity activity)
    {
        final String packageName = activity.getPackageName();
        final long installed;
        try {
            // An unknown package ends the check before any thread starts; returning from the catch
            // is what leaves installed assigned on the only path that uses it.
            installed = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, so a slow store answer does not block the screen.
                final long latest = StoreVersions.getLatestVersionCode(activity, packageName);
                Log.d(TAG, "installed " + installed + ", store " + latest);

                // A store code equal to or lower than the installed one shows nothing.
                if (latest > installed) {
                    // Dialogs must be created on the UI thread, hence the hop back through
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(activity, packageName);
                        }
                    });
                }
            }
        }).start();
    }

    private static void showUpdateDialog(@NonNull final Activity activity, @NonNull final String packageName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));
        builder.setTitle(R.string.update_available_title);
        builder.setMessage(activity.getString(R.string.update_available_msg, activity.getString(R.string.app_name)));
        builder.setPositiveButton(R.string.update_available_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                PackagesTool.startGooglePlayFor(activity, packageName);
            }
        });
        builder.setNegativeButton(R.string.rate_app_button_later, null);
        builder.create().show();
    }
}

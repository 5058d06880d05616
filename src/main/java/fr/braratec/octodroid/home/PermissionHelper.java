/*
 * Wraps Android permission checks for drawing overlays, reading and writing external storage, and
 * fingerprint use. Static has* methods only query. Each instance check* method queries, asks the
 * system when the permission is missing, and returns true only if it was already held. The answer
 * to a request arrives later in the activity under the matching request code. Failed storage
 * checks are counted in the app preferences, and from the third one a dialog points the user to
 * the app's settings page. The overlay settings screen is opened once, remembered by a preference
 * flag.
 */
package fr.braratec.octodroid.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.printoid.wear.ui.ThemeManager;

public class PermissionHelper {

    /**
     * Distinct request codes, passed with each request or settings screen so the activity's result
     * callbacks can tell which one answered.
     */
    public final static int OVERLAY_REQUEST_CODE = 2001;
    public final static int READ_EXTERNAL_STORAGE_REQUEST_CODE = 2002;
    private final static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 2003;
    public final static int USE_FINGERPRINT_REQUEST_CODE = 2004;

    /**
     * Both storage permissions are asked for together, by the read check and the write check
     * alike.
     */
    public final static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private Activity            mActivity;
    /**
     * App preferences holding the one-time overlay flag and the two failed-check counters.
     */
    private SharedPreferences   mSettings;

    public PermissionHelper(@NonNull Activity activity) {
        mActivity = activity;
        mSettings = PreferencesManager.getSettings(mActivity);
    }

    boolean hasDrawOverlayPermission(){
        // Settings.canDrawOverlays exists from API 23 on, so below that no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(mActivity);
        } else {
            // On older version, we assume it's ok
            return true;
        }
    }

    /**
     * Returns true only when the device is below API 23 or the permission is already held, and
     * false in every other case. Only the first time, while the "permission-overlay" key is
     * absent, does it send the user to the system overlay settings for this package.
     */
    boolean checkDrawOverlayPermission() {

        boolean res = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mActivity)) {

                if (!mSettings.contains("permission-overlay") ) {
                    try {
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.getPackageName()));
                        mActivity.startActivityForResult(myIntent, PermissionHelper.OVERLAY_REQUEST_CODE);

                        // Written only after the settings screen has started. If no activity
                        // handles the intent, the exception skips this write and the next call
                        // tries again.
                        mSettings.edit()
                                .putBoolean("permission-overlay", true)
                                .apply();

                        res = false;

                    } catch (ActivityNotFoundException e) {
                        // No settings screen available: the permission stays missing
                        res = false;
                    }
                } else {
                    // The screen was already shown once, so the user is not sent there again.
                    res = false;
                }
            }
        }

        return res;
    }

    public static boolean hasReadPermission(@NonNull Context context){
        // READ_EXTERNAL_STORAGE exists only from API 16, so older versions count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Check if we have read permission
            int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            return permission == PackageManager.PERMISSION_GRANTED;
        } else {
            // On older version, we assume it's ok
            return true;
        }
    }

    /**
     * When read access is held, resets the failure counter and returns true. Otherwise it starts
     * the system request and returns false straight away, without waiting for the user's answer.
     */
    public boolean checkReadPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Check if we have read permission
            int permission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {

                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        mActivity,
                        PERMISSIONS_STORAGE,
                        PermissionHelper.READ_EXTERNAL_STORAGE_REQUEST_CODE
                );

                // The counter grows on every call made while the permission is missing, not on
                // each denial. For example, the third such call stores 3, and the settings dialog
                // then appears along with the request.
                int nb = mSettings.getInt("nb-tries-read-permission", 0) + 1;
                mSettings.edit()
                         .putInt("nb-tries-read-permission", nb )
                         .apply();

                alertPermissionDenied(nb, R.string.alert_permission_denied_read_msg);

            } else {
                mSettings.edit()
                        .putInt("nb-tries-read-permission", 0)
                        .apply();

                return true;
            }
        } else {
            // On older version, we assume it's ok
            return true;
        }

        return false;
    }

    public static boolean hasWritePermission(@NonNull Context context){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return permission == PackageManager.PERMISSION_GRANTED;
        } else {
            // On older version, we assume it's ok
            return true;
        }
    }

    /**
     * Same flow as checkReadPermission, with its own counter, request code and dialog message.
     */
    public boolean checkWritePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {

                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        mActivity,
                        PERMISSIONS_STORAGE,
                        PermissionHelper.WRITE_EXTERNAL_STORAGE_REQUEST_CODE
                );

                int nb = mSettings.getInt("nb-tries-write-permission", 0) + 1;
                mSettings.edit()
                        .putInt("nb-tries-write-permission", nb )
                        .apply();

                alertPermissionDenied(nb, R.string.alert_permission_denied_write_msg);

            } else {
                mSettings.edit()
                        .putInt("nb-tries-write-permission", 0)
                        .apply();

                return true;
            }
        } else {
            // On older version, we assume it's ok
            return true;
        }

        return false;
    }

    /**
     * Does nothing below three tries. From the third try on, every call shows the dialog again
     * until a granted check resets the counter to 0.
     */
    private void alertPermissionDenied(int nbTries, @StringRes int message) {
        if ( nbTries >= 3 ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, ThemeManager.getAlertDialogTheme(mActivity, AppConfig.getThemeIndex()));
            builder.setTitle(mActivity.getString(R.string.alert_permission_denied_title));
            builder.setMessage(mActivity.getString(message));

            // The positive answer opens this app's system details page, where the user can grant
            // the permission by hand; the negative answer only closes the dialog.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                    Intent            intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" scheme with this app's package name makes the details screen
                    // open for this app.
                    Uri               uri    = Uri.fromParts("package", mActivity.getPackageName(), null);
                    intent.setData(uri);
                    mActivity.startActivity(intent);
                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static boolean hasFingerPrintPermission(@NonNull Context context){

        // Unlike the storage checks, versions below API 23 report false here rather than true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have fingerprint permission
            int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
            return permission == PackageManager.PERMISSION_GRANTED;
        } else {
            // Fingerprint is not available on older versions
            return false;
        }
    }

    /**
     * Requests only the fingerprint permission and returns false until it is held. It keeps no
     * counter and shows no dialog, and below API 23 it returns false without asking.
     */
    public boolean checkFingerPrintPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check if we have fingerprint permission
            int permission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.USE_FINGERPRINT);

            if (permission != PackageManager.PERMISSION_GRANTED) {

                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        mActivity,
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        PermissionHelper.USE_FINGERPRINT_REQUEST_CODE
                );
            } else {
                return true;
            }
        }

        return false;
    }
}

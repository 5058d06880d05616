/*
 * Runs the restore from external storage, shows a long toast chosen by its status, and on success
 * restarts the home screen.
 */
package fr.braratec.octodroid.ui;

import android.app.Activity;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.tool.data.DataBackupStorage;
import fr.braratec.octodroid.ui.dialog.Toast;

/**
 * Restores the settings saved on the external storage and tells the user how it went.
 */
public final class BackupManager
{
    private BackupManager()
    {
    }

    /**
     * Restores the backup. On success (complete or partial) the home screen is started with the
     * restored settings and the calling screen is closed.
     *
     * @return True if the settings were restored.
     */
    public static boolean restore(@NonNull Activity activity)
    {
        final DataBackupStorage.Status status = DataBackupStorage.restore(activity);

        final boolean restored = status == DataBackupStorage.Status.OK ||
                                 status == DataBackupStorage.Status.PARTIAL;

        // Only NOK_READ_PERMISSION gets the permission message; every other failure, including a
        // missing write permission, shows the general error.
        final String message = activity.getString(
                status == DataBackupStorage.Status.OK      ? R.string.backup_restore_ok      :
                status == DataBackupStorage.Status.PARTIAL ? R.string.backup_restore_partial :
                status == DataBackupStorage.Status.NOK_READ_PERMISSION ? R.string.backup_restore_permission :
                                                             R.string.backup_restore_error);

        new Toast(activity).pop(message, 1);

        // The new home screen is started before this one finishes, so the app goes on in a fresh
        // home screen; on failure the calling screen stays open.
        if(restored)
        {
            activity.startActivity(MainActivity.getStartIntent(activity, false));
            activity.finish();
        }

        return restored;
    }
}

/*
 * Registers the app's preference files with the system backup service under one helper, and lets
 * the app flag them as changed.
 */
package fr.braratec.octodroid.tool.data;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Cloud backup of the app's preferences through the system backup service.
 */
public class DataBackupAgent extends BackupAgentHelper implements AbstractDataBackup
{
    private static final String PREFS_KEY = "prefs";

    @Override
    public void onCreate()
    {
        // getPackageName() + "_preferences" is the file behind the default shared preferences; the
        // other names are the app's own preference files, and a file missing from this list is
        // neither backed up nor restored.
        addHelper(PREFS_KEY, new SharedPreferencesBackupHelper(this,
                getPackageName() + "_preferences", "settings", "app-config", "user-config",
                "temperature-presets", "ssh-commands", "titlebar-config", "favorite-files", "alerts", "widgets"));
    }

    /**
     * Tells the system backup service that the data changed.
     */
    public static void requestBackup(@NonNull Context context)
    {
        new BackupManager(context).dataChanged();
    }
}

/*
 * Copies the app's SharedPreferences stores to files in a fixed folder on external storage and
 * loads them back. backup and restore each walk the same ten store/file pairs. They pass each pair
 * to backupPreferences or restorePreferences, then fold the ten per-file results into one Status
 * through combineStatuses. Each file holds the store's getAll() map written with Java
 * serialization, and restore reads it through a stream that accepts only an allow-list of classes.
 * The class has only static members, and the folder path is rebuilt from the external storage
 * directory on every call.
 */
package fr.braratec.octodroid.tool.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.annotation.NonNull;

import fr.braratec.octodroid.tool.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the {@link AbstractDataBackup} interface that deals with backing up to
 * and retrieving from a folder in the device's external storage.
 */
@SuppressLint("CommitPrefEdits")
public final class DataBackupStorage implements AbstractDataBackup
{
    /**
     * Result of a whole backup or restore and of each single file. OK means every file succeeded,
     * PARTIAL some, NOK none, and the other NOK_ values name the failure that a single step or the
     * whole operation met.
     */
    @SuppressWarnings("UnusedDeclaration")
    public enum Status
    {
        OK,
        PARTIAL,
        NOK,
        NOK_READ_PERMISSION,
        NOK_WRITE_PERMISSION,
        NOK_NOTHING,
        NOK_FNFE,
        NOK_CNFE,
        NOK_IOE
    }

    /**
     * Class names restorePreferences lets the stream resolve: the HashMap returned by getAll, the
     * HashSet holding string sets, the boxed value types, and Number, the superclass whose
     * descriptor is read along with Integer, Long and Float. Any other class in a backup file
     * aborts that file's restore.
     */
    private static final Set<String> RESTORABLE_CLASSES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "java.util.HashMap",
                    "java.util.HashSet",
                    "java.lang.Number",
                    "java.lang.Boolean",
                    "java.lang.Float",
                    "java.lang.Integer",
                    "java.lang.Long",
                    "java.lang.String"
            )));

    private DataBackupStorage() { }

    public static boolean hasBackup()
    {
        // True only when the folder exists, is a directory and has at least one entry. An entry
        // may be a subfolder, even an empty one, so this does not prove that a readable backup
        // file exists.
        final File dir = new File(getBackupFolderPath());
        return dir.exists() && dir.isDirectory() && dir.list() != null && dir.list().length > 0;
    }

    public static Status backup(@NonNull Context context)
    {
        Status result = Status.NOK;

        try {
            File dir = new File(getBackupFolderPath());

            // The folder is created before anything is written, since createNewFile in
            // backupPreferences throws when the parent folder is missing.
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // Clears files left by an earlier backup while keeping the folder itself; each store
            // file is then rewritten from scratch.
            deleteRecursively(dir);

            // These ten store/file pairs must match those in restore, which reads back by the same
            // file names. With all ten written the result is OK; if, say, 3 fail, then 7 OK and 3
            // failed give PARTIAL.
            result = combineStatuses(
                    backupPreferences(PreferencesManager.getAppConfig(context),
                            getBackupFilePath("app-config.xml")),
                    backupPreferences(PreferencesManager.getOctoPrintProfiles(context),
                            getBackupFilePath("printer-profiles.xml")),
                    backupPreferences(PreferencesManager.getTemperatures(context),
                            getBackupFilePath("temperatures.xml")),
                    backupPreferences(PreferencesManager.getCommands(context),
                            getBackupFilePath("commands.xml")),
                    backupPreferences(PreferencesManager.getDefault(context),
                            getBackupFilePath("default.xml")),
                    backupPreferences(PreferencesManager.getSettings(context),
                            getBackupFilePath("settings.xml")),
                    backupPreferences(PreferencesManager.getTitleBarConfig(context),
                            getBackupFilePath("titlebar-config.xml")),
                    backupPreferences(PreferencesManager.getFavoriteFiles(context),
                            getBackupFilePath("favorite-files.xml")),
                    backupPreferences(PreferencesManager.getAlerts(context),
                            getBackupFilePath("alerts.xml")),
                    backupPreferences(PreferencesManager.getCultsConfig(context),
                            getBackupFilePath("cults.xml"))
            );
        } catch (SecurityException e) {
            // A SecurityException from creating or clearing the folder, or from any file step,
            // ends the whole backup here, even if some files were already written.
            result = Status.NOK_WRITE_PERMISSION;
        }

        return result;
    }

    public static Status restore(@NonNull Context context)
    {
        Status result = Status.NOK;

        try {
            File dir = new File(getBackupFolderPath());

            // A missing folder gives NOK_NOTHING without touching any store. A missing single file
            // is handled inside restorePreferences and only lowers the combined result.
            if (dir.isDirectory() && dir.exists()) {
                result = combineStatuses(
                        restorePreferences(PreferencesManager.getAppConfig(context),
                                getBackupFilePath("app-config.xml")),
                        restorePreferences(PreferencesManager.getOctoPrintProfiles(context),
                                getBackupFilePath("printer-profiles.xml")),
                        restorePreferences(PreferencesManager.getTemperatures(context),
                                getBackupFilePath("temperatures.xml")),
                        restorePreferences(PreferencesManager.getCommands(context),
                                getBackupFilePath("commands.xml")),
                        restorePreferences(PreferencesManager.getDefault(context),
                                getBackupFilePath("default.xml")),
                        restorePreferences(PreferencesManager.getSettings(context),
                                getBackupFilePath("settings.xml")),
                        restorePreferences(PreferencesManager.getTitleBarConfig(context),
                                getBackupFilePath("titlebar-config.xml")),
                        restorePreferences(PreferencesManager.getFavoriteFiles(context),
                                getBackupFilePath("favorite-files.xml")),
                        restorePreferences(PreferencesManager.getAlerts(context),
                                getBackupFilePath("alerts.xml")),
                        restorePreferences(PreferencesManager.getCultsConfig(context),
                                getBackupFilePath("cults.xml"))
                );
            } else {
                result = Status.NOK_NOTHING;
            }
        } catch (SecurityException e) {
            // A SecurityException from any step stops the remaining files, while stores already
            // restored stay committed.
            result = Status.NOK_READ_PERMISSION;
        }

        return result;
    }

    // ----------------------------------------------------------------------------------------
    // Private API
    // ----------------------------------------------------------------------------------------

    private static Status combineStatuses(Status... statuses)
    {
        // This starting value is always replaced by one of the three branches below.
        Status result = Status.PARTIAL;

        int okCount = 0;
        int nokCount = 0;
        final int count = statuses.length;

        // Every value other than OK counts as failed, whatever NOK_ kind it is, so the detail is
        // lost in the combined result.
        for (int i = 0; i < count; ++i) {
            if (statuses[i] == Status.OK) {
                okCount++;
            } else {
                nokCount++;
            }
        }

        // With 10 inputs, 10 OK give OK, 4 OK and 6 failed give PARTIAL, and 0 OK give NOK. With
        // no inputs at all, okCount equals count (both 0), so the result would be OK.
        if (okCount == count) {
            result = Status.OK;
        } else if (okCount > 0 && nokCount > 0) {
            result = Status.PARTIAL;
        } else {
            result = Status.NOK;
        }

        return result;
    }

    private static void deleteRecursively(File f)
    {
        // Descends into non-empty folders and deletes only plain files. Folders, including f
        // itself and any emptied subfolder, are left in place, which keeps the backup folder
        // available for the writes that follow.
        if (f.isDirectory() && f.listFiles().length > 0) {
            for (File c : f.listFiles()) {
                deleteRecursively(c);
            }
        } else if (!f.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    @NonNull
    private static String getBackupFolderPath()
    {
        // Ends with a slash so getBackupFilePath can append a bare file name.
        return Environment.getExternalStorageDirectory().getPath() + "/Printoid/settings/";
    }

    @NonNull
    private static String getBackupFilePath(@NonNull String fileName)
    {
        return getBackupFolderPath() + fileName;
    }

    private static Status backupPreferences(@NonNull SharedPreferences sp,
                                            @NonNull String filename)
    {
        // Stays NOK_WRITE_PERMISSION when the file neither exists nor can be created.
        Status result = Status.NOK_WRITE_PERMISSION;
        ObjectOutputStream backupSharedPref = null;

        try {
            File file = new File(filename);

            // An existing file is reused, and FileOutputStream truncates it, so the old content is
            // replaced rather than appended to.
            if (file.exists() || file.createNewFile()) {
                backupSharedPref = new ObjectOutputStream(new FileOutputStream(file));
                // Writes every key and value of the store as one serialized map, so the file holds
                // Java serialization data whatever its extension.
                backupSharedPref.writeObject(sp.getAll());
                result = Status.OK;
            }
        } catch (FileNotFoundException e) {
            Log.e(DataBackupStorage.class.getSimpleName(),
                    "backupSharedPref.FileNotFoundException: ", e);
            result = Status.NOK_FNFE;
        } catch (IOException e) {
            Log.e(DataBackupStorage.class.getSimpleName(),
                    "backupSharedPref.IOException: ", e);
            result = Status.NOK_IOE;
        } finally {
            // Flush comes before close so buffered object data reaches the file. A failure here is
            // only logged and does not change the result already chosen.
            if (backupSharedPref != null) {
                try {
                    backupSharedPref.flush();
                    backupSharedPref.close();
                } catch (IOException e) {
                    Log.e(DataBackupStorage.class.getSimpleName(),
                            "backupSharedPref.IOException: ", e);
                }
            }
        }

        return result;
    }

    private static Status restorePreferences(@NonNull SharedPreferences sp,
                                             @NonNull String filename)
    {
        Status result = Status.NOK;
        // All changes go through this one editor and are applied by the single commit below, so a
        // file that fails to read leaves the store untouched.
        SharedPreferences.Editor prefEdit = sp.edit();
        ObjectInputStream restoreSharedPref = null;
        FileInputStream fileInput = null;

        try {
            File file = new File(filename);

            if (file.exists()) {
                fileInput = new FileInputStream(file);
                // resolveClass runs for each class descriptor in the stream before that class is
                // loaded, so the allow-list rejects a class by name before any object of it is
                // built. The rejection is an InvalidClassException, an IOException, and is caught
                // below.
                restoreSharedPref = new ObjectInputStream(fileInput) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException
                    {
                        if (!RESTORABLE_CLASSES.contains(desc.getName())) {
                            throw new InvalidClassException(desc.getName(),
                                    "Unexpected class in preferences backup");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // Clearing in the same editor as the puts means keys absent from the backup are
                // removed once committed. The editor applies clear before the puts at commit, so
                // the restored values survive.
                prefEdit.clear();

                //noinspection unchecked
                Map<String, ?> entries = (Map<String, ?>) restoreSharedPref.readObject();
                // Each value is put back with the typed setter matching its runtime type. A Set is
                // taken to hold Strings, and a value of any other type is skipped without error.
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    Object v = entry.getValue();
                    String key = entry.getKey();

                    if (v instanceof Boolean) {
                        prefEdit.putBoolean(key, (Boolean) v);
                    } else if (v instanceof Float) {
                        prefEdit.putFloat(key, (Float) v);
                    } else if (v instanceof Integer) {
                        prefEdit.putInt(key, (Integer) v);
                    } else if (v instanceof Long) {
                        prefEdit.putLong(key, (Long) v);
                    } else if (v instanceof String) {
                        prefEdit.putString(key, ((String) v));
                    } else if (v instanceof Set) {
                        //noinspection unchecked
                        prefEdit.putStringSet(key, (Set<String>) v);
                    }
                }
                // commit writes to disk before returning, so the restored values are in place by
                // the time restore combines the results.
                prefEdit.commit();

                result = Status.OK;
            } else {
                result = Status.NOK_READ_PERMISSION;
            }
        } catch (FileNotFoundException e) {
            Log.e(DataBackupStorage.class.getSimpleName(),
                    "restoreSharedPref.FileNotFoundException: ", e);
            result = Status.NOK_FNFE;
        } catch (IOException e) {
            Log.e(DataBackupStorage.class.getSimpleName(),
                    "restoreSharedPref.IOException: ", e);
            result = Status.NOK_FNFE;
        } catch (ClassNotFoundException e) {
            Log.e(DataBackupStorage.class.getSimpleName(),
                    "restoreSharedPref.ClassNotFoundException: ", e);
            result = Status.NOK_CNFE;
        } catch (Exception e) {
            Log.e(DataBackupStorage.class.getSimpleName(),
                    "restoreSharedPref.Exception: ", e);
            result = Status.NOK;
        } finally {
            // Closing the ObjectInputStream also closes fileInput beneath it. fileInput is closed
            // directly only when the ObjectInputStream was never built, for example when reading
            // the stream header failed.
            if (restoreSharedPref != null) {
                try {
                    restoreSharedPref.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}

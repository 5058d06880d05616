/*
 * Manages the device folder of downloaded server files. formatFileNameFor names a copy, and
 * cleanFiles undoes that naming to test each stored file against the plain names that collectNames
 * gathers from the server's whole folder tree. Same-named files in different server folders count
 * once.
 */
package fr.braratec.octodroid.tool;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.file.FolderDetails;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The copies of server files kept on the device (downloads for the viewers).
 */
public final class StoredFiles
{
    /** Folder of the kept copies, under the external storage. */
    public static final String FOLDER = "/Printoid/files/";

    private StoredFiles()
    {
    }

    /**
     * Deletes a file if it exists.
     */
    public static void deleteFile(@NonNull String path)
    {
        final File file = new File(path);
        if (file.exists())
            file.delete();
    }

    /**
     * @return the name of the kept copy of a server file, e.g. ("cube.gcode", "gcode", "txt")
     * gives "gcode_cube.txt".
     */
    @NonNull
    public static String formatFileNameFor(@NonNull String name, @NonNull String prefix, @NonNull String extension)
    {
        final int dot = name.lastIndexOf('.');
        // A dot at index 0 is not an extension, so ".hidden" keeps its whole name as the base; a
        // leading dot on the extension is dropped so the dot is never doubled.
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        return prefix + "_" + base + "." + ext;
    }

    /**
     * Deletes the kept copies of files that the server no longer has.
     *
     * @throws SecurityException when the storage may not be read.
     */
    public static void cleanFiles(@Nullable List<? extends FileObject> serverFiles)
    {
        // A null list skips cleaning, but an empty one leaves no name to match, so every plain
        // file in the folder is deleted.
        if (serverFiles == null)
            return;
        final Set<String> names = new HashSet<>();
        collectNames(serverFiles, names);
        // listFiles gives null when the folder is missing or cannot be read, which ends the
        // cleaning.
        final File[] stored = new File(Environment.getExternalStorageDirectory().getPath() + FOLDER).listFiles();
        if (stored == null)
            return;
        for (File file : stored)
        {
            // A copy is named as the server file or "<prefix>_<base>.<ext>" (formatFileNameFor).
            final String name = file.getName();
            final int    dot  = name.lastIndexOf('.');
            final int    sep  = name.indexOf('_');
            // E.g. "gcode_cube.txt" gives sep 5 and dot 10, so the base is "cube", which matches
            // the server file "cube.gcode" once its extension is dropped; with no dot after the
            // separator the rest of the name is the base.
            final String base = sep >= 0 ? name.substring(sep + 1, dot > sep ? dot : name.length()) : null;
            boolean known = names.contains(name);
            for (String serverName : names)
            {
                final int serverDot = serverName.lastIndexOf('.');
                if (known || (base != null && base.equals(serverDot > 0 ? serverName.substring(0, serverDot) : serverName)))
                {
                    known = true;
                    break;
                }
            }
            // Folders inside the storage folder are never deleted.
            if (!known && file.isFile())
                file.delete();
        }
    }

    private static void collectNames(List<? extends FileObject> files, Set<String> names)
    {
        for (FileObject f : files)
        {
            if (f instanceof FolderDetails)
                collectNames(((FolderDetails) f).getChildren(), names);
            else if (f != null)
                names.add(f.getName());
        }
    }
}

/*
 * Accepts a file name by its extension alone, ignoring case.
 */
package fr.braratec.octodroid.tool;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Rules of the server on file names.
 */
public final class OctoFilesTool
{
    private static final String[] EXTENSIONS = {".gcode", ".gco", ".g", ".stl"};

    private OctoFilesTool()
    {
    }

    /**
     * @return true for the files the server takes: G-code (.gcode, .gco, .g) and models (.stl).
     */
    public static boolean isValidOctoPrintFile(@Nullable String name)
    {
        if (name == null)
            return false;
        final String lower = name.toLowerCase(Locale.US);
        for (String ext : EXTENSIONS)
        {
            // The name is lower-cased with Locale.US, so PART.GCODE matches. The length check
            // rejects a bare extension: a.g passes, but .stl alone does not.
            if (lower.endsWith(ext) && lower.length() > ext.length())
                return true;
        }
        return false;
    }
}

/*
 * Answers connection and file questions. The connection queries each perform a fresh GET of
 * "connection" through readConnection, which stores the state in Memory via
 * ApiDecode.decodeConnection and keeps the port list in sPorts. The file queries only read the
 * tree already held in Memory.Files, without any request.
 */
package fr.braratec.octodroid.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fr.braratec.octodroid.api.file.FileDetails;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.file.FolderDetails;
import fr.braratec.octodroid.tool.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads from the server.
 */
public class ApiGet extends Api
{
    private static final String TAG = "ApiGet";

    /** Serial ports of the last connection reply. */
    private static volatile JSONArray sPorts = null;

    /**
     * Asks the server for the connection state (network call).
     *
     * @return true when the printer is connected (any state but Closed, an error or none).
     */
    public static boolean isConnected()
    {
        // Short-circuit: when the request fails, the stored state is not consulted, so a failed
        // request always reads as not connected.
        return readConnection() && Memory.Connection.Current.isPrinterConnected();
    }

    /**
     * @return the serial ports the server offers, null when the server does not answer (network call).
     */
    @Nullable
    public static JSONArray getSerialPort()
    {
        // Returns the ports read by this call's own request, unless another thread's request
        // overwrites sPorts in between.
        return readConnection() ? sPorts : null;
    }

    /**
     * @return the file tree of the last poll.
     */
    @NonNull
    public static List<FileObject> getDetailedFiles()
    {
        return Memory.Files.getFiles();
    }

    /**
     * @return the file of that name, searched through the folders, null if absent.
     */
    @Nullable
    public static FileDetails retrieveFile(@Nullable String name, @Nullable List<? extends FileObject> files)
    {
        if (name == null || files == null)
            return null;
        // Depth-first in list order: a folder's contents are searched before the entries after it,
        // so the first match in that order wins and later duplicates are never returned.
        for (FileObject file : files)
        {
            if (file instanceof FolderDetails)
            {
                final FileDetails found = retrieveFile(name, ((FolderDetails) file).getChildren());
                if (found != null)
                    return found;
            }
            else if (file instanceof FileDetails && name.equals(file.getName()))
            {
                // Only plain files match; a folder with the same name is never returned.
                return (FileDetails) file;
            }
        }
        return null;
    }

    private static boolean readConnection()
    {
        final JSONObject reply = ApiDecode.fetchJson("connection");
        if (reply == null)
            return false;
        try
        {
            // sPorts is replaced only on a successful decode; on failure it keeps the ports from
            // the last good reply.
            sPorts = ApiDecode.decodeConnection(reply);
            return true;
        }
        catch (JSONException e)
        {
            Log.w(TAG, "readConnection", e);
            return false;
        }
    }
}

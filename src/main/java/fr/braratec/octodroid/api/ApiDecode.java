/*
 * Turns the JSON replies of the server's REST endpoints into app state and models. fetchJson
 * performs a GET against the address and key in Memory$User and returns a parsed object or null.
 * decodeTempHistoric chains that request with decodeTemperatureHistory. The other public decode
 * methods take a reply that is already parsed, and several store what they read in Memory
 * (connection state, job, timelapse config, printer profiles, version) as well as or instead of
 * returning it. Missing optional keys fall back to defaults through the opt* calls, while missing
 * required keys raise JSONException for the caller.
 */
package fr.braratec.octodroid.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fr.braratec.octodroid.api.file.FileDetails;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.file.FolderDetails;
import fr.braratec.octodroid.api.system.SystemCommand;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;
import fr.braratec.octodroid.api.timelapse.TimelapseRendered;
import fr.braratec.octodroid.api.timelapse.TimelapseUnrendered;
import fr.braratec.octodroid.tool.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the replies of the server into Memory and into the file, timelapse and command models.
 * The fetch methods do the request and return false when it fails; the decode methods take a reply
 * already read.
 */
public class ApiDecode extends Api
{
    /**
     * Log tag for the warnings written when a request or a parse fails.
     */
    private static final String TAG = "ApiDecode";

    // ============================================================ FETCH ============================================================

    /**
     * Reads the temperature history of the server into Memory.TemperatureHistoric.
     *
     * @param maxEntries the newest entries kept at most
     * @return true on success (false while the printer is not connected: the server answers 409).
     */
    public static boolean decodeTempHistoric(int maxEntries)
    {
        // maxEntries goes into the limit query so the server trims the history, and
        // decodeTemperatureHistory trims it again in case more entries come back.
        final JSONObject reply = fetchJson("printer?history=true&limit=" + maxEntries);
        if (reply == null)
            return false;
        // A reply without a "temperature" object throws here and is reported as false; a missing
        // "history" array instead stores empty series.
        try
        {
            decodeTemperatureHistory(reply.getJSONObject("temperature").optJSONArray("history"), maxEntries);
            return true;
        }
        catch (JSONException e)
        {
            Log.w(TAG, "decodeTempHistoric", e);
            return false;
        }
    }

    /**
     * @return the reply of GET /api/&lt;apiPath&gt; as JSON, null when the request or the JSON fails.
     */
    @Nullable
    public static JSONObject fetchJson(@NonNull String apiPath)
    {
        // Any error other than HTTP_NO_ERROR gives null without reading the body, so callers
        // cannot tell a failed request from an unreadable reply.
        final Api$Response response = getRequest(Memory$User.getIp(), apiPath, Memory$User.getApiKey(), false);
        if (response.error != Api$HttpError.HTTP_NO_ERROR)
            return null;
        try
        {
            // Throws JSONException when the body is empty or is not a JSON object, such as a
            // top-level array.
            return new JSONObject(response.body);
        }
        catch (JSONException e)
        {
            Log.w(TAG, "fetch " + apiPath, e);
            return null;
        }
    }

    // ============================================================ DECODE ============================================================

    /**
     * GET /api/connection: state, port and baud rate in Memory.Connection.Current.
     *
     * @return the serial ports the server offers.
     */
    @NonNull
    public static JSONArray decodeConnection(@NonNull JSONObject reply) throws JSONException
    {
        // getJSONObject makes "current" required: without it the method throws before Memory is
        // touched.
        final JSONObject current = reply.getJSONObject("current");
        // A missing state is stored as DISCONNECTED, so every successful read replaces the stored
        // state.
        Memory.Connection.Current.set(current.optString("state", Memory.Connection.Current.DISCONNECTED));
        final JSONObject options = reply.optJSONObject("options");
        final JSONArray  ports   = options != null ? options.optJSONArray("ports") : null;
        // Never null: missing options or ports give an empty array, so callers can iterate without
        // checks.
        return ports != null ? ports : new JSONArray();
    }

    /**
     * The "history" array of GET /api/printer?history=true, oldest first.
     */
    private static void decodeTemperatureHistory(@Nullable JSONArray history, int maxEntries) throws JSONException
    {
        // A null history counts as zero entries, so the arrays below are empty and the loop never
        // dereferences history.
        final int total = history == null ? 0 : history.length();
        // Keeps the newest entries. With 50 entries and maxEntries 20, count is 20 and first is
        // 30, so entries 30 to 49 are copied to indices 0 to 19. A negative maxEntries is clamped
        // to 0.
        final int count = Math.min(total, Math.max(0, maxEntries));
        final int first = total - count;
        final long[]    timestamps  = new long[count];
        // One row per tool index up to TOOLS, each as long as the time series, so
        // toolsActual[t][i] lines up with timestamps[i].
        final float[][] toolsActual = new float[Memory.TemperatureHistoric.TOOLS][count];
        final float[][] toolsTarget = new float[Memory.TemperatureHistoric.TOOLS][count];
        final float[]   bedActual   = new float[count];
        final float[]   bedTarget   = new float[count];
        for (int i = 0; i < count; i++)
        {
            final JSONObject entry = history.getJSONObject(first + i);
            // An entry without a time gets 0.
            timestamps[i] = entry.optLong("time");
            for (int t = 0; t < Memory.TemperatureHistoric.TOOLS; t++)
            {
                // A tool the entry lacks reads as 0 for both actual and target.
                final JSONObject tool = entry.optJSONObject("tool" + t);
                toolsActual[t][i] = tool != null ? (float) tool.optDouble("actual", 0) : 0;
                toolsTarget[t][i] = tool != null ? (float) tool.optDouble("target", 0) : 0;
            }
            final JSONObject bed = entry.optJSONObject("bed");
            bedActual[i] = bed != null ? (float) bed.optDouble("actual", 0) : 0;
            bedTarget[i] = bed != null ? (float) bed.optDouble("target", 0) : 0;
        }
        // All five arrays are handed over together, and they always share the same length.
        Memory.TemperatureHistoric.set(timestamps, toolsActual, toolsTarget, bedActual, bedTarget);
    }

    /**
     * The "temperature" object of GET /api/printer.
     *
     * @return actual and target of tool0 to tool9 then the bed (22 values, 0 when absent).
     */
    @NonNull
    public static float[] decodeTemperatures(@NonNull JSONObject temperature)
    {
        // Two slots per tool plus two for the bed. Tool t sits at 2t (actual) and 2t+1 (target),
        // so tool1 uses slots 2 and 3.
        final float[] values = new float[2 * Memory.TemperatureHistoric.TOOLS + 2];
        // The loop runs one step past the last tool, and that final pass, t == TOOLS, reads "bed"
        // into the last two slots.
        for (int t = 0; t <= Memory.TemperatureHistoric.TOOLS; t++)
        {
            final JSONObject o = temperature.optJSONObject(t < Memory.TemperatureHistoric.TOOLS ? "tool" + t : "bed");
            // Absent heaters leave their slots at the array default of 0.
            if (o != null)
            {
                values[2 * t]     = (float) o.optDouble("actual", 0);
                values[2 * t + 1] = (float) o.optDouble("target", 0);
            }
        }
        return values;
    }

    /**
     * GET /api/job: file and progress in Memory.Job.
     */
    public static void decodeJob(@NonNull JSONObject reply)
    {
        final JSONObject job  = reply.optJSONObject("job");
        final JSONObject file = job != null ? job.optJSONObject("file") : null;
        // A missing job, a missing file or a null name all reset the stored file to an empty name
        // and size 0, so a cleared job does not keep the previous file.
        if (file != null && !file.isNull("name"))
            Memory.Job.File.set(file.optString("name"), file.optInt("size", 0));
        else
            Memory.Job.File.set("", 0);

        final JSONObject progress = reply.optJSONObject("progress");
        // Without a progress object, the stored progress is left as it was.
        if (progress != null)
        {
            // JSON nulls are mapped explicitly: completion and filepos fall to 0, and print time
            // and time left fall to -1, the same values used when the keys are missing.
            Memory.Job.Progress.set(progress.isNull("completion") ? 0 : progress.optDouble("completion", 0),
                                    progress.isNull("filepos") ? 0 : progress.optInt("filepos", 0),
                                    progress.isNull("printTime") ? -1 : progress.optInt("printTime", -1),
                                    progress.isNull("printTimeLeft") ? -1 : progress.optInt("printTimeLeft", -1));
        }
    }

    /**
     * GET /api/files?recursive=true: the file tree (folders with their children).
     */
    @NonNull
    public static List<FileObject> decodeFiles(@NonNull JSONObject reply) throws JSONException
    {
        // "files" is required and throws when absent.
        return decodeFileArray(reply.getJSONArray("files"));
    }

    /**
     * Recursive: a folder's "children" array is decoded by this same method, so the returned list
     * mirrors the tree to any depth.
     */
    private static List<FileObject> decodeFileArray(@NonNull JSONArray array) throws JSONException
    {
        final List<FileObject> files = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            final JSONObject json = array.getJSONObject(i);
            final FileObject file;
            // Only type "folder" makes a folder; every other type, including a missing one, is
            // decoded as a file.
            if ("folder".equals(json.optString("type")))
            {
                final JSONArray children = json.optJSONArray("children");
                // A folder without children gets an empty list instead of null.
                file = new FolderDetails(json.optString("name"), children != null ? decodeFileArray(children) : new ArrayList<FileObject>());
            }
            else
            {
                file = decodeFile(json);
            }
            // These setters run for folders and files alike. The path falls back to the name, and
            // the origin to ORIGIN_LOCAL, when the reply omits them.
            file.setPath(json.optString("path", json.optString("name")));
            file.setOrigin(json.optString("origin", FileObject.ORIGIN_LOCAL));
            // Size is read as a double and narrowed to float, and an entry without a size gets 0.
            file.setSize((float) json.optDouble("size", 0));
            files.add(file);
        }
        return files;
    }

    private static FileDetails decodeFile(@NonNull JSONObject json)
    {
        final FileDetails file = new FileDetails(json.optString("name"));
        // Hash and type default to empty strings and date to 0 when absent.
        file.setHash(json.optString("hash", ""));
        file.setType(json.optString("type", ""));
        file.setDate(json.optLong("date", 0));

        final JSONObject analysis = json.optJSONObject("gcodeAnalysis");
        if (analysis != null)
        {
            // The estimate is truncated toward zero, so 3600.9 becomes 3600.
            file.setEstimatedPrintTime((int) analysis.optDouble("estimatedPrintTime", 0));
            final JSONObject filament = analysis.optJSONObject("filament");
            // Only tool0's filament figures are read; other extruders' length and volume are not
            // stored.
            final JSONObject tool0    = filament != null ? filament.optJSONObject("tool0") : null;
            if (tool0 != null)
            {
                file.setLength((float) tool0.optDouble("length", 0));
                file.setVolume((float) tool0.optDouble("volume", 0));
            }
            final JSONObject dimensions = analysis.optJSONObject("dimensions");
            if (dimensions != null)
            {
                file.setDepth((float) dimensions.optDouble("depth", 0));
                file.setWidth((float) dimensions.optDouble("width", 0));
                file.setHeight((float) dimensions.optDouble("height", 0));
            }
        }

        final JSONObject prints = json.optJSONObject("prints");
        if (prints != null)
        {
            file.setNumberSuccess(prints.optInt("success", 0));
            file.setNumberFailure(prints.optInt("failure", 0));
            final JSONObject last = prints.optJSONObject("last");
            if (last != null)
            {
                // The date is read as a double and truncated to long, which drops any fraction.
                file.setLastPrintDate((long) last.optDouble("date", 0));
                file.setLastPrintSucceed(last.optBoolean("success", false));
            }
        }

        final JSONObject statistics = json.optJSONObject("statistics");
        if (statistics != null)
        {
            // Both maps are set whenever "statistics" exists, and each is empty when its
            // sub-object is missing.
            file.setAveragePrintTimes(timesByProfile(statistics.optJSONObject("averagePrintTime")));
            file.setLastPrintTimes(timesByProfile(statistics.optJSONObject("lastPrintTime")));
        }
        return file;
    }

    /**
     * Maps each key of the object to its value truncated to int. A null object gives an empty map,
     * never null.
     */
    private static HashMap<String, Integer> timesByProfile(@Nullable JSONObject times)
    {
        final HashMap<String, Integer> map = new HashMap<>();
        if (times != null)
        {
            final Iterator<String> keys = times.keys();
            while (keys.hasNext())
            {
                final String profile = keys.next();
                map.put(profile, (int) times.optDouble(profile, 0));
            }
        }
        return map;
    }

    /**
     * GET /api/timelapse?unrendered=true: the configuration in Memory.Timelapse.
     *
     * @return the rendered then the unrendered timelapses, each sorted by date.
     */
    @NonNull
    public static List<TimelapseObject> decodeTimelapses(@NonNull JSONObject reply) throws JSONException
    {
        // Without a "config" object, the stored timelapse configuration is kept as it was. With
        // one, each missing key takes the default shown, such as type "off", 25 fps and interval
        // 10.
        final JSONObject config = reply.optJSONObject("config");
        if (config != null)
        {
            Memory.Timelapse.setConfig(Memory$TimelapseConfig$Type.fromValue(config.optString("type", "off")),
                                       config.optInt("fps", 25),
                                       config.optInt("postRoll", 0),
                                       config.optInt("interval", 10),
                                       config.optBoolean("capturePostRoll", false),
                                       config.optDouble("retractionZHop", 0));
        }

        final List<TimelapseObject> rendered = new ArrayList<>();
        final JSONArray files = reply.optJSONArray("files");
        // The null check sits in the loop condition, so a missing "files" array just yields no
        // rendered entries.
        for (int i = 0; files != null && i < files.length(); i++)
        {
            final JSONObject json = files.getJSONObject(i);
            final TimelapseRendered t = new TimelapseRendered();
            fillTimelapse(t, json);
            t.setUrl(json.optString("url"));
            rendered.add(t);
        }
        // Sorted by the natural order of the timelapse classes, separately from the unrendered
        // ones.
        Collections.sort(rendered);

        final List<TimelapseObject> unrendered = new ArrayList<>();
        final JSONArray pending = reply.optJSONArray("unrendered");
        for (int i = 0; pending != null && i < pending.length(); i++)
        {
            final JSONObject json = pending.getJSONObject(i);
            final TimelapseUnrendered t = new TimelapseUnrendered();
            fillTimelapse(t, json);
            t.setRecording(json.optBoolean("recording", false));
            t.setRendering(json.optBoolean("rendering", false));
            t.setProcessing(json.optBoolean("processing", false));
            unrendered.add(t);
        }
        Collections.sort(unrendered);

        // The rendered list is reused as the result, with all unrendered entries placed after the
        // rendered ones, so the whole list is two sorted runs rather than one.
        rendered.addAll(unrendered);
        return rendered;
    }

    /**
     * Sets the fields that both timelapse kinds share. Size and date stay strings as the server
     * sends them, and bytes defaults to 0.
     */
    private static void fillTimelapse(TimelapseObject t, JSONObject json)
    {
        t.setFileName(json.optString("name"));
        t.setSize(json.optString("size"));
        t.setBytes(json.optInt("bytes", 0));
        t.setDate(json.optString("date"));
    }

    /**
     * GET /api/system/commands: core then custom commands.
     */
    @NonNull
    public static List<SystemCommand> decodeSystemCommands(@NonNull JSONObject reply) throws JSONException
    {
        final List<SystemCommand> commands = new ArrayList<>();
        // Core commands are read first, so they come before user commands in the result.
        for (String source : new String[] {SystemCommand.SOURCE_CORE, SystemCommand.SOURCE_USER})
        {
            final JSONArray array = reply.optJSONArray(source);
            for (int i = 0; array != null && i < array.length(); i++)
            {
                final JSONObject json = array.getJSONObject(i);
                final SystemCommand command = new SystemCommand();
                command.setAction(json.optString("action"));
                command.setName(json.optString("name"));
                // isNull is true for both a missing key and a JSON null, so either case stores
                // null as the confirmation.
                command.setConfirmation(json.isNull("confirm") ? null : json.optString("confirm"));
                // A command without its own source takes the name of the array it came from.
                command.setSource(json.optString("source", source));
                command.setResource(json.optString("resource"));
                commands.add(command);
            }
        }
        return commands;
    }

    /**
     * GET /api/printerprofiles: the profiles of the server in Memory.Printer.
     */
    @NonNull
    public static ArrayList<Memory.Printer.Profile> decodePrinterProfiles(@NonNull JSONObject reply) throws JSONException
    {
        final ArrayList<Memory.Printer.Profile> profiles = new ArrayList<>();
        // "profiles" is required, and each of its keys holds one profile object.
        final JSONObject all = reply.getJSONObject("profiles");
        final Iterator<String> ids = all.keys();
        // Profiles are added in the order the key iterator gives; they are not sorted.
        while (ids.hasNext())
        {
            final JSONObject json     = all.getJSONObject(ids.next());
            final JSONObject extruder = json.optJSONObject("extruder");
            // A profile without an extruder object counts one extruder, and current, default and
            // heatedBed default to false.
            profiles.add(new Memory.Printer.Profile(json.optString("id"), json.optString("name"),
                    json.optBoolean("current", false), json.optBoolean("default", false),
                    json.optBoolean("heatedBed", false), extruder != null ? extruder.optInt("count", 1) : 1));
        }
        // Memory is updated only after every profile has parsed, so a JSONException midway leaves
        // the stored profiles unchanged.
        Memory.Printer.setProfiles(profiles);
        return profiles;
    }

    /**
     * GET /api/slicing: the slicers and their profile names.
     */
    @NonNull
    public static List<Memory.Slicing.Slicer> decodeSlicers(@NonNull JSONObject reply) throws JSONException
    {
        final List<Memory.Slicing.Slicer> slicers = new ArrayList<>();
        // Each top-level key of the reply is one slicer, and every value must be an object or
        // getJSONObject throws.
        final Iterator<String> keys = reply.keys();
        while (keys.hasNext())
        {
            final JSONObject json = reply.getJSONObject(keys.next());
            final List<String> names = new ArrayList<>();
            final JSONObject profiles = json.optJSONObject("profiles");
            if (profiles != null)
            {
                final Iterator<String> ids = profiles.keys();
                while (ids.hasNext())
                    names.add(ids.next());
            }
            // Profile names are sorted alphabetically, so their order does not depend on the key
            // order of the reply.
            Collections.sort(names);
            slicers.add(new Memory.Slicing.Slicer(json.optString("key"), json.optString("displayName"), json.optBoolean("default", false), names));
        }
        return slicers;
    }

    /**
     * GET /api/version: the server version in Memory.Versions.
     */
    public static void decodeVersion(@NonNull JSONObject reply)
    {
        // A reply without "server" stores an empty string.
        Memory.Versions.set(reply.optString("server"));
    }
}

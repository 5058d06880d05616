/*
 * Stand-in for an OctoPrint server, used by tests and the launcher: a file or folder of its
 * in-memory storage ("local" tree or flat "sdcard"), with the analysis and print statistics the
 * files API reports.
 */
package stub.octoprint;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds one stored file or folder, builds a simple G0/G1 analysis when a machine-code file is
 * constructed, and turns itself, its children and its print statistics into the JSON the files API
 * returns, while recordPrint keeps a running average print time for each profile.
 */
final class StoredFile
{
    final String mOrigin;
    String mName;
    String mParentPath;
    final boolean mFolder;
    byte[] mData;
    long mDate = System.currentTimeMillis() / 1000;
    final Map<String, StoredFile> mChildren = new TreeMap<>();

    // Analysis (machine code only).
    double mEstimatedPrintTime;
    double mFilamentLength;
    double mWidth, mDepth, mHeight;

    // Print results.
    int mSuccess, mFailure;
    long mLastDate;
    boolean mLastSuccess;
    final Map<String, Double> mAverageTime = new LinkedHashMap<>();
    final Map<String, Double> mLastTime = new LinkedHashMap<>();

    StoredFile(String origin, String parentPath, String name, boolean folder, byte[] data)
    {
        mOrigin = origin;
        mParentPath = parentPath;
        mName = name;
        mFolder = folder;
        mData = data;
        // Analysis runs synchronously here, so gcodeAnalysis is present as soon as the file
        // exists; OctoPrint queues analysis in the background after upload, so the field can be
        // missing until it finishes.
        if (isMachineCode())
        {
            analyse();
        }
    }

    String getPath()
    {
        return mParentPath.isEmpty() ? mName : mParentPath + "/" + mName;
    }

    static boolean isMachineCodeName(String name)
    {
        String n = name.toLowerCase(Locale.US);
        return n.endsWith(".gcode") || n.endsWith(".gco") || n.endsWith(".g");
    }

    static boolean isValidName(String name)
    {
        return isMachineCodeName(name) || name.toLowerCase(Locale.US).endsWith(".stl");
    }

    boolean isMachineCode()
    {
        return !mFolder && isMachineCodeName(mName);
    }

    String getType()
    {
        return mFolder ? "folder" : isMachineCode() ? "machinecode" : "model";
    }

    /** Reads the G0/G1 moves: extent, filament used and time at the given feed rates (60 s at least). */
    private void analyse()
    {
        double x = 0, y = 0, z = 0, e = 0, f = 3000, time = 0, filament = 0, segment = 0;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = 0;
        for (String line : new String(mData, StandardCharsets.UTF_8).split("\n"))
        {
            int c = line.indexOf(';');
            String[] words = (c >= 0 ? line.substring(0, c) : line).trim().toUpperCase(Locale.US).split("\\s+");
            if (words[0].equals("G92"))
            {
                filament += segment;
                segment = 0;
                e = 0;
                continue;
            }
            if (!words[0].equals("G0") && !words[0].equals("G1"))
            {
                continue;
            }
            // Every X, Y, Z and E value is read as absolute and G91 or M83 are not handled, unlike
            // OctoPrint's analyser, which tracks relative positioning and extrusion.
            double nx = x, ny = y, nz = z;
            for (int i = 1; i < words.length; i++)
            {
                if (words[i].length() < 2)
                {
                    continue;
                }
                double v;
                try
                {
                    v = Double.parseDouble(words[i].substring(1));
                }
                catch (NumberFormatException ex)
                {
                    continue;
                }
                switch (words[i].charAt(0))
                {
                    case 'X': nx = v; break;
                    case 'Y': ny = v; break;
                    case 'Z': nz = v; break;
                    case 'E': e = v; segment = Math.max(segment, v); break;
                    case 'F': f = v; break;
                    default: break;
                }
            }
            time += Math.sqrt((nx - x) * (nx - x) + (ny - y) * (ny - y) + (nz - z) * (nz - z)) / (f / 60);
            x = nx;
            y = ny;
            z = nz;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        mFilamentLength = filament + segment;
        mEstimatedPrintTime = Math.max(60, time);
        mWidth = maxX >= minX ? maxX - minX : 0;
        mDepth = maxY >= minY ? maxY - minY : 0;
        mHeight = maxZ;
    }

    JsonObject toJson(boolean recursive)
    {
        String path = getPath();
        JsonObject o = new JsonObject();
        o.addProperty("name", mName);
        o.addProperty("path", path);
        o.addProperty("origin", mOrigin);
        o.addProperty("type", getType());
        if (mFolder)
        {
            JsonArray children = new JsonArray();
            if (recursive)
            {
                for (StoredFile child : mChildren.values())
                {
                    children.add(child.toJson(true));
                }
            }
            o.add("children", children);
            return o;
        }
        o.addProperty("size", mData.length);
        o.addProperty("date", mDate);
        if (isMachineCode())
        {
            JsonObject analysis = new JsonObject();
            analysis.addProperty("estimatedPrintTime", mEstimatedPrintTime);
            JsonObject tool0 = new JsonObject();
            tool0.addProperty("length", mFilamentLength);
            // The volume assumes a fixed 1.75 mm filament (radius 0.875), while OctoPrint uses the
            // filament diameter from its settings.
            tool0.addProperty("volume", mFilamentLength * Math.PI * 0.875 * 0.875 / 1000);
            JsonObject filament = new JsonObject();
            filament.add("tool0", tool0);
            analysis.add("filament", filament);
            JsonObject dimensions = new JsonObject();
            dimensions.addProperty("width", mWidth);
            dimensions.addProperty("depth", mDepth);
            dimensions.addProperty("height", mHeight);
            analysis.add("dimensions", dimensions);
            o.add("gcodeAnalysis", analysis);
        }
        if (mSuccess + mFailure > 0)
        {
            JsonObject prints = new JsonObject();
            prints.addProperty("success", mSuccess);
            prints.addProperty("failure", mFailure);
            JsonObject last = new JsonObject();
            last.addProperty("date", mLastDate);
            last.addProperty("success", mLastSuccess);
            prints.add("last", last);
            o.add("prints", prints);
            JsonObject statistics = new JsonObject();
            statistics.add("averagePrintTime", toJson(mAverageTime));
            statistics.add("lastPrintTime", toJson(mLastTime));
            o.add("statistics", statistics);
        }
        return o;
    }

    private static JsonObject toJson(Map<String, Double> map)
    {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Double> entry : map.entrySet())
        {
            o.addProperty(entry.getKey(), entry.getValue());
        }
        return o;
    }

    /** Records the end of a print of this file under the given printer profile. */
    void recordPrint(boolean success, double printTime, String profileId)
    {
        mLastDate = System.currentTimeMillis() / 1000;
        mLastSuccess = success;
        if (success)
        {
            Double average = mAverageTime.get(profileId);
            mAverageTime.put(profileId, average == null ? printTime : (average * mSuccess + printTime) / (mSuccess + 1));
            mLastTime.put(profileId, printTime);
            mSuccess++;
        }
        else
        {
            mFailure++;
        }
    }
}

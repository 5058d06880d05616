/*
 * Static, process-wide picture of the server, written by decoders and read by screens on other
 * threads. Each nested class holds one topic (printer state, current job, temperature series,
 * profiles, files, timelapse settings, version, power plugins) in volatile fields and exposes a
 * setter plus a package-private clear(). clearInformations resets every topic at once. Each
 * topic's getters return fixed defaults until a setter runs, so nothing needs a first poll.
 */
package fr.braratec.octodroid.api;

import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app knows of the server, filled by the decoders of ApiDecode (PullService polls them).
 * Every getter is static and safe to call before the first poll.
 */
public final class Memory
{
    /**
     * Kept apart from the topics below: clearInformations does not reset it.
     */
    private static volatile boolean sServerUp = false;

    private Memory()
    {
    }

    public static boolean isServerUp()
    {
        return sServerUp;
    }

    public static void setServerUp(boolean up)
    {
        sServerUp = up;
    }

    /**
     * Forgets everything learnt from the server (another profile, a disconnection).
     */
    public static void clearInformations()
    {
        // The topics are independent, so the order of these resets does not matter; a new topic
        // needs its own clear() added here, or stale values survive a profile switch.
        Connection.Current.clear();
        Job.clear();
        TemperatureHistoric.clear();
        Printer.clear();
        Files.clear();
        Timelapse.clear();
        Versions.clear();
        PSUPlugin.psu.clear();
        TPLinkPlugin.tpLink.clear();
    }

    // ------------------------------------------------------------------------------------------

    public static final class Connection
    {
        public static final class Current
        {
            /**
             * Also the value that set(null) and clear() store, so a state is never null.
             */
            public static final String DISCONNECTED = "Disconnected";

            private static volatile String sState = DISCONNECTED;

            /**
             * @return the printer state as the server words it ("Operational", "Printing",
             * "Closed", ...), "Disconnected" while the server is not reached. Never null.
             */
            public static String getState()
            {
                return sState;
            }

            /**
             * @return true when the server holds a printer connection (any state but Closed, an
             * error, offline or no server).
             */
            public static boolean isPrinterConnected()
            {
                // The volatile field is read once so that all four tests judge the same string
                // even if a poll replaces it in between.
                final String state = sState;
                // Prefix tests catch worded variants: "Error: port busy" or "Offline (something)"
                // count as not connected, while "Printing" or "Operational" count as connected.
                return !(state.equals("Closed") || state.startsWith("Error") || state.startsWith("Offline") || state.equals(DISCONNECTED));
            }

            public static void set(String state)
            {
                // A null state from a decoder reads as "Disconnected", so isPrinterConnected turns
                // false.
                sState = state == null ? DISCONNECTED : state;
            }

            static void clear()
            {
                set(DISCONNECTED);
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    public static final class Job
    {
        static void clear()
        {
            // An empty name with size 0 means no file is selected.
            File.set("", 0);
            // The two -1 values mark the print time and the time left as unknown, as the getters
            // document; completion and position go to 0.
            Progress.set(0, 0, -1, -1);
        }

        public static final class File
        {
            private static volatile String sName   = "";
            private static volatile int    sSize   = 0;

            /**
             * @return the name of the selected file, "" when none.
             */
            public static String getName()
            {
                return sName;
            }

            public static int getSize()
            {
                return sSize;
            }

            public static void set(String name, int size)
            {
                sName   = name == null ? "" : name;
                sSize   = size;
            }
        }

        public static final class Progress
        {
            private static volatile double sCompletion    = 0;
            private static volatile int    sFilePosition  = 0;
            /**
             * Starting at -1, not 0, lets screens tell an unknown time from a time of zero
             * seconds.
             */
            private static volatile int    sPrintTime     = -1;
            private static volatile int    sPrintTimeLeft = -1;

            /** @return the completion in percent. */
            public static double getCompletion()
            {
                return sCompletion;
            }

            public static int getFilePosition()
            {
                return sFilePosition;
            }

            /** @return seconds, -1 when unknown. */
            public static int getPrintTime()
            {
                return sPrintTime;
            }

            /** @return seconds, -1 when unknown. */
            public static int getPrintTimeLeft()
            {
                return sPrintTimeLeft;
            }

            public static void set(double completion, int filePosition, int printTime, int printTimeLeft)
            {
                sCompletion    = completion;
                sFilePosition  = filePosition;
                sPrintTime     = printTime;
                sPrintTimeLeft = printTimeLeft;
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The temperature history of the server: one series per tool (10) and one for the bed.
     */
    public static final class TemperatureHistoric
    {
        public static final int TOOLS = 10;

        /**
         * The tool and bed series share one time axis: set stores the same array in both fields.
         */
        private static volatile long[] sToolsTimestamp = new long[0];
        private static volatile long[] sBedTimestamp   = new long[0];

        public static long[] getToolsTimestamp()
        {
            return sToolsTimestamp;
        }

        public static long[] getBedTimestamp()
        {
            return sBedTimestamp;
        }

        /**
         * The arrays are stored and later returned as given, with no copy. Callers must therefore
         * not change an array after handing it over. Each index of a timestamp lines up with the
         * same index of every series.
         */
        public static void set(long[] timestamps, float[][] toolsActual, float[][] toolsTarget, float[] bedActual, float[] bedTarget)
        {
            Tool.sActual    = toolsActual;
            Tool.sTarget    = toolsTarget;
            Bed.sActual     = bedActual;
            Bed.sTarget     = bedTarget;
            sToolsTimestamp = timestamps;
            sBedTimestamp   = timestamps;
        }

        /**
         * Ten empty rows, not an empty outer array, so that code indexing tools 0 to 9 still works
         * after a reset and only finds no samples.
         */
        static void clear()
        {
            set(new long[0], new float[TOOLS][0], new float[TOOLS][0], new float[0], new float[0]);
        }

        public static final class Tool
        {
            /**
             * Starts with TOOLS rows of length 0, which is the same shape clear() restores.
             */
            private static volatile float[][] sActual = new float[TOOLS][0];
            private static volatile float[][] sTarget = new float[TOOLS][0];

            /** @return one series per tool, indexes 0 to 9. */
            public static float[][] getActual()
            {
                return sActual;
            }

            public static float[][] getTarget()
            {
                return sTarget;
            }
        }

        public static final class Bed
        {
            private static volatile float[] sActual = new float[0];
            private static volatile float[] sTarget = new float[0];

            public static float[] getActual()
            {
                return sActual;
            }

            public static float[] getTarget()
            {
                return sTarget;
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The printer profiles defined on the server.
     */
    public static final class Printer
    {
        /**
         * Stays null until a decoder stores a list. Callers must tell "never read" (null) from "no
         * profiles" (empty list).
         */
        private static volatile List<Profile> sProfiles = null;

        /** @return the profiles, null before the first read. */
        public static List<Profile> getProfiles()
        {
            return sProfiles;
        }

        /** @return the profile the server uses now, null when unknown. */
        public static Profile getCurrentProfile()
        {
            // A single read of the volatile field keeps both loops on the same list even if it is
            // replaced meanwhile.
            final List<Profile> profiles = sProfiles;
            if (profiles == null)
                return null;
            // The profile marked current wins. Failing that, the default profile is used, and
            // otherwise the result is null. For example, profiles {A default, B current} give B,
            // while {A default, B} give A.
            for (Profile p : profiles)
            {
                if (p.current)
                    return p;
            }
            for (Profile p : profiles)
            {
                if (p.isDefault)
                    return p;
            }
            return null;
        }

        public static void setProfiles(List<Profile> profiles)
        {
            sProfiles = profiles;
        }

        static void clear()
        {
            sProfiles = null;
        }

        public static final class Profile
        {
            private final String  id;
            private final String  name;
            private final boolean current;
            private final boolean isDefault;
            private final boolean heatedBed;
            private final int     extrudersCount;

            public Profile(String id, String name, boolean current, boolean isDefault, boolean heatedBed, int extrudersCount)
            {
                this.id             = id;
                this.name           = name;
                this.current        = current;
                this.isDefault      = isDefault;
                this.heatedBed      = heatedBed;
                this.extrudersCount = extrudersCount;
            }

            public String getId()
            {
                return id;
            }

            public String getName()
            {
                return name;
            }

            public boolean isCurrent()
            {
                return current;
            }

            public boolean isHeatedBed()
            {
                return heatedBed;
            }

            public int getExtrudersCount()
            {
                return extrudersCount;
            }

            /**
             * String conversion shows the profile's name, which is null when the profile was built
             * with a null name.
             */
            @Override
            public String toString()
            {
                return name;
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The slicers known to the server.
     */
    public static final class Slicing
    {
        public static final class Slicer
        {
            /**
             * An immutable holder of one slicer; its profile list is kept as the caller passed it.
             */
            public final String       key;
            public final String       displayName;
            public final boolean      isDefault;
            public final List<String> profiles;

            public Slicer(String key, String displayName, boolean isDefault, List<String> profiles)
            {
                this.key         = key;
                this.displayName = displayName;
                this.isDefault   = isDefault;
                this.profiles    = profiles;
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The file tree of the server (local and SD card).
     */
    public static final class Files
    {
        /**
         * Starts as an empty list rather than null, so callers can iterate before the first poll.
         */
        private static volatile List<FileObject> sFiles = new ArrayList<>();

        public static List<FileObject> getFiles()
        {
            return sFiles;
        }

        public static void setFiles(List<FileObject> files)
        {
            // The given list is stored as is, and a null passed here makes getFiles return null.
            sFiles = files;
        }

        static void clear()
        {
            // A new list replaces the reference, so a list handed out earlier is not emptied by a
            // reset.
            sFiles = new ArrayList<>();
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Timelapse configuration and videos of the server.
     */
    public static final class Timelapse
    {
        /**
         * These initial values are the same ones clear() passes to setConfig, so a reset and a
         * fresh start look alike.
         */
        private static volatile Memory$TimelapseConfig$Type sType = Memory$TimelapseConfig$Type.OFF;
        private static volatile int     sFps             = 25;
        private static volatile int     sPostRoll        = 0;
        private static volatile int     sInterval        = 10;
        private static volatile boolean sCapturePostRoll = false;
        private static volatile double  sRetractionZHop  = 0;

        public static Memory$TimelapseConfig$Type getType()
        {
            return sType;
        }

        public static int getFps()
        {
            return sFps;
        }

        public static int getPostRoll()
        {
            return sPostRoll;
        }

        public static int getInterval()
        {
            return sInterval;
        }

        public static boolean isCapturePostRoll()
        {
            return sCapturePostRoll;
        }

        public static double getRetractionZHop()
        {
            return sRetractionZHop;
        }

        public static void setConfig(Memory$TimelapseConfig$Type type, int fps, int postRoll, int interval, boolean capturePostRoll, double retractionZHop)
        {
            sType            = type;
            sFps             = fps;
            sPostRoll        = postRoll;
            sInterval        = interval;
            sCapturePostRoll = capturePostRoll;
            sRetractionZHop  = retractionZHop;
        }

        static void clear()
        {
            // Mode OFF, 25 fps, no post-roll, a 10 interval, no post-roll capture and no z-hop.
            setConfig(Memory$TimelapseConfig$Type.OFF, 25, 0, 10, false, 0);
        }
    }

    // ------------------------------------------------------------------------------------------

    public static final class Versions
    {
        private static volatile String sServer = "";

        public static void set(String server)
        {
            sServer = server == null ? "" : server;
        }

        /**
         * @return true when the server is 1.3 or newer (files are then addressed by path).
         */
        public static boolean atLeastVersion1_3()
        {
            // The version text is split on runs of non-digits. For example, "1.3.10rc2" gives
            // ["1","3","10","2"], so major is 1 and minor is 3, and the result is true. "v1.2.0"
            // gives ["","1","2","0"]; the leading empty part is skipped, and 1.2 gives false. A
            // string with no digits, such as "", gives false. A digit run too long for an int
            // makes parseInt throw NumberFormatException.
            final String[] parts = sServer.split("[^0-9]+");
            int i = 0;
            while (i < parts.length && parts[i].isEmpty())
                i++;
            if (i >= parts.length)
                return false;
            final int major = Integer.parseInt(parts[i]);
            // A missing minor counts as 0, so "2" is true (major above 1) and "1" is false (1.0).
            final int minor = i + 1 < parts.length && !parts[i + 1].isEmpty() ? Integer.parseInt(parts[i + 1]) : 0;
            return major > 1 || (major == 1 && minor >= 3);
        }

        static void clear()
        {
            set("");
        }
    }

    // ------------------------------------------------------------------------------------------

    public static final class PSUPlugin
    {
        /**
         * One shared, final instance of the power-supply state; PSUPlugin.state() writes here and
         * clearInformations resets it.
         */
        public static final fr.braratec.octodroid.api.plugin.powersupply.PSUPlugin.PSU psu = new fr.braratec.octodroid.api.plugin.powersupply.PSUPlugin.PSU();
    }

    public static final class TPLinkPlugin
    {
        /**
         * One shared, final instance of the smart-plug state, written by TPLinkPlugin.state() and
         * reset by clearInformations.
         */
        public static final fr.braratec.octodroid.api.plugin.powersupply.TPLinkPlugin.TPLink tpLink = new fr.braratec.octodroid.api.plugin.powersupply.TPLinkPlugin.TPLink();
    }
}

package fr.braratec.octodroid.api;

import java.util.Locale;

public class Api
{
    /**
     * Human readable size: bytes, KB, MB or GB.
     */
    public static String toMBGB(double bytes)
    {
        if(bytes < 1024)
            return String.format(Locale.US, "%d B", (long) bytes);
        double kb = bytes / 1024d;
        if(kb < 1024)
            return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024d;
        if(mb < 1024)
            return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024d);
    }

    /**
     * Human readable duration, e.g. "1h 02m 03s". A negative time gives "-".
     */
    public static String timeToHumanRead(int seconds)
    {
        if(seconds < 0)
            return "-";
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if(h > 0)
            return String.format(Locale.US, "%dh %02dm %02ds", h, m, s);
        if(m > 0)
            return String.format(Locale.US, "%dm %02ds", m, s);
        return String.format(Locale.US, "%ds", s);
    }
}

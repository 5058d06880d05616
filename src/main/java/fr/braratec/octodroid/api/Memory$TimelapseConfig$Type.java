/*
 * Maps each timelapse mode to the string the server uses for it, and reads a server string back
 * into a mode.
 */
package fr.braratec.octodroid.api;

/**
 * Timelapse modes, with the value the server uses for each.
 */
public enum Memory$TimelapseConfig$Type
{
    OFF("off"), TIMED("timed"), ZHOP("zchange");

    public final String type;

    Memory$TimelapseConfig$Type(String type)
    {
        this.type = type;
    }

    /**
     * @return the mode of a server value, OFF when unknown.
     */
    public static Memory$TimelapseConfig$Type fromValue(String value)
    {
        for (Memory$TimelapseConfig$Type t : values())
        {
            if (t.type.equals(value))
                return t;
        }
        // Matching is exact and case-sensitive, so null, "ZCHANGE" or "zhop" all give OFF rather
        // than an exception.
        return OFF;
    }
}

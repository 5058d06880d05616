package fr.braratec.octodroid.config;

public final class AppConfig
{
    /** The order is a contract: the phone sends the ordinal to the watch. */
    public enum SortMethod
    {
        ALPHABETICAL, ALPHABETICAL_INVERTED, NEWEST_FIRST, OLDEST_FIRST, SHORTEST_FIRST, LONGEST_FIRST, MOST_SUCCESS, LESS_SUCCESS
    }

    /** The order is a contract: theme index = ordinal + 1 (resources suffixed "_theme_<index>"). */
    public enum Theme
    {
        DARK, LIGHT
    }
}

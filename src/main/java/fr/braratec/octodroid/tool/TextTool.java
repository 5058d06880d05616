/*
 * Shortens display text to a length limit, with the "..." counted in that limit.
 */
package fr.braratec.octodroid.tool;

import android.support.annotation.Nullable;

/**
 * Text helpers for display.
 */
public final class TextTool
{
    private TextTool()
    {
    }

    /**
     * @return the text cut to max characters, ending with "..." when cut ("" for null).
     */
    public static String trunctate(@Nullable String text, int max)
    {
        if (text == null)
            return "";
        if (text.length() <= max)
            return text;
        // E.g. an 18-character name with max 10 keeps 7 characters plus "..."; for max below 3,
        // only "..." is left.
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }
}

/*
 * Converts text exchanged with the server: G-code becomes a JSON string literal, a JSON array
 * becomes a string array, and an address becomes its bare host.
 */
package fr.braratec.octodroid.tool;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text helpers.
 */
public final class StringTool
{
    private StringTool()
    {
    }

    /**
     * Makes a G-code command a JSON string value: one pair of surrounding quotes is dropped if
     * present, the rest is trimmed and escaped, then quoted. E.g. "M220 S100" and "\"M220 S100\""
     * both give "\"M220 S100\"".
     */
    @NonNull
    public static String formatGCODECommand(@NonNull String command)
    {
        String c = command.trim();
        // The length check keeps a lone quote from counting as both the opening and the closing
        // quote; e.g. " \"G28\" " is trimmed, unwrapped and requoted as "\"G28\"".
        if (c.length() >= 2 && c.startsWith("\"") && c.endsWith("\""))
            c = c.substring(1, c.length() - 1).trim();
        return JSONObject.quote(c);
    }

    /**
     * @return the strings of a JSON array, null for a null array.
     */
    @Nullable
    public static String[] jsonArraytoStringArray(@Nullable JSONArray array)
    {
        if (array == null)
            return null;
        final String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++)
            result[i] = array.optString(i);
        return result;
    }

    /**
     * @return the host of "host[:port]" (an IPv6 address in brackets keeps its brackets off).
     */
    @NonNull
    public static String removeIpPort(@NonNull String ip)
    {
        String host = ip.trim();
        final int scheme = host.indexOf("://");
        if (scheme >= 0)
            host = host.substring(scheme + 3);
        final int slash = host.indexOf('/');
        if (slash >= 0)
            host = host.substring(0, slash);
        // A bracketed IPv6 host loses its brackets and any port; with no closing bracket the text
        // is returned as it is at this point.
        if (host.startsWith("["))
        {
            final int end = host.indexOf(']');
            return end > 0 ? host.substring(1, end) : host;
        }
        final int colon = host.indexOf(':');
        if (colon >= 0 && colon == host.lastIndexOf(':'))
            return host.substring(0, colon);
        return host;
    }
}

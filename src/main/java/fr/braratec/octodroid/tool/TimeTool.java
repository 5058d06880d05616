/*
 * Parses ISO 8601 server timestamps into UTC calendars and formats epoch times with the device's
 * date format.
 */
package fr.braratec.octodroid.tool;

import android.content.Context;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public final class TimeTool
{
    private TimeTool()
    {
    }

    /**
     * @return the calendar of an ISO 8601 date ("2020-01-31T10:00:00Z", "...+01:00", with or
     * without milliseconds), null when it does not parse.
     */
    @Nullable
    public static Calendar dateISO8601ToCalendar(@Nullable String iso)
    {
        if (iso == null)
            return null;
        String s = iso.trim();
        // SimpleDateFormat's Z reads offsets in the form "+0000" or "+0100", so a trailing Z and a
        // colon offset are rewritten first: "...:00+01:00" becomes "...:00+0100".
        if (s.endsWith("Z"))
            s = s.substring(0, s.length() - 1) + "+0000";
        else if (s.length() > 6 && (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-') && s.charAt(s.length() - 3) == ':')
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        // The millisecond pattern is tried first; a time without milliseconds fails it at the
        // missing dot, and the second pattern parses it.
        final String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};
        for (String pattern : patterns)
        {
            try
            {
                // A new formatter is made for each try, since SimpleDateFormat keeps parsing state
                // and cannot be shared across threads.
                final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                final Date date = format.parse(s);
                // Fields read from the result are in UTC, e.g. 10:00+01:00 gives hour 9.
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(date);
                return calendar;
            }
            catch (ParseException e)
            {
                // next pattern
            }
        }
        return null;
    }

    /**
     * @return the date of an epoch time (ms), in the date format of the device.
     */
    public static String toDate(Context context, long epochMs)
    {
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(epochMs));
    }
}

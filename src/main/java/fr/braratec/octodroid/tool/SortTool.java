/*
 * Sorts G-code commands for display by a case-insensitive comparison of the command text, with the
 * title breaking ties, in ascending or descending order as the chosen sort method says.
 */
package fr.braratec.octodroid.tool;

import fr.braratec.octodroid.command.base.GcodeCommand;
import fr.braratec.octodroid.config.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting of lists shown to the user.
 */
public final class SortTool
{
    private SortTool()
    {
    }

    /**
     * @return a sorted copy of the G-code commands, by command then title. Only the alphabetical
     * methods apply to them; any other method keeps the order.
     */
    public static List<GcodeCommand> sortGcodeCommand(AppConfig.SortMethod method, List<GcodeCommand> commands)
    {
        // Sorting a copy leaves the caller's list untouched; for a method that is not
        // alphabetical, the copy comes back in the input order.
        final List<GcodeCommand> sorted = new ArrayList<>(commands);
        final Comparator<GcodeCommand> alphabetical = new Comparator<GcodeCommand>()
        {
            @Override
            public int compare(GcodeCommand a, GcodeCommand b)
            {
                // String.valueOf turns a null field into the text "null" rather than throwing; the
                // comparison goes character by character, so "G9" sorts after "G28".
                final int c = String.valueOf(a.getCommand()).compareToIgnoreCase(String.valueOf(b.getCommand()));
                return c != 0 ? c : String.valueOf(a.getTitle()).compareToIgnoreCase(String.valueOf(b.getTitle()));
            }
        };
        if (method == AppConfig.SortMethod.ALPHABETICAL)
            Collections.sort(sorted, alphabetical);
        else if (method == AppConfig.SortMethod.ALPHABETICAL_INVERTED)
            Collections.sort(sorted, Collections.reverseOrder(alphabetical));
        return sorted;
    }
}

/*
 * Checks CommandBase, built on the Robolectric application context, on three lookups: the full
 * command list, a prefix search and a code it does not know. Results are turned into plain code
 * strings, so whole lists can be compared as text.
 */
package fr.braratec.octodroid.command.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The G-code reference read from the asset database.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandBaseTest
{
    /**
     * Keeps the input order, so the assertions also check the order in which CommandBase returns
     * its commands.
     */
    private static List<String> codes(List<GcodeCommand> commands)
    {
        List<String> codes = new ArrayList<>();
        for (GcodeCommand command : commands)
        {
            codes.add(command.getCommand());
        }
        return codes;
    }

    @Test
    public void lookups()
    {
        CommandBase base = new CommandBase(RuntimeEnvironment.getApplication());

        List<String> all = codes(base.getAllCommands());
        assertEquals(30, all.size());
        assertEquals("G0", all.get(0));
        assertTrue(all.contains("M503"));

        // The lowercase prefix "m10" still matches the M codes, so the prefix match ignores case;
        // the five results come back in ascending order.
        assertEquals("[M104, M105, M106, M107, M109]", codes(base.getCommandsStartingWith("m10")).toString());

        // A code the base does not know still yields a command rather than null; it echoes the
        // code and carries the title "Unknown".
        GcodeCommand unknown = base.getCommand("X99");
        assertEquals("X99", unknown.getCommand());
        assertEquals("Unknown", unknown.getTitle());
        base.close();
    }
}

/*
 * Checks the static Commands store: each add, replace, move and remove saves at once, and
 * storedNames reloads from preferences before reading, so the assertions see what was stored
 * rather than what is held in memory. The command helper builds G-code commands whose text is the
 * name plus " S1". The last tests cover the flags and the history, which a load restores and a
 * save keeps.
 */
package fr.braratec.octodroid.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command store as the app uses it: every change is saved, then read back with load().
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest
{
    private Context mContext;

    @Before
    public void setUp()
    {
        mContext = RuntimeEnvironment.getApplication();
        Commands.load(mContext);
    }

    private static Command command(String name, boolean favorite)
    {
        // Favorite is the only flag the helper sets.
        return new Command(name, name + " S1", "", Command$Type.GCODE, null, 0, 0, false, favorite, false, false, 0);
    }

    private List<String> storedNames()
    {
        Commands.load(mContext);
        List<String> names = new ArrayList<>();
        for (Command command : Commands.getCommandsList())
        {
            // name@position shows both the order and the stored position in one string.
            names.add(command.name + "@" + command.position);
        }
        return names;
    }

    @Test
    public void listChangesAreStored()
    {
        Commands.addAndSave(mContext, new Command("Reboot", "sudo reboot", "", Command$Type.SSH, null, 1, 0, true, false, true, false, 0));
        Commands.addAndSave(mContext, command("M106", false));

        // Positions follow insertion order, starting at 0.
        assertEquals(Arrays.asList("Reboot@0", "M106@1"), storedNames());
        Command reboot = Commands.getCommandsList().get(0);
        assertEquals(Command$Type.SSH, reboot.type);
        assertTrue(reboot.confirmation);
        // Only Reboot has the home flag.
        assertEquals(1, Commands.getHomeCommandsListCount(mContext));

        // Replaces index 1 in place, and the replacement text is checked after a reload.
        Commands.replaceAndSave(mContext, 1, command("M84", true));
        storedNames();
        assertEquals("M84 S1", Commands.getCommandsList().get(1).command);

        Commands.addAndSave(mContext, command("G28", false));
        // Moving index 0 to 2 turns [Reboot, M84, G28] into [M84, G28, Reboot], renumbered 0 to 2.
        Commands.moveAndSave(mContext, 0, 2);
        assertEquals(Arrays.asList("M84@0", "G28@1", "Reboot@2"), storedNames());

        Commands.removeAndSave(mContext, 0);
        // An index past the end leaves the list as it was.
        Commands.removeAndSave(mContext, 5);
        // The removal does not renumber: the remaining entries keep positions 1 and 2.
        assertEquals(Arrays.asList("G28@1", "Reboot@2"), storedNames());
    }

    @Test
    public void homeCountIsTheSizeOfTheHomeList()
    {
        for (int i = 0; i < 5; i++)
        {
            Commands.addAndSave(mContext, new Command("C" + i, "G4", "", Command$Type.GCODE, null, 0, 0, true, false, false, false, 0));
        }

        // With five home commands stored, the count matches the size of the home list.
        assertEquals(Commands.getHomeCommandsList(mContext).size(), Commands.getHomeCommandsListCount(mContext));
    }

    @Test
    public void migrationGivesSshCommandsTheirIcon()
    {
        Commands.addAndSave(mContext, new Command("Reboot", "sudo reboot", "", Command$Type.SSH, null, -1, 0, false, false, false, false, 0));
        // Removing this stored key makes the next load migrate again, and the SSH command saved
        // with icon -1 comes back with icon 1.
        PreferencesManager.getCommands(mContext).edit().remove("compat-5.18").commit();
        Commands.load(mContext);
        assertEquals(1, Commands.getCommandsList().get(0).getIconIndexValue());
    }

    @Test
    public void temperatureFilterSurvivesAnEmptyCommandList()
    {
        // With no stored command, load must still read the flags (it returned before them).
        Commands.setFilterTemperatures(true);
        Commands.save(mContext);
        Commands.setFilterTemperatures(false); // the state of a new start, not saved
        Commands.load(mContext);
        assertTrue(Commands.isFilterTemperatures());

        // The next save (a history change) keeps the stored flag.
        Commands.setHistoryList(new ArrayList<>(Arrays.asList(new Command("M105"))));
        // A save prompted by a history change still writes the stored flag, which is read directly
        // from preferences.
        Commands.save(mContext);
        assertTrue(PreferencesManager.getCommands(mContext).getBoolean("filter-temperatures", false));

        Commands.setFilterTemperatures(false);
        // Turning the flag off and saving is read back the same way.
        Commands.save(mContext);
        Commands.load(mContext);
        assertFalse(Commands.isFilterTemperatures());
    }

    @Test
    public void historyIsStoredAndTrimmed()
    {
        Commands.setHistoryList(new ArrayList<>(Arrays.asList(new Command("G28"), new Command("M105"))));
        Commands.save(mContext);
        Commands.load(mContext);
        assertEquals(2, Commands.getHistorySize());

        // Removing the first entry leaves M105, which is reloaded as a G-code command.
        Commands.removeFromHistoryAndSave(mContext, 0);
        Commands.load(mContext);

        assertEquals(1, Commands.getHistorySize());
        assertEquals("M105", Commands.getHistoryList().get(0).command);
        assertEquals(Command$Type.GCODE, Commands.getHistoryList().get(0).type);
    }
}

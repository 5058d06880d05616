/*
 * Tests the commands screen of MainActivity against a local server. The screen holds three stored
 * commands (two G-code, one SSH), one history entry and the system commands the server reports.
 * setUp resets the static Memory and profile state, points the profile at the server, stores the
 * commands, then starts the activity and a PullService by hand. It switches to the commands screen
 * and waits until the poll has filled in the system commands. names() and row() read the rows in
 * display order so tests can tap a row by its shown name. tearDown undoes the static license flag
 * and destroys the service before the activity and the server.
 */
package fr.braratec.octodroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.octodroid.CoreTestSupport;
import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.command.Command;
import fr.braratec.octodroid.command.Command$Type;
import fr.braratec.octodroid.command.Commands;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.octoprint.OctoPrintServer;

/**
 * The commands screen as the home screen shows it: the stored commands, the history and the
 * server's system commands, run on a tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FragmentCommandsTest
{
    private OctoPrintServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mHome;
    private View mView;
    private ServiceController<PullService> mService;

    @Before
    public void setUp() throws Exception
    {
        // Memory is static and outlives each test. Clearing it keeps an earlier test's server flag
        // from satisfying the await below.
        Memory.setServerUp(false);
        Memory.clearInformations();
        mServer = CoreTestSupport.startServer();
        mServer.setState(OctoPrintServer.OPERATIONAL);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both flags are stored before the activity is built and
        // reads them.
        PreferencesManager.getSettings(context).edit().putBoolean("tutorial-ended", true).putBoolean("first-launch", false).commit();
        PrinterProfile.load(context);
        PrinterProfile.setPrinterName("Workshop");
        PrinterProfile.setLanIp("127.0.0.1");
        PrinterProfile.setLanPort(mServer.getPort());
        PrinterProfile.setApiKey(CoreTestSupport.KEY);
        PrinterProfile.setBaudrate(115200);
        PrinterProfile.updateSelectedProfile(context);
        PrinterProfile.save(context);

        Commands.load(context);
        // The screen is expected to list these as Home, Hotend, Reboot. With the favorites and
        // temperature filters both on, only Home must remain.
        Commands.addAndSave(context, new Command("Home", "G28", "", Command$Type.GCODE, null, 0, 0, false, true, false, false, 0));
        Commands.addAndSave(context, new Command("Hotend", "M104 S200", "", Command$Type.GCODE, null, 0, 0, false, false, false, false, 1));
        Commands.addAndSave(context, new Command("Reboot", "sudo reboot", "", Command$Type.SSH, null, 0, 0, false, false, false, false, 2));
        // A single history entry, M105, shows under the "#History" header.
        Commands.setHistoryList(new ArrayList<>(Arrays.asList(new Command("M105"))));
        Commands.save(context);

        // The home screen connects, then polls the server (system commands) as the app does.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mHome = mController.get();
        // The service is built only once the server is up and the home screen reports Operational.
        CoreTestSupport.await(() -> Memory.isServerUp() && "Operational".equals(mHome.mPrinterState));
        // Robolectric does not run services by itself, so PullService is created and started here,
        // with flags 0 and start id 1.
        mService = Robolectric.buildService(PullService.class, new Intent()).create().startCommand(0, 1);
        // Set before switching screens and reset in tearDown, since the flag is static and would
        // leak into other tests.
        Printoid.setLicenseValid(true);
        mHome.getActions().onSwitchCommandsClicked();
        // "Restart OctoPrint" appears only after the service's poll has fetched the system
        // commands. The server's request list is passed to await together with the condition.
        CoreTestSupport.await(() -> names().contains("Restart OctoPrint"), mServer.getRequests());
    }

    @After
    public void tearDown()
    {
        Printoid.setLicenseValid(false);
        mService.destroy();
        mController.pause().stop().destroy();
        mServer.stop();
        Memory.setServerUp(false);
    }

    private List<String> names()
    {
        // The view is fetched again on each call, since it exists only after the switch. mView is
        // kept for run().
        mView = mHome.getFragments().getCommands().getView();
        return names(mView, new ArrayList<>());
    }

    /**
     * The names the screen shows (headers marked "#"): the stored grid, then the other sections.
     * Their views go into rows.
     */
    static List<String> names(View screen, List<View> rows)
    {
        // The grid lays out its rows on the next frame.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // A missing view gives an empty list, so an await on names() keeps polling until the
        // fragment has a view.
        if (screen == null)
        {
            return names;
        }
        // Grid rows are read only while the stored header is visible. The header is added first,
        // so the list starts with "#My commands".
        if (screen.findViewById(R.id.tv_commands_stored).getVisibility() == View.VISIBLE)
        {
            rows.add(screen.findViewById(R.id.tv_commands_stored));
            ViewGroup grid = screen.findViewById(R.id.gv_commands);
            for (int i = 0; i < grid.getChildCount(); i++)
            {
                rows.add(grid.getChildAt(i));
            }
        }
        ViewGroup container = screen.findViewById(R.id.ll_commands_container);
        for (int i = 0; i < container.getChildCount(); i++)
        {
            rows.add(container.getChildAt(i));
        }
        for (View row : rows)
        {
            // Rows without tv_command_name are section headers: they are read as plain TextViews
            // and prefixed with "#", so a header reading "History" gives "#History".
            TextView name = row.findViewById(R.id.tv_command_name);
            names.add(name != null ? name.getText().toString() : "#" + ((TextView) row).getText());
        }
        return names;
    }

    static View row(View screen, String name)
    {
        List<View> rows = new ArrayList<>();
        // names() fills rows in the same order as the names. An absent name gives index -1, and
        // rows.get(-1) throws, so a wrong name fails at once.
        return rows.get(names(screen, rows).indexOf(name));
    }

    private View run(String name)
    {
        // The run area inside the row is the tap target. Its enabled state is what the last step
        // of the first test checks.
        return row(mView, name).findViewById(R.id.ll_command_run);
    }

    @Test
    public void listsFiltersAndRunsCommands()
    {
        assertEquals(Arrays.asList("#My commands", "Home", "Hotend", "Reboot", "#History", "M105",
                "#System commands", "Shutdown system", "Reboot system", "Restart OctoPrint"), names());

        // Both filter checkboxes on: Hotend (an M104 temperature command), Reboot and the history
        // section drop out, while system commands stay.
        mView.findViewById(R.id.cb_commands_favorites).performClick();
        mView.findViewById(R.id.cb_commands_temperatures).performClick();
        assertEquals(Arrays.asList("#My commands", "Home", "#System commands", "Shutdown system", "Reboot system", "Restart OctoPrint"), names());
        // Reloading Commands from storage proves the two filter choices were saved, not only
        // shown.
        Commands.load(mHome);
        assertTrue(Commands.isShowOnlyFavorites() && Commands.isFilterTemperatures());

        // A tap runs the G-code on the printer; the G-code offers its reference help.
        run("Home").performClick();
        CoreTestSupport.await(() -> mServer.getGcode().contains("G28"));
        ((View) run("Home").getParent()).findViewById(R.id.button_command_help).performClick();
        String help = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The help dialog's message must begin with the G28 reference line, a blank line and
        // "Usage".
        assertTrue(help, help.startsWith("G28: Move to origin (home)\n\nUsage"));

        // A system command asks first.
        run("Restart OctoPrint").performClick();
        // The confirmation is the latest dialog. Only its positive button makes the server record
        // "core/restart".
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CoreTestSupport.await(() -> mServer.getSystemCommandsRun().contains("core/restart"));

        // A printer that is not connected takes no G-code (the polling service reports it).
        mServer.setState(OctoPrintServer.CLOSED);
        // The poll carries the server's new state to the screen, and then the run area of a G-code
        // row turns disabled.
        CoreTestSupport.await(() -> !run("Home").isEnabled());
    }

    @Test
    public void sshCommandWithoutLoginOffersTheProfileEditor()
    {
        // With no SSH login in the profile, tapping Reboot raises a dialog with this title instead
        // of running anything.
        String noLogin = mHome.getString(R.string.camcontrolcart_settings_dialog_no_ssh_title);
        run("Reboot").performClick();
        CoreTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noLogin.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        // Its positive button must open the printer profiles screen and add its fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CoreTestSupport.await(() -> mHome.getActions().mPrinterProfilesShowing);
        assertTrue(mHome.getFragments().getPrinterProfiles().isAdded());
    }
}

/*
 * Drives the commands screen of a connected home activity with clicks, dialogs, typed text and
 * built drag events. Stored commands are checked two ways: Commands.load reads them back from
 * storage, and a fresh commands screen lists them through FragmentCommandsTest.names. Typed G-code
 * is checked on the server's G-code log and on the history kept in the commands preferences.
 * Printoid's licence flag and Memory's server flag are static, so tearDown resets both.
 */
package fr.braratec.octodroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.command.Command$Type;
import fr.braratec.octodroid.command.Commands;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import stub.octoprint.OctoPrintServer;

/**
 * The commands screen as a user edits it: stored commands added, edited, dragged and deleted, and
 * G-code lines typed, kept in the history, run again and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CommandsEditTest
{
    private OctoPrintServer mServer;
    private View mScreen;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        openCommands();
    }

    @After
    public void tearDown()
    {
        Printoid.setLicenseValid(false);
        mServer.stop();
        Memory.setServerUp(false);
    }

    private void openCommands()
    {
        // The licence is made valid before the switch to the commands screen. mScreen is replaced
        // on each call, so the helpers always search the newest screen.
        MainActivity home = ScreensTestSupport.startConnectedHome(mServer);
        Printoid.setLicenseValid(true);
        home.getActions().onSwitchCommandsClicked();
        shadowOf(Looper.getMainLooper()).idle();
        mScreen = home.getFragments().getCommands().getView();
    }

    private void click(View view)
    {
        view.performClick();
        // Idling after the click runs whatever the click posted, so the next lookup sees its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the editor that shows and presses OK; returns the editor. */
    private AlertDialog edit(String name, String command)
    {
        // The editor is the latest AlertDialog shown, the one opened by the add or edit button
        // just clicked.
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.et_command_name)).setText(name);
        ((EditText) editor.findViewById(R.id.et_command_text)).setText(command);
        ((Spinner) editor.findViewById(R.id.sp_command_type)).setSelection(Command$Type.GCODE.ordinal());
        // Presses OK; a refused input keeps the dialog open, which the empty-command test checks
        // on the returned editor.
        click(editor.getButton(DialogInterface.BUTTON_POSITIVE));
        return editor;
    }

    private void add(String name, String command)
    {
        click(mScreen.findViewById(R.id.button_commands_add));
        edit(name, command);
    }

    private View button(String name, int id)
    {
        // Rows are found by their shown name, so a row renamed in the editor must be looked up by
        // its new name.
        return FragmentCommandsTest.row(mScreen, name).findViewById(id);
    }

    private ArrayList<String> stored()
    {
        // Reloading first makes the result reflect what was saved.
        Commands.load(mScreen.getContext());
        ArrayList<String> names = new ArrayList<>();
        for (fr.braratec.octodroid.command.Command command : Commands.getCommandsList())
        {
            // Entries read as name=command, for example "Bed 60=M140 S60".
            names.add(command.name + "=" + command.command);
        }
        return names;
    }

    private static DragEvent dragEvent(int action, View dragged, int[] at)
    {
        // DragEvent has no public factory, so one is taken from its hidden obtain method, and its
        // action, local state and position are set directly.
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mLocalState", dragged);
        ReflectionHelpers.setField(event, "mX", (float) at[0]);
        ReflectionHelpers.setField(event, "mY", (float) at[1]);
        return event;
    }

    /** The middle of the view, on the screen. */
    private static int[] middle(View view)
    {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view at (100, 300) on screen, 40 wide and 20 high, gives (120, 310).
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** A long press on the row's handle, then the drag events the system sends for a drop on the other row. */
    private void drag(String name, String onto)
    {
        View root = mScreen.getRootView();
        View dragged = FragmentCommandsTest.row(mScreen, name);
        // The press goes on the row's drag handle.
        int[] at = middle(dragged.findViewById(R.id.tv_command_drag));
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // 800 ms of looper time lets the long-press timeout pass, so the row's drag has begun
        // before the drag events below arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, dragged, at));
        // The drop point is the target row's middle, in the same screen coordinates the touch
        // used.
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, dragged, middle(FragmentCommandsTest.row(mScreen, onto))));
        // The up event comes 900 ms after the down and ends the press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addEditDragAndDeleteStoredCommands()
    {
        add("Home", "G28");
        add("Bed", "M140 S60");
        add("Fan", "M106");
        // Editing Bed first checks that the editor opens with the stored text, then renames the
        // command.
        click(button("Bed", R.id.button_command_edit));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("M140 S60", ((EditText) editor.findViewById(R.id.et_command_text)).getText().toString());
        edit("Bed 60", "M140 S60");
        // Dropping Fan on Home puts Fan in Home's place at the top; deleting Home then leaves Fan
        // before Bed 60.
        drag("Fan", "Home");
        click(button("Home", R.id.button_command_delete));

        assertEquals(Arrays.asList("Fan=M106", "Bed 60=M140 S60"), stored());
        // A new screen reads from storage, and its list starts with the "#My commands" header row.
        openCommands();
        assertEquals(Arrays.asList("#My commands", "Fan", "Bed 60"), FragmentCommandsTest.names(mScreen, new ArrayList<>()));
    }

    @Test
    public void emptyCommandIsRefusedAndNotStored()
    {
        click(mScreen.findViewById(R.id.button_commands_add));
        // A single space counts as an empty command.
        AlertDialog editor = edit("Nothing", " ");

        assertTrue(editor.isShowing());
        assertNotNull(((EditText) editor.findViewById(R.id.et_command_text)).getError());
        assertEquals(Collections.emptyList(), stored());
    }

    @Test
    public void typedGcodeIsSentKeptRunAgainAndRemoved()
    {
        ScreensTestSupport.setText(mScreen, R.id.et_commands_gcode, "G28 X");
        click(mScreen.findViewById(R.id.button_commands_send));
        // Sending is asynchronous; once sent, the line joins the history under the "#History"
        // header.
        ScreensTestSupport.await(() -> mServer.getGcode().contains("G28 X"));
        assertEquals(Arrays.asList("#History", "G28 X"), FragmentCommandsTest.names(mScreen, new ArrayList<>()));

        // Pressing the history row's run area sends the same line again, so the server log holds
        // it twice.
        click(button("G28 X", R.id.ll_command_run));
        ScreensTestSupport.await(() -> Collections.frequency(mServer.getGcode(), "G28 X") == 2);
        // Deleting the only entry removes the header too and stores an empty JSON list.
        click(button("G28 X", R.id.button_command_delete));

        assertEquals(Collections.emptyList(), FragmentCommandsTest.names(mScreen, new ArrayList<>()));
        assertEquals("[]", PreferencesManager.getCommands(mScreen.getContext()).getString("gcode-history-list", null));
    }

    @Test
    public void emptyGcodeLineIsRefused()
    {
        // Presses send with the G-code field left empty.
        click(mScreen.findViewById(R.id.button_commands_send));

        assertNotNull(((EditText) mScreen.findViewById(R.id.et_commands_gcode)).getError());
        // A second of looper time gives a line sent by mistake the chance to reach the server
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The home screen itself polls the temperatures with M105.
        assertEquals(Collections.emptySet(), new HashSet<>(mServer.getGcode()).stream().filter(gcode -> !"M105".equals(gcode)).collect(Collectors.toSet()));
        // Nothing entered the history either.
        assertEquals(0, Commands.getHistorySize());
    }
}

package fr.braratec.printoid.wear;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataLayerBus;
import com.google.android.gms.wearable.DataMap;

import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.activity.FileDetailsActivity;
import fr.braratec.printoid.wear.api.FileDetails;
import fr.braratec.printoid.wear.fragment.FragmentFiles;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static fr.braratec.printoid.wear.StandInPhone.column;
import static fr.braratec.printoid.wear.StandInPhone.configuration;
import static fr.braratec.printoid.wear.StandInPhone.file;
import static fr.braratec.printoid.wear.StandInPhone.files;
import static fr.braratec.printoid.wear.StandInPhone.idle;
import static fr.braratec.printoid.wear.StandInPhone.info;
import static fr.braratec.printoid.wear.StandInPhone.lastSent;
import static fr.braratec.printoid.wear.StandInPhone.page;
import static fr.braratec.printoid.wear.StandInPhone.show;
import static fr.braratec.printoid.wear.StandInPhone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Printoid.class)
public class WearFilesTest
{
    /**
     * The column of the files page when the configuration has one extruder; more extruders move it
     * right.
     */
    private static final int FILES_PAGE = 4;

    /**
     * Reads only the rows the list has created as children, which for these short lists is all of
     * them.
     */
    private static List<String> shownNames(MainWearActivity activity)
    {
        ViewGroup list = page(activity, FragmentFiles.class).getView().findViewById(R.id.wearable_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * A one-extruder configuration whose sort_method is the enum ordinal, as the phone sends it.
     */
    private static DataMap sortedBy(AppConfig.SortMethod method)
    {
        DataMap configuration = configuration(true, 1);
        configuration.putInt("sort_method", method.ordinal());
        return configuration;
    }

    @Test
    public void filesPageListsMachineCodeFilesOrShowsTheEmptyText() throws Exception
    {
        MainWearActivity activity = start(configuration(true, 1), "/printoid/mobile_files",
                files(file("cube.gcode", "machinecode", 1, 60, 0, 0), file("part.stl", "model", 2, 0, 0, 0))).get();
        show(activity, FILES_PAGE);
        View page = page(activity, FragmentFiles.class).getView();

        // Only the "machinecode" file is listed; part.stl, a "model", is left out. The expected
        // "2.4 MB" matches 2,500,000 / 1024 / 1024 ≈ 2.38, rounded to one decimal.
        assertEquals(Arrays.asList("cube.gcode"), shownNames(activity));
        assertEquals("2.4 MB", ((TextView) ((ViewGroup) page.findViewById(R.id.wearable_list)).getChildAt(0).findViewById(R.id.size)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tv_no_file).getVisibility());

        // A list with no machine-code file counts as empty: the empty text shows and the list
        // hides.
        DataLayerBus.phoneSendsMessage("/printoid/mobile_files", files(file("part.stl", "model", 2, 0, 0, 0)));
        idle(100);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_no_file).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.wearable_list).getVisibility());
    }

    @Test
    public void eachSortMethodOrdersTheFiles() throws Exception
    {
        // name, date, print time, successes/failures (ratio): never printed files count as 0.
        DataMap files = files(
                file("b", "machinecode", 2, 300, 1, 1),
                file("a", "machinecode", 3, 100, 0, 0),
                file("C", "machinecode", 1, 200, 3, 0),
                file("d", "machinecode", 4, 400, 0, 0));
        // Worked from the files above: by date d=4, a=3, b=2, C=1. By print time a=100, C=200,
        // b=300, d=400. By ratio C (3/0), then b (1/1), then a and d (0). C falls between b and d,
        // so case is ignored. a and d tie on success and keep their input order in both success
        // orders.
        String[][] expected = {
                {"ALPHABETICAL", "a", "b", "C", "d"},
                {"ALPHABETICAL_INVERTED", "d", "C", "b", "a"},
                {"NEWEST_FIRST", "d", "a", "b", "C"},
                {"OLDEST_FIRST", "C", "b", "a", "d"},
                {"SHORTEST_FIRST", "a", "C", "b", "d"},
                {"LONGEST_FIRST", "d", "b", "C", "a"},
                {"MOST_SUCCESS", "C", "b", "a", "d"},
                {"LESS_SUCCESS", "a", "d", "b", "C"}};
        // Fails when a sort method is added without a row here, so no method goes untested.
        assertEquals(AppConfig.SortMethod.values().length, expected.length);

        // The phone's configuration gives the first method; the others are set on the page.
        MainWearActivity activity = start(sortedBy(AppConfig.SortMethod.LESS_SUCCESS), "/printoid/mobile_files", files).get();
        show(activity, FILES_PAGE);
        // Before any sort is set on the page, the first list already follows the configured
        // LESS_SUCCESS order.
        assertEquals(Arrays.asList("a", "d", "b", "C"), shownNames(activity));
        for (String[] row : expected)
        {
            page(activity, FragmentFiles.class).setSortMethod(AppConfig.SortMethod.valueOf(row[0]));
            // The same list is resent after each change so the page rebuilds its rows in the new
            // order.
            DataLayerBus.phoneSendsMessage("/printoid/mobile_files", files);
            idle(100);
            assertEquals(row[0], Arrays.asList(row).subList(1, 5), shownNames(activity));
        }
    }

    @Test
    public void fileDetailsSendTheChosenActionToThePhone() throws Exception
    {
        // The Operational info is sent before the files, so the row tap can pass that state to the
        // details screen.
        MainWearActivity activity = start(configuration(true, 1), "/printoid/mobile_info", info("Operational"),
                "/printoid/mobile_files", files(file("cube.gcode", "machinecode", 1, 5400, 2, 0))).get();
        show(activity, FILES_PAGE);
        ViewGroup list = page(activity, FragmentFiles.class).getView().findViewById(R.id.wearable_list);
        list.getChildAt(0).performClick();

        // The tap starts FileDetailsActivity for a result; the test checks its request code and
        // the state extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1234, started.requestCode);
        assertEquals("Operational", started.intent.getStringExtra("state"));
        // The captured intent starts a real FileDetailsActivity. 5400 s shows as 1h 30m 00s, and
        // the 1520.0 length shows without decimals.
        FileDetailsActivity details = Robolectric.buildActivity(FileDetailsActivity.class, started.intent).setup().get();
        assertEquals("cube.gcode", ((TextView) details.findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals("Print time: 1h 30m 00s", ((TextView) details.findViewById(R.id.tv_estimated_time)).getText().toString());
        assertEquals("Filament: 1520 mm", ((TextView) details.findViewById(R.id.tv_filament_length)).getText().toString());

        details.findViewById(R.id.iv_print_file).performClick();
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        // The finished activity's result is handed back to the main activity by hand, as the
        // system would deliver it, then the looper runs.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle(100);

        DataMap sent = lastSent("/printoid/wear_file");
        assertEquals(Arrays.asList("print", "cube.gcode", "local", "/cube.gcode"), Arrays.asList(sent.getString("action"),
                sent.getString("name"), sent.getString("origin"), sent.getString("path")));
        // After the print action the pager is on column 1, the page the menu's status button also
        // opens.
        assertEquals(1, column(activity));
    }

    @Test
    public void fileDetailsButtonsFollowThePrinterState() throws Exception
    {
        // Only the name is set; the table varies just the state extra.
        FileDetails file = new FileDetails();
        file.setName("cube.gcode");
        // state, load and print, download, delete
        Object[][] table = {
                {"Operational", true, true, true},
                {"Closed", false, true, true},
                {"Paused", false, true, false},
                {"Printing", false, true, false},
                {"Disconnected", false, false, false},
                {"Sending file to SD", false, false, false},
                {null, true, true, true}};
        for (Object[] row : table)
        {
            Intent intent = new Intent().putExtra("file", file).putExtra("state", (String) row[0]);
            FileDetailsActivity details = Robolectric.buildActivity(FileDetailsActivity.class, intent).setup().get();
            // The state's text names the failing row; String.valueOf turns the last row's null
            // into "null".
            assertEquals(String.valueOf(row[0]), Arrays.asList(row).subList(1, 4), Arrays.asList(
                    details.findViewById(R.id.iv_load_file).isEnabled() && details.findViewById(R.id.iv_print_file).isEnabled(),
                    details.findViewById(R.id.iv_download_file).isEnabled(),
                    details.findViewById(R.id.iv_delete_file).isEnabled()));
        }
    }
}

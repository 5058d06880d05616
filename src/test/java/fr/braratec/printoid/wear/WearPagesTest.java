package fr.braratec.printoid.wear;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataLayerBus;
import com.google.android.gms.wearable.DataMap;

import fr.braratec.printoid.wear.fragment.FragmentCommands;
import fr.braratec.printoid.wear.fragment.FragmentJog;
import fr.braratec.printoid.wear.fragment.FragmentMenu;
import fr.braratec.printoid.wear.fragment.FragmentPrintInfos;
import fr.braratec.printoid.wear.fragment.FragmentStreaming;
import fr.braratec.printoid.wear.fragment.FragmentTemperatures;
import fr.braratec.printoid.wear.fragment.FragmentTemperaturesExtended1;
import fr.braratec.printoid.wear.fragment.FragmentTemperaturesExtended2;
import fr.braratec.printoid.wear.ui.widgets.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static fr.braratec.printoid.wear.StandInPhone.column;
import static fr.braratec.printoid.wear.StandInPhone.configuration;
import static fr.braratec.printoid.wear.StandInPhone.idle;
import static fr.braratec.printoid.wear.StandInPhone.idleUntil;
import static fr.braratec.printoid.wear.StandInPhone.info;
import static fr.braratec.printoid.wear.StandInPhone.lastSent;
import static fr.braratec.printoid.wear.StandInPhone.page;
import static fr.braratec.printoid.wear.StandInPhone.show;
import static fr.braratec.printoid.wear.StandInPhone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Printoid.class)
public class WearPagesTest
{
    /**
     * Starts the watch, delivers an Operational state, and idles again so state-dependent views
     * settle before the test reads them.
     */
    private static MainWearActivity startOperational(DataMap configuration)
    {
        MainWearActivity activity = start(configuration, "/printoid/mobile_info", info("Operational")).get();
        idle(100);
        return activity;
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the image view's drawable was created from, for comparison with
     * R.drawable constants.
     */
    private static int resId(View root, int id)
    {
        Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Sends as the phone, then idles 100 ms so the watch has handled the message before the next
     * assertion.
     */
    private static void phone(String path, DataMap data)
    {
        DataLayerBus.phoneSendsMessage(path, data);
        idle(100);
    }

    /** A press and release on a vertical slider, at this height (0 = top, 1 = bottom). */
    private static void drag(View slider, float fromTop)
    {
        long now = SystemClock.uptimeMillis();
        // fromTop 0 gives y 0, which the temperature tests read as the maximum, 280. fromTop 1
        // gives the full height, read as 0. Both events hit the horizontal center with the same
        // down time, 50 ms apart.
        float y = slider.getHeight() * fromTop;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, slider.getWidth() / 2f, y, 0));
    }

    /**
     * One text per created row, read from the child view with the given id.
     */
    private static List<String> rowTexts(View list, int id)
    {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++)
        {
            texts.add(text(((ViewGroup) list).getChildAt(i), id));
        }
        return texts;
    }

    @Test
    public void menuShowsTheStateTogglesThePrinterAndNavigates()
    {
        // 3 extruders from the first configuration: one extra temperature page shifts files,
        // commands and streaming.
        MainWearActivity activity = startOperational(configuration(true, 3));
        View menu = page(activity, FragmentMenu.class).getView();
        int[] buttons = {R.id.iv_goto_status, R.id.iv_goto_jog, R.id.iv_goto_temperature, R.id.iv_goto_files, R.id.iv_goto_commands, R.id.iv_goto_streaming};
        // With 3 extruders, files, commands and streaming sit at 5, 6 and 7, one column past their
        // one-extruder places.
        int[] columns = {1, 2, 3, 5, 6, 7};
        for (int i = 0; i < buttons.length; i++)
        {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(columns[i], column(activity));
        }
        assertEquals("OctoPrint: Ready", text(menu, R.id.tv_status));
        assertEquals(R.drawable.connected, resId(menu, R.id.iv_connect_printer));

        // While the printer is up, the connect button asks the phone to disconnect
        // (request_printer_connect false).
        menu.findViewById(R.id.iv_connect_printer).performClick();
        assertFalse(lastSent("/printoid/wear_printer_connect").getBoolean("request_printer_connect"));
        DataMap reply = new DataMap();
        reply.putBoolean("request_printer_connect", false);
        reply.putBoolean("printer_connected", false);
        // The reply says the printer is now off, so the icon switches to disconnected.
        phone("/printoid/mobile_connect", reply);
        assertEquals(R.drawable.disconnected, resId(menu, R.id.iv_connect_printer));

        // A later configuration builds a new menu view.
        phone("/printoid/mobile_connect", configuration(true, 3));
        // The menu is looked up again because the old reference points to the discarded view.
        menu = page(activity, FragmentMenu.class).getView();

        // The new menu view replayed "Operational" (connected). The phone could not disconnect
        // the printer: error page.
        menu.findViewById(R.id.iv_connect_printer).performClick();
        assertFalse(lastSent("/printoid/wear_printer_connect").getBoolean("request_printer_connect"));
        // The same reply object, now with printer_connected true, means the disconnect failed. The
        // error container shows its title and the pager is hidden.
        reply.putBoolean("printer_connected", true);
        phone("/printoid/mobile_connect", reply);
        assertTrue(StandInPhone.shownTexts(activity.findViewById(R.id.fl_error_container))
                .contains(activity.getString(R.string.printer_disconnection_error_title)));
        assertEquals(View.GONE, activity.findViewById(R.id.gridViewPager).getVisibility());
    }

    /** The light theme tints the icons dark: each word stays cut out of its shape. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lightThemeIconsKeepTheirWords()
    {
        DataMap light = configuration(true, 1);
        light.putInt("theme_ordinal", 1);
        View menu = page(startOperational(light), FragmentMenu.class).getView();
        Drawable icon = ((ImageView) menu.findViewById(R.id.iv_goto_jog)).getDrawable();
        // Native graphics mode makes the drawing produce real pixels. At 96x96, row 48 crosses the
        // middle of the icon.
        Bitmap shown = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 96, 96);
        icon.draw(new Canvas(shown));
        // Counts fully clear and fully opaque pixels on that row. More than five of each means the
        // dark tint left the cut-out words see-through.
        int clear = 0, drawn = 0;
        for (int x = 0; x < 96; x++)
        {
            int alpha = Color.alpha(shown.getPixel(x, 48));
            clear += alpha == 0 ? 1 : 0;
            drawn += alpha == 255 ? 1 : 0;
        }
        assertTrue(clear + " clear, " + drawn + " drawn", clear > 5 && drawn > 5);
    }

    @Test
    public void menuStateTable()
    {
        MainWearActivity activity = startOperational(configuration(true, 1));
        FragmentMenu menu = page(activity, FragmentMenu.class);
        // Columns are phone state, status text, and whether the connect button is enabled. Only
        // Closed, Operational and Sending file to SD enable it.
        String[][] table = {
                {"Disconnected", "OctoPrint: Disconnected", "false"},
                {"Closed", "OctoPrint: Printer off", "true"},
                {"Operational", "OctoPrint: Ready", "true"},
                {"Printing", "OctoPrint: Printing", "false"},
                {"Paused", "OctoPrint: Paused", "false"},
                {"Sending file to SD", "OctoPrint: Sending file to SD", "true"},
                {"Printer connection error", "OctoPrint: Error", "false"},
                {"Offline after error", "OctoPrint: Offline after error", "false"}};
        for (String[] row : table)
        {
            // Set on the fragment directly, not through the bus, so each row applies at once
            // without idling.
            menu.setPrinterState(row[0]);
            assertEquals(row[0], row[1], text(menu.getView(), R.id.tv_status));
            assertEquals(row[0], Boolean.parseBoolean(row[2]), menu.getView().findViewById(R.id.iv_connect_printer).isEnabled());
        }
    }

    @Test
    public void printPageShowsProgressAndSendsStartPauseStop()
    {
        MainWearActivity activity = startOperational(configuration(true, 1));
        View print = page(activity, FragmentPrintInfos.class).getView();

        DataMap printing = info("Printing");
        // The expected texts show progress arriving in tenths of a percent: 457 reads 45.7 % and
        // 431 reads 43.1 %. 3723 s is 1 h, 2 min, 3 s.
        printing.putDouble("print_time_progress", 457);
        printing.putDouble("print_gcode_progress", 431);
        printing.putInt("print_remaining_time", 3723);
        printing.putString("print_file", "benchy.gcode");
        phone("/printoid/mobile_info", printing);
        assertEquals("45.7 %", text(print, R.id.textView_time_progress));
        assertEquals("G-code: 43.1 %", text(print, R.id.textView_gcode_progress));
        assertEquals("1h 02m 03s", text(print, R.id.textView_remaining_time));
        assertEquals("benchy.gcode", text(print, R.id.textView_print_file));
        // While printing, start is off and pause and stop are on; each tap sends its word on
        // wear_print.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(print.findViewById(R.id.iv_play).isEnabled(),
                print.findViewById(R.id.iv_pause).isEnabled(), print.findViewById(R.id.iv_stop).isEnabled()));
        print.findViewById(R.id.iv_pause).performClick();
        assertEquals("pause", lastSent("/printoid/wear_print").getString("command"));
        print.findViewById(R.id.iv_stop).performClick();
        assertEquals("stop", lastSent("/printoid/wear_print").getString("command"));

        // Operational with a loaded file: progress reset, only start.
        phone("/printoid/mobile_info", info("Operational"));
        assertEquals(activity.getString(R.string.time_progress_none), text(print, R.id.textView_time_progress));
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(print.findViewById(R.id.iv_play).isEnabled(),
                print.findViewById(R.id.iv_pause).isEnabled(), print.findViewById(R.id.iv_stop).isEnabled()));
        print.findViewById(R.id.iv_play).performClick();
        assertEquals("start", lastSent("/printoid/wear_print").getString("command"));

        DataMap noFile = info("Operational");
        // No loaded file is signalled by the text "null", not by a missing key. The page shows No
        // file loaded and disables start.
        noFile.putString("print_file", "null");
        phone("/printoid/mobile_info", noFile);
        assertEquals("No file loaded", text(print, R.id.textView_print_file));
        assertFalse(print.findViewById(R.id.iv_play).isEnabled());

        // A Closed printer keeps start disabled.
        phone("/printoid/mobile_info", info("Closed"));
        assertFalse(print.findViewById(R.id.iv_play).isEnabled());
    }

    @Test
    public void jogSendsTheTenCommandsWithTheConfiguredInversion()
    {
        int[] buttons = {R.id.iv_control_x_left, R.id.iv_control_x_right, R.id.iv_control_y_up, R.id.iv_control_y_down,
                R.id.iv_control_z_up, R.id.iv_control_z_down, R.id.iv_control_home_xy, R.id.iv_control_home_z,
                R.id.iv_extrude, R.id.iv_retract};
        DataMap inverted = configuration(true, 1);
        inverted.putBoolean("invert_x", true);
        inverted.putBoolean("invert_y", true);
        inverted.putBoolean("invert_z", true);
        // Inversion swaps each axis pair (left/right, up/down, top/bottom); homes, extrude and
        // retract stay the same.
        List<String> expected = Arrays.asList("left", "right", "up", "down", "top", "bottom", "home_xy", "home_z", "extrude", "retract");
        List<String> expectedInverted = Arrays.asList("right", "left", "down", "up", "bottom", "top", "home_xy", "home_z", "extrude", "retract");

        for (DataMap configuration : Arrays.asList(configuration(true, 1), inverted))
        {
            // start resets the bus on each pass, so getSent below holds only this pass's ten
            // commands.
            MainWearActivity activity = startOperational(configuration);
            View jog = page(activity, FragmentJog.class).getView();
            for (int button : buttons)
            {
                jog.findViewById(button).performClick();
            }
            List<String> sent = new ArrayList<>();
            for (DataMap map : DataLayerBus.getSent("/printoid/wear_jog"))
            {
                sent.add(map.getString("command"));
            }
            // A reference comparison picks the expectation for the inverted map.
            assertEquals(configuration == inverted ? expectedInverted : expected, sent);
        }
    }

    @Test
    public void jogButtonsFollowTheState()
    {
        MainWearActivity activity = startOperational(configuration(true, 1));
        FragmentJog jog = page(activity, FragmentJog.class);
        // "Unknown" stands for a state the page does not name. Only Operational, Sending file to
        // SD and Paused enable moving and extruding.
        for (String state : Arrays.asList("Operational", "Sending file to SD", "Paused", "Printing", "Closed", "Disconnected", "Printer connection error", "Unknown"))
        {
            jog.setPrinterState(state);
            boolean allowed = state.equals("Operational") || state.equals("Sending file to SD") || state.equals("Paused");
            assertEquals(state, allowed, jog.getView().findViewById(R.id.iv_control_z_down).isEnabled());
            assertEquals(state, allowed, jog.getView().findViewById(R.id.iv_extrude).isEnabled());
        }
    }

    @Test
    public void temperatureSliderConfirmsAfterTwoSecondsOrCancelsOnTap()
    {
        MainWearActivity activity = startOperational(configuration(true, 2));
        View temps = page(activity, FragmentTemperatures.class).getView();
        // Column 3 is the first temperature page. The slider warning shows on arrival and is gone
        // after 3100 ms.
        show(activity, 3);
        assertEquals(View.VISIBLE, temps.findViewById(R.id.tv_warning_sliders).getVisibility());
        idle(3100);
        assertEquals(View.GONE, temps.findViewById(R.id.tv_warning_sliders).getVisibility());

        VerticalSeekBar slider = temps.findViewById(R.id.sb_temperature_printer_head_0);
        View confirm = temps.findViewById(R.id.ll_delay_confirm_container);
        // Locked until its picture is tapped.
        drag(slider, 0);
        assertEquals(0, slider.getProgress());
        assertEquals(View.GONE, confirm.getVisibility());

        // Tapping the head's picture unlocks its slider. The drag to the top then gives 280, the
        // configured max_ext_0, and opens the delayed confirmation.
        temps.findViewById(R.id.iv_picto_printer_head0).performClick();
        drag(slider, 0);
        assertEquals(280, slider.getProgress());
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Extruder 0 to 280°?", text(temps, R.id.tv_delay_confirm));
        // The send waits two seconds: nothing at 1900 ms, sent by 2100 ms. Then the confirmation
        // hides and the slider locks again.
        idle(1900);
        assertNull(lastSent("/printoid/wear_temperature"));
        idle(200);
        DataMap sent = lastSent("/printoid/wear_temperature");
        assertEquals("ext0", sent.getString("target"));
        assertEquals(280, sent.getInt("value"));
        assertEquals(View.GONE, confirm.getVisibility());
        assertFalse(slider.isEnabled());

        // A tap on the confirmation cancels and puts the slider back.
        temps.findViewById(R.id.iv_picto_printer_head0).performClick();
        // Dragging to the bottom sets 0 and starts a new countdown.
        drag(slider, 1);
        assertEquals(0, slider.getProgress());
        // Cancelling restores 280, the last value sent. The 3000 ms idle then shows no second
        // message goes out.
        temps.findViewById(R.id.dcv_delayed_confirm).performClick();
        assertEquals(280, slider.getProgress());
        idle(3000);
        assertEquals(1, DataLayerBus.getSent("/printoid/wear_temperature").size());

        // The warning shows on the first visit only.
        show(activity, 1);
        // Leaving for column 1 and coming back does not bring the warning back.
        show(activity, 3);
        assertEquals(View.GONE, temps.findViewById(R.id.tv_warning_sliders).getVisibility());
    }

    @Test
    public void temperatureControlsFollowTheState()
    {
        MainWearActivity activity = startOperational(configuration(true, 2));
        FragmentTemperatures temps = page(activity, FragmentTemperatures.class);
        for (String state : Arrays.asList("Operational", "Paused", "Printing", "Disconnected", "Closed", "Printer connection error", "Sending file to SD", "Unknown"))
        {
            temps.setPrinterState(state);
            // Only Operational, Paused and Printing count as working. Then head pictures are
            // enabled, the bed slider is activated and the current bed temperature is shown.
            boolean working = state.equals("Operational") || state.equals("Paused") || state.equals("Printing");
            assertEquals(state, working, temps.getView().findViewById(R.id.iv_picto_printer_head0).isEnabled());
            assertEquals(state, working, temps.getView().findViewById(R.id.sb_hot_bed).isActivated());
            assertEquals(state, working ? View.VISIBLE : View.GONE, temps.getView().findViewById(R.id.tv_current_bed).getVisibility());
            // A slider stays locked until its picture is tapped.
            assertFalse(state, temps.getView().findViewById(R.id.sb_fan).isEnabled());
        }
    }

    @Test
    public void extendedTemperaturePagesFollowTheExtruderCount()
    {
        MainWearActivity activity = startOperational(configuration(true, 3));
        // Three extruders give eight columns, 0 to 7, with streaming last at 7 as the menu test
        // shows.
        assertEquals(8, ((android.support.wearable.view.GridViewPager) activity.findViewById(R.id.gridViewPager)).getAdapter().getColumnCount(0));
        View ext1 = page(activity, FragmentTemperaturesExtended1.class).getView();
        // With three extruders head 2 is the last, so head 3's row is hidden.
        assertEquals(View.VISIBLE, ext1.findViewById(R.id.ll_printer_head2_container).getVisibility());
        assertEquals(View.GONE, ext1.findViewById(R.id.ll_printer_head3_container).getVisibility());
        // Pictures found by name: none left blank.
        assertNotNull(((ImageView) ext1.findViewById(R.id.iv_picto_printer_head2)).getDrawable());

        DataMap current = info("Operational");
        // Per-extruder keys carry the head index, ext2_current_temp here, shown with one decimal.
        current.putFloat("ext2_current_temp", 180.4f);
        phone("/printoid/mobile_info", current);
        assertEquals("180.4°", text(ext1, R.id.tv_current_printer_head2));

        // Column 4 holds this first extended page. Its slider sends target "ext2" after the same
        // two-second delay.
        show(activity, 4);
        ext1.findViewById(R.id.iv_picto_printer_head2).performClick();
        drag(ext1.findViewById(R.id.sb_temperature_printer_head_2), 0);
        assertEquals("Extruder 2 to 280°?", text(ext1, R.id.tv_delay_confirm));
        idle(2100);
        assertEquals("ext2", lastSent("/printoid/wear_temperature").getString("target"));

        // A seven-extruder configuration adds the second extended page, which shows head 6 and
        // hides head 7. Files moves to column 6.
        phone("/printoid/mobile_connect", configuration(true, 7));
        View ext2 = page(activity, FragmentTemperaturesExtended2.class).getView();
        assertEquals(View.VISIBLE, ext2.findViewById(R.id.ll_printer_head6_container).getVisibility());
        assertEquals(View.GONE, ext2.findViewById(R.id.ll_printer_head7_container).getVisibility());
        assertNotNull(((ImageView) ext2.findViewById(R.id.iv_picto_printer_head6)).getDrawable());
        page(activity, FragmentMenu.class).getView().findViewById(R.id.iv_goto_files).performClick();
        assertEquals(6, column(activity));
    }

    @Test
    public void headReleasedDuringAnotherHeadsCountdownKeepsBothChanges()
    {
        MainWearActivity activity = startOperational(configuration(true, 4));
        View ext1 = page(activity, FragmentTemperaturesExtended1.class).getView();
        show(activity, 4);
        ext1.findViewById(R.id.iv_picto_printer_head2).performClick();
        drag(ext1.findViewById(R.id.sb_temperature_printer_head_2), 0);
        // Head 3 is released 500 ms into head 2's countdown. After 2100 ms more, both delays have
        // passed (head 2 at 2000, head 3 at 2500), and both values are sent in release order.
        idle(500);
        ext1.findViewById(R.id.iv_picto_printer_head3).performClick();
        drag(ext1.findViewById(R.id.sb_temperature_printer_head_3), 0);
        idle(2100);
        List<String> sent = new ArrayList<>();
        for (DataMap map : DataLayerBus.getSent("/printoid/wear_temperature"))
        {
            sent.add(map.getString("target") + " " + map.getInt("value"));
        }
        assertEquals(Arrays.asList("ext2 280", "ext3 280"), sent);

        // The phone's new target moves the first head's slider again.
        DataMap target = info("Operational");
        // After its send, head 2's slider still follows the phone's new target, 200.
        target.putFloat("ext2_target_temp", 200f);
        phone("/printoid/mobile_info", target);
        assertEquals(200, ((VerticalSeekBar) ext1.findViewById(R.id.sb_temperature_printer_head_2)).getProgress());
    }

    @Test
    public void commandsListAndTapSendsWithAConfirmation() throws Exception
    {
        MainWearActivity activity = startOperational(configuration(true, 1));
        View commands = page(activity, FragmentCommands.class).getView();
        // An empty command list shows the no-commands text.
        phone("/printoid/mobile_commands", StandInPhone.commands());
        assertEquals(View.VISIBLE, commands.findViewById(R.id.tv_no_commands).getVisibility());

        // Two commands follow; types 1 and 2 are expected to show as GCODE and SYSTEM.
        phone("/printoid/mobile_commands", StandInPhone.commands("Home all", "G28", "1", "Reboot", "sudo reboot", "2"));
        show(activity, 5);
        View list = commands.findViewById(R.id.wearable_list);
        assertEquals(Arrays.asList("Home all", "Reboot"), rowTexts(list, R.id.name));
        assertEquals(Arrays.asList("GCODE", "SYSTEM"), rowTexts(list, R.id.type));

        ((ViewGroup) list).getChildAt(0).performClick();
        // Waits in real time, up to two seconds, for the tapped command to reach the bus.
        assertTrue(idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return lastSent("/printoid/wear_command") != null;
            }
        }, 2000));
        assertEquals("G28", lastSent("/printoid/wear_command").getString("command"));
        assertEquals(1, lastSent("/printoid/wear_command").getInt("type"));
        // Besides the message, the tap opens the wearable ConfirmationActivity with the message
        // and animation type checked below.
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals("GCODE command sent", confirmation.getStringExtra("android.support.wearable.activity.extra.MESSAGE"));
        assertEquals(1, confirmation.getIntExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 0));
    }

    @Test
    public void streamedFrameClosesItsAssetStream() throws Exception
    {
        MainWearActivity activity = startOperational(configuration(true, 1));
        final ImageView image = page(activity, FragmentStreaming.class).getView().findViewById(R.id.iv_streaming);
        // The frame arrives as a data item, not a message, with its PNG as an asset.
        DataLayerBus.phonePutsDataItem("/printoid/image", StandInPhone.frame(0xFF2060A0));
        assertTrue(idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        }, 5000));
        // Once the frame is shown, every asset stream the bus opened has been closed.
        assertEquals(0, DataLayerBus.getOpenAssetStreams());
    }

    @Test
    public void streamingPageRequestsFramesWhileShown() throws Exception
    {
        final MainWearActivity activity = startOperational(configuration(true, 1));
        final ImageView image = page(activity, FragmentStreaming.class).getView().findViewById(R.id.iv_streaming);
        // Replaces the handshake phone with one that answers each streaming request with a new
        // frame, so the page's request loop can go on.
        DataLayerBus.setPhone(new DataLayerBus.Phone()
        {
            @Override
            public void onWatchMessage(String path, DataMap data)
            {
                if (path.equals("/printoid/wear_streaming"))
                {
                    DataLayerBus.phonePutsDataItem("/printoid/image", StandInPhone.frame(0xFF2060A0));
                }
            }
        });

        page(activity, FragmentMenu.class).getView().findViewById(R.id.iv_goto_streaming).performClick();
        // With one extruder the streaming page is column 6.
        assertEquals(6, column(activity));
        assertTrue(idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Three requests show the page asks again after each frame, not just once.
                return DataLayerBus.getSent("/printoid/wear_streaming").size() >= 3;
            }
        }, 5000));
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // 64 is the width of StandInPhone.frame, so this bitmap is a streamed frame.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Leaving the page ends the loop: the frame in flight asks for no other.
        show(activity, 1);
        // The never-true condition makes this a 300 ms real-time wait, so a frame still in flight
        // can arrive.
        idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return false;
            }
        }, 300);
        // The request count taken after that wait must not grow during the next wait.
        int requests = DataLayerBus.getSent("/printoid/wear_streaming").size();
        idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return false;
            }
        }, 300);
        assertEquals(requests, DataLayerBus.getSent("/printoid/wear_streaming").size());
        // The last frame stays on the image after the page is left.
        assertNotNull(image.getDrawable());
    }
}

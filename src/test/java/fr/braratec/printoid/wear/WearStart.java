/*
 * Drives the watch app from start-up through every page of row 0 against scripted phone replies,
 * and leaves a text log and one picture per page. The bus is cleared and the replies are
 * registered before the activity is built, so the connect request sent during start-up already has
 * its answer. The test then waits until the pager shows and the watch has sent at least one
 * message. For each column it installs a new phone handler, shows that page, runs the main looper,
 * logs the shown texts and draws the window into that column's slice of one shared bitmap, which
 * is finally written out as PNG.
 */
package fr.braratec.printoid.wear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.view.View;

import com.google.android.gms.wearable.DataLayerBus;
import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the watch app with the data-layer stand-in playing the phone: it answers the connect
 * handshake with a configuration, then sends the printer info, a files list and a commands list,
 * and streams a few camera frames. Prints the texts of every page and saves them side by side in
 * target/wear-start.png. Run: mvn -B -ntp test -Dtest=WearStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Printoid.class, qualifiers = "w240dp-h240dp-round-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WearStart
{
    @Test
    public void start() throws Exception
    {
        // Called before any reply is registered and before the activity exists, so whatever it
        // clears cannot drop this test's own setup.
        DataLayerBus.reset();

        DataMap info = StandInPhone.info("Printing");
        // Extruder 1 gets only a current temperature while extruders 0 and 2 get both, so the
        // pages also meet an extruder with no target key.
        info.putFloat("ext0_current_temp", 209.6f);
        info.putFloat("ext0_target_temp", 210f);
        info.putFloat("ext1_current_temp", 24.2f);
        info.putFloat("ext2_current_temp", 180.4f);
        info.putFloat("ext2_target_temp", 185f);
        info.putFloat("bed_current_temp", 59.8f);
        info.putFloat("bed_target_temp", 60f);
        info.putDouble("print_time_progress", 457);
        info.putDouble("print_gcode_progress", 431);
        info.putInt("print_remaining_time", 3723);
        info.putString("print_file", "benchy.gcode");

        // Each path is followed by the data sent for it; the files are given with name, type, a
        // timestamp and three more numbers, and the commands as triples of label, command line and
        // a third field.
        StandInPhone.answerConnect(StandInPhone.configuration(true, 3),
                "/printoid/mobile_info", info,
                "/printoid/mobile_files", StandInPhone.files(
                        StandInPhone.file("benchy.gcode", "machinecode", 1700000000, 5400, 4, 1),
                        StandInPhone.file("calibration-cube.gcode", "machinecode", 1710000000, 1800, 2, 0),
                        StandInPhone.file("vase.gcode", "machinecode", 1690000000, 9000, 0, 0),
                        StandInPhone.file("bracket.stl", "model", 1690000000, 0, 0, 0)),
                "/printoid/mobile_commands", StandInPhone.commands(
                        "Home all", "G28", "1", "Reboot", "sudo reboot", "2", "Lights on", "gpio write 1 1", "0"));

        // setup() runs create, start, resume and makes the activity visible, so the pager and its
        // adapter exist when the wait below starts.
        final MainWearActivity activity = Robolectric.buildActivity(MainWearActivity.class).setup().get();
        final GridViewPager pager = activity.findViewById(R.id.gridViewPager);
        // Polls the condition, bounded by 5000; both parts are needed, since a visible pager alone
        // does not show that the watch has talked to the phone yet.
        StandInPhone.idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return pager.getVisibility() == View.VISIBLE && DataLayerBus.getSent().size() > 0;
            }
        }, 5000);

        // With no adapter the count is 0, the loop below never runs and the picture is one black
        // window-sized frame; only row 0 is ever visited.
        final int columns = pager.getAdapter() == null ? 0 : pager.getAdapter().getColumnCount(0);
        final View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, which a window not yet laid out
        // would give.
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        // For example a 240dp round hdpi screen is 360 px wide, so three columns give a 1080 by
        // 360 sheet.
        Bitmap sheet = Bitmap.createBitmap(width * Math.max(1, columns), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        canvas.drawColor(Color.BLACK);

        for (int column = 0; column < columns; column++)
        {
            // Replaces the previous page's handler. The bus is reset only at the top, so
            // getSent(path) counts streaming messages over the whole run and later pages may get
            // no frames once the limit is passed.
            DataLayerBus.setPhone(new DataLayerBus.Phone()
            {
                @Override
                public void onWatchMessage(String path, DataMap data)
                {
                    // Three camera frames, then the phone stops answering.
                    if (path.equals("/printoid/wear_streaming") && DataLayerBus.getSent(path).size() <= 3)
                    {
                        DataLayerBus.phonePutsDataItem("/printoid/image", StandInPhone.frame(Color.rgb(40, 90, 160)));
                    }
                }
            });
            // On the first pass column 0 is already current and the pager returns without any
            // change or listener call.
            pager.setCurrentItem(0, column);
            // Lets the page settle: 4 s of looper time (toasts, warnings, camera frames).
            for (int i = 0; i < 40; i++)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }

            System.out.println("[wear page " + column + "] " + StandInPhone.shownTexts(decor));
            // Save, translate and restore keep each page in its own slice: column 2 of a 360 px
            // window lands at x = 720, and without restore the shifts would add up.
            canvas.save();
            canvas.translate(column * width, 0);
            decor.draw(canvas);
            canvas.restore();
        }

        File out = new File("target/wear-start.png");
        // Creates target when the test runs outside a build that already made it.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out))
        {
            // PNG is lossless, so the quality value 100 is ignored.
            sheet.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[wear] sent to the phone: " + DataLayerBus.getSent());
        System.out.println("[wear] screenshot: " + out.getAbsolutePath() + " (" + columns + " pages)");
    }
}

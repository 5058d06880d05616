/*
 * Fakes the phone side of the watch's data-layer link for Robolectric tests. The static builders
 * make the DataMaps the phone sends: configuration, printer state, file and command lists as JSON
 * strings, and camera frames as PNG assets. answerConnect installs a phone on DataLayerBus that
 * replays them once the watch asks to connect. start ties these together: it resets the bus,
 * installs the phone, sets up MainWearActivity and runs the looper. The other helpers drive the
 * main looper in looper or wall-clock time and read back pages, pager columns, sent messages and
 * visible texts.
 */
package fr.braratec.printoid.wear;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataLayerBus;
import com.google.android.gms.wearable.DataMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone on the data-layer bus for the watch tests and the watch launcher: builds the
 * messages the phone sends and answers the watch's connect handshake.
 */
final class StandInPhone
{
    private StandInPhone()
    {
    }

    /**
     * Builds the mobile_connect payload. The page tests show that extCount decides how many
     * temperature pages the watch adds: with 1 extruder files sits at column 4, with 3 at column
     * 5, with 7 at column 6.
     */
    static DataMap configuration(boolean connected, int extCount)
    {
        DataMap map = new DataMap();
        map.putBoolean("connected", connected);
        map.putInt("language", 0);
        map.putInt("ext_count", extCount);
        map.putBoolean("hot_bed", true);
        map.putInt("max_fan", 255);
        // Maximums are written for indexes 0 to 9 whatever extCount is, so any count up to ten has
        // a limit. 280 is the value a slider dragged to its top reaches in the temperature tests.
        for (int i = 0; i < 10; i++)
        {
            map.putInt("max_ext_" + i, 280);
        }
        map.putInt("max_bed", 110);
        map.putInt("sort_method", 0);
        map.putInt("theme_ordinal", 0);
        return map;
    }

    /**
     * Only the state is set; callers add progress, file or temperature keys to the map before
     * sending it.
     */
    static DataMap info(String state)
    {
        DataMap map = new DataMap();
        map.putString("server_status", state);
        return map;
    }

    /**
     * The path is always "/" + name and origin is "local", which the file test expects back in
     * wear_file. lastPrintSucceed is true only when success is above zero.
     */
    static JSONObject file(String name, String type, long date, int printTime, int success, int failure) throws Exception
    {
        return new JSONObject().put("name", name).put("type", type).put("path", "/" + name).put("origin", "local")
                .put("size", 2_500_000).put("date", date).put("length", 1520.0).put("volume", 12.1)
                .put("estimatedPrintTime", printTime).put("numberFailure", failure).put("numberSuccess", success)
                .put("lastPrintDate", 0).put("lastPrintSucceed", success > 0);
    }

    /**
     * The list travels as one JSON string under "files", not as nested DataMaps; with no arguments
     * it is "[]".
     */
    static DataMap files(JSONObject... files)
    {
        JSONArray array = new JSONArray();
        for (JSONObject file : files)
        {
            array.put(file);
        }
        DataMap map = new DataMap();
        map.putString("files", array.toString());
        return map;
    }

    /**
     * Arguments are read in triples (name, command, type), and a trailing one or two are dropped.
     * A type that is not an integer makes parseInt throw. No arguments gives an empty list.
     */
    static DataMap commands(String... nameCommandType) throws Exception
    {
        JSONArray array = new JSONArray();
        for (int i = 0; i + 2 < nameCommandType.length; i += 3)
        {
            array.put(new JSONObject().put("name", nameCommandType[i]).put("command", nameCommandType[i + 1])
                    .put("type", Integer.parseInt(nameCommandType[i + 2])));
        }
        DataMap map = new DataMap();
        map.putString("commands", array.toString());
        return map;
    }

    /**
     * A 64x48 frame in the given color with a white circle at its center; tests recognise a
     * streamed frame by its 64-pixel width.
     */
    static DataMap frame(int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawCircle(32, 24, 12, paint);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        DataMap map = new DataMap();
        map.putAsset("image", Asset.createFromBytes(bytes.toByteArray()));
        return map;
    }

    /**
     * Answers the watch's connect message with the given configuration, then sends each of the
     * follow-up messages (path, data, path, data, ...).
     */
    static void answerConnect(final DataMap configuration, final Object... followUps)
    {
        // This replaces any phone on the bus. It answers every connect message whose connected is
        // true, so a reconnecting watch gets the configuration and follow-ups again.
        DataLayerBus.setPhone(new DataLayerBus.Phone()
        {
            @Override
            public void onWatchMessage(String path, DataMap data)
            {
                if (path.equals("/printoid/wear_connect") && data.getBoolean("connected"))
                {
                    DataLayerBus.phoneSendsMessage("/printoid/mobile_connect", configuration);
                    // Follow-ups are read in pairs and cast to String and DataMap, so a wrong type
                    // throws ClassCastException and an odd last element is ignored.
                    for (int i = 0; i + 1 < followUps.length; i += 2)
                    {
                        DataLayerBus.phoneSendsMessage((String) followUps[i], (DataMap) followUps[i + 1]);
                    }
                }
            }
        });
    }

    /**
     * Starts the watch with the phone answering the handshake with this configuration (none: the
     * phone stays silent) and lets the handshake run.
     */
    static ActivityController<MainWearActivity> start(DataMap configuration, Object... followUps)
    {
        // The order matters: reset first, then the phone, then setup, so the watch's connect
        // message at start meets this phone.
        DataLayerBus.reset();
        if (configuration != null)
        {
            answerConnect(configuration, followUps);
        }
        ActivityController<MainWearActivity> controller = Robolectric.buildActivity(MainWearActivity.class).setup();
        idle(100);
        return controller;
    }

    /** Runs the main looper for this much looper time, a frame at a time. */
    static void idle(long ms)
    {
        // The last step is cut to what remains: idle(50) runs 20, 20 and 10 ms, and idle(0) runs
        // nothing.
        for (long t = 0; t < ms; t += 20)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, ms - t)));
        }
    }

    /** The page fragment of this class hosted by the activity. */
    static <T extends Fragment> T page(Activity activity, Class<T> type)
    {
        // Returns the first fragment that is an instance of type, subclasses included; the
        // AssertionError fails the test when none is attached.
        for (Fragment fragment : activity.getFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
            {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No page " + type.getSimpleName());
    }

    /** Shows a page as the menu does and lets it lay out. */
    static void show(MainWearActivity activity, int page)
    {
        activity.goToPage(page);
        idle(100);
    }

    static int column(MainWearActivity activity)
    {
        return ((GridViewPager) activity.findViewById(R.id.gridViewPager)).getCurrentItem().x;
    }

    static DataMap lastSent(String path)
    {
        List<DataMap> sent = DataLayerBus.getSent(path);
        // Returns null when nothing was sent on the path, which lets tests assert that a message
        // has not gone out yet.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** Runs the main looper until the condition holds, for at most the given time of waiting. */
    static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition, long maxMs) throws Exception
    {
        // This uses wall-clock time, not looper time, so work off the main looper can finish. Each
        // pass drains due looper tasks, checks the condition, then sleeps 10 ms. The do-while
        // checks at least once even for maxMs 0. A condition that never holds turns this into a
        // plain wait.
        long end = System.currentTimeMillis() + maxMs;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
            {
                return true;
            }
            Thread.sleep(10);
        }
        while (System.currentTimeMillis() < end);
        return false;
    }

    /** The texts of the shown text views under a view, in layout order. */
    static List<String> shownTexts(View view)
    {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // A hidden view hides its whole subtree, so children are skipped too. Empty texts are left
        // out, and the walk is depth-first in child order.
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

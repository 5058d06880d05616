/*
 * Picks one of seven connector GIF drawables at random by building its resource name. If that
 * lookup or decode fails it falls back on the first GIF, and it returns null if even that cannot
 * be loaded.
 */
package fr.braratec.octodroid.tool;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Random;

import fr.braratec.octodroid.R;
import pl.droidsonroids.gif.GifDrawable;

/**
 * GifTool
 * Load connector mascots in GIF format
 */
public final class GifTool
{
    private GifTool() {}

    @Nullable
    public static GifDrawable getRandomGif(@NonNull Context context)
    {
        long time = System.currentTimeMillis();
        Random r = new Random(time);

        // nextInt(7) + 1 yields 1 to 7, giving names connector_gif_1 through connector_gif_7.
        return loadGif(context, r.nextInt(7) + 1);
    }

    @Nullable
    private static GifDrawable loadGif(@NonNull Context context, int index)
    {
        GifDrawable gifFromResource = null;
        Resources res = context.getResources();

        try
        {
            // getIdentifier returns 0 when no drawable has that name; any exception while loading
            // is caught below and the first GIF is used instead.
            int resId = context.getResources().getIdentifier("connector_gif_" + index, "drawable", context.getPackageName());

            gifFromResource = new GifDrawable(res, resId);
        }
        catch (Exception e)
        {
            // Fall back on a default GIF
            try
            {
                gifFromResource = new GifDrawable(res, R.drawable.connector_gif_1);
            }
            catch (IOException e2)
            {
                gifFromResource = null;
            }
        }

        return gifFromResource;
    }
}

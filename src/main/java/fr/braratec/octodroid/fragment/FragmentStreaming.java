/*
 * Runs a refresh loop while the fragment is resumed. fetch reads the server address and key on the
 * UI thread, then on a background executor resolves the snapshot address and downloads one
 * picture. It then posts back to the main handler to show the picture and schedule the next fetch
 * REFRESH_MS later. onPause stops the loop by clearing the flag and removing pending handler
 * messages, and onResume clears the cached address so the settings are read again. The progress,
 * time and temperature setters are called from outside and write straight to their views when the
 * fragment is available.
 */
package fr.braratec.octodroid.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.http.manager.ClientProvider;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.printoid.wear.api.CommandExecutor;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Shows the webcam picture that the server's settings point to (webcam.snapshotUrl, fetched again
 * every REFRESH_MS while the fragment is resumed), with the print progress, the remaining time and
 * the temperatures.
 */
public class FragmentStreaming extends OctoFragmentImpl
{
    /**
     * This is the pause between the end of one fetch and the start of the next, not a fixed rate,
     * so a slow download spaces the pictures further apart.
     */
    public static final long REFRESH_MS = 1000L;

    private ImageView mIvPicture;
    private TextView mTvInfo;
    private ProgressBar mPbGcode;
    private ProgressBar mPbTime;
    private TextView mTvRemaining;
    private TextView mTvTemperatures;

    /**
     * Read and written only on the main thread, unlike mSnapshotUrl, which the background runnable
     * writes.
     */
    private boolean mResumed;
    /** Absolute snapshot address, read from the server's settings once per resume. */
    private volatile String mSnapshotUrl;
    /**
     * Bound to the main looper, so everything it runs can touch views; onPause empties its queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_streaming, container, false);

        mIvPicture = (ImageView) v.findViewById(R.id.iv_streaming_picture);
        mTvInfo = (TextView) v.findViewById(R.id.tv_streaming_info);
        mPbGcode = (ProgressBar) v.findViewById(R.id.pb_streaming_gcode);
        mPbTime = (ProgressBar) v.findViewById(R.id.pb_streaming_time);
        mTvRemaining = (TextView) v.findViewById(R.id.tv_streaming_remaining_time);
        mTvTemperatures = (TextView) v.findViewById(R.id.tv_streaming_temperatures);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mResumed = true;
        // Clearing the address forces readSnapshotUrl on the next fetch, so each resume picks up
        // any change to the server's webcam settings.
        mSnapshotUrl = null;
        mTvInfo.setText(R.string.screens_streaming_loading);
        // Starts the loop, which continues only while mResumed stays true.
        fetch();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mResumed = false;
        // Removing all callbacks drops both a pending display and a pending next fetch. A download
        // already running still posts its result, which the mResumed check then ignores.
        mHandler.removeCallbacksAndMessages(null);
    }

    // ----------------------------------------------------------------------------------------------------
    // PICTURE
    // ----------------------------------------------------------------------------------------------------

    private void fetch()
    {
        // These values are read on the UI thread before the work moves to the background.
        final String ip = Memory$User.getIp();
        final String key = Memory$User.getApiKey();
        final boolean ssl = PrinterProfile.isEnableSSL();

        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap picture = null;
                // A null address means either not yet read in this resume or no webcam configured,
                // so the settings are read again each cycle until an address is found.
                if(mSnapshotUrl == null)
                {
                    mSnapshotUrl = readSnapshotUrl(ip, ssl);
                }
                if(mSnapshotUrl != null)
                {
                    picture = download(mSnapshotUrl, key);
                }
                // The picture is copied into a final local so the inner runnable can use it.
                final Bitmap result = picture;
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If the fragment was paused or detached in the meantime, the result is
                        // dropped and no further fetch is scheduled, which ends the loop.
                        if(mResumed && isAvailable())
                        {
                            showPicture(result);
                            mHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // This is a second guard alongside onPause removing pending
                                    // callbacks.
                                    if(mResumed)
                                    {
                                        fetch();
                                    }
                                }
                            }, REFRESH_MS);
                        }
                    }
                });
            }
        });
    }

    private void showPicture(@Nullable Bitmap picture)
    {
        // A null picture with no address means no webcam is configured; with an address, it means
        // the download or decoding failed. In the failure case the last good picture stays on
        // screen.
        if(picture != null)
        {
            mIvPicture.setImageBitmap(picture);
            mTvInfo.setText("");
        }
        else
        {
            mTvInfo.setText(mSnapshotUrl == null ? R.string.screens_streaming_no_webcam : R.string.screens_streaming_error);
        }
    }

    /**
     * Reads webcam.snapshotUrl in GET settings. A relative address is taken on the server's host.
     */
    private static @Nullable String readSnapshotUrl(String ip, boolean ssl)
    {
        // A null settings answer, a missing webcam object and a missing member all end as an empty
        // string, and therefore as null.
        final JSONObject settings = ApiDecode.fetchJson("settings");
        final JSONObject webcam = settings == null ? null : settings.optJSONObject("webcam");
        final String url = webcam == null ? "" : webcam.optString("snapshotUrl", "");
        if(TextUtils.isEmpty(url))
        {
            return null;
        }
        // An address starting with http in any letter case, which includes https, is used as it
        // is; a path is joined to the server address by Api.formatPathIp.
        if(url.toLowerCase(Locale.ROOT).startsWith("http"))
        {
            return url;
        }
        return Api.formatPathIp(ip, url, ssl);
    }

    private @Nullable Bitmap download(String url, String key)
    {
        // A null key is sent as an empty header because OkHttp rejects null header values.
        final Request.Builder request = new Request.Builder().url(url).header("X-Api-Key", key == null ? "" : key);
        try
        {
            // The profile's client, as every call to the server: its basic auth and certificates.
            final Response response = ClientProvider.provideFor(null).newCall(request.build()).execute();
            try
            {
                // A failing HTTP status or a missing body gives null, which is shown as an error.
                if(!response.isSuccessful() || response.body() == null)
                {
                    return null;
                }
                final byte[] bytes = response.body().bytes();
                // decodeByteArray returns null for bytes that are not an image, which is also
                // shown as an error.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            finally
            {
                // Closing in finally releases the response on every path, including the early
                // return.
                response.close();
            }
        }
        catch(Exception e)
        {
            // Any network or decoding exception counts as no picture, and the loop keeps going.
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // PRINT INFORMATION
    // ----------------------------------------------------------------------------------------------------

    /** Progress on the 0 to 1000 scale, as FragmentPrint. */
    public void setPrintGcodeProgress(double progress)
    {
        if(isAvailable() && mPbGcode != null)
        {
            // The value is rounded and then capped, so 999.6 gives 1000 and 1234 gives 1000.
            mPbGcode.setProgress((int) Math.min(Math.round(progress), 1000L));
        }
    }

    /**
     * Uses the same 0 to 1000 scale and rounding as setPrintGcodeProgress.
     */
    public void setPrintTimeProgress(double progress)
    {
        if(isAvailable() && mPbTime != null)
        {
            mPbTime.setProgress((int) Math.min(Math.round(progress), 1000L));
        }
    }

    public void setRemainingTime(int remainingTime)
    {
        if(isAvailable() && mTvRemaining != null)
        {
            // A remaining time of zero or less shows the empty end-time text.
            mTvRemaining.setText(remainingTime > 0 ? Api.timeToHumanRead(remainingTime) : getString(R.string.end_time_empty));
        }
    }

    /**
     * Shows the tools with a target or a reading, then the bed.
     */
    public void setTemperatures(float ext0Current, float ext0Target, float ext1Current, float ext1Target,
                                float ext2Current, float ext2Target, float ext3Current, float ext3Target,
                                float ext4Current, float ext4Target, float ext5Current, float ext5Target,
                                float ext6Current, float ext6Target, float ext7Current, float ext7Target,
                                float ext8Current, float ext8Target, float ext9Current, float ext9Target,
                                float bedCurrent, float bedTarget)
    {
        if(!isAvailable() || mTvTemperatures == null)
        {
            return;
        }

        // Current and target values are interleaved, so tool i has its current at index 2i and its
        // target at 2i+1.
        final float[] values = {ext0Current, ext0Target, ext1Current, ext1Target, ext2Current, ext2Target,
                                ext3Current, ext3Target, ext4Current, ext4Target, ext5Current, ext5Target,
                                ext6Current, ext6Target, ext7Current, ext7Target, ext8Current, ext8Target,
                                ext9Current, ext9Target};
        final StringBuilder text = new StringBuilder();
        for(int i = 0; i < values.length / 2; i++)
        {
            // A tool is skipped only when both values are exactly 0; for example, T1 at 21.5 with
            // no target still shows as T1 21.5/0.0 °C.
            if(values[2 * i] != 0f || values[2 * i + 1] != 0f)
            {
                text.append(String.format(Locale.getDefault(), "T%d %.1f/%.1f °C  ", i, values[2 * i], values[2 * i + 1]));
            }
        }
        // The bed is always shown last, even at 0/0.
        text.append(String.format(Locale.getDefault(), "%s %.1f/%.1f °C", getString(R.string.screens_temperature_bed), bedCurrent, bedTarget));
        mTvTemperatures.setText(text.toString());
    }

    // ----------------------------------------------------------------------------------------------------
    // INTERFACE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setPrinterState(String state)
    {
        // Progress and temperatures come with their own calls.
    }
}

/*
 * A started service that adds one non-focusable view over other apps through the WindowManager and
 * updates it from Memory once a second. onCreate inflates and adds the view, then starts a
 * self-reposting runnable on a main-thread handler. onDestroy stops that loop before removing the
 * view. The connector's static flag is set for as long as the service lives.
 */
package fr.braratec.octodroid.overlay;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import fr.braratec.octodroid.Connector;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Memory;

/**
 * Small window floating over other apps with the printer's state, the print's progress and its
 * remaining time, refreshed every second from what the pull service keeps in Memory. Needs the
 * overlay permission.
 */
public class OverlayService extends Service
{
    private static final long REFRESH_MS = 1000L;

    /**
     * The handler is created with the service on the main thread, so refresh always touches the
     * views on that thread.
     */
    private final Handler mHandler = new Handler();
    private WindowManager mWindowManager;
    private View mView;
    private TextView mTvState;
    private TextView mTvProgress;
    private ProgressBar mPbProgress;

    private final Runnable mRefresh = new Runnable()
    {
        @Override
        public void run()
        {
            refresh();
            // Reposting itself forms a loop that runs until onDestroy clears the handler's queue.
            mHandler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Keeps the connector's reconnections going while the app is in the background.
        Connector.sOverlayServiceStarted = true;

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mView = LayoutInflater.from(this).inflate(R.layout.overlay_print_progress, null);
        mTvState = (TextView) mView.findViewById(R.id.tv_overlay_state);
        mTvProgress = (TextView) mView.findViewById(R.id.tv_overlay_progress);
        mPbProgress = (ProgressBar) mView.findViewById(R.id.pb_overlay_progress);

        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                               : WindowManager.LayoutParams.TYPE_PHONE;
        // The window wraps its content and is translucent. It never takes focus, so key input
        // still reaches the app beneath. The gravity below pins it to the top start corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                 WindowManager.LayoutParams.WRAP_CONTENT,
                                                 type,
                                                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                 PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        mWindowManager.addView(mView, params);

        mHandler.post(mRefresh);
    }

    @Override
    public void onDestroy()
    {
        // Callbacks are removed first, so a pending refresh cannot run against a view already
        // removed from the window.
        mHandler.removeCallbacksAndMessages(null);
        mWindowManager.removeView(mView);
        Connector.sOverlayServiceStarted = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    private void refresh()
    {
        String state = Memory.Connection.Current.getState();
        boolean printing = "Printing".equals(state) || "Paused".equals(state);
        double completion = Memory.Job.Progress.getCompletion();

        mTvState.setText(state);
        // Completion is a percent, so times ten gives tenths: 42.37 becomes 424, and the text
        // reads 42.4 % followed by the remaining time. Outside a print, the bar drops to 0 and the
        // text is cleared.
        mPbProgress.setProgress(printing ? (int) Math.round(completion * 10) : 0);
        mTvProgress.setText(printing ? String.format(Locale.US, "%.1f %%  %s", completion,
                                                     Api.timeToHumanRead(Memory.Job.Progress.getPrintTimeLeft()))
                                     : null);
    }
}

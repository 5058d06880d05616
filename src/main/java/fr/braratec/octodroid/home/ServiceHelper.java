/*
 * Starts and stops PullService on one background thread that all instances share, so the requests
 * run in order. The helpers coordinate through PullService's static flags: mIsRunning,
 * mActivityNeeds, and the wear side's mWearHandlerNeeds. The overlay service is started directly
 * on the caller's thread, and only when settings, the streaming flag, the license and the overlay
 * permission all allow it. For a printing or paused printer, the auto-start path also saves the
 * overlay setting as enabled.
 */
package fr.braratec.octodroid.home;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.PullService;
import fr.braratec.octodroid.api.OctoPrintStatus;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.overlay.OverlayService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceHelper implements OctoPrintStatus {

    private final static String TAG = "ServiceHelper";

    // One thread for every helper, so starts and stops run in the order they were asked for.
    private final static ExecutorService SERVICE_THREAD = Executors.newSingleThreadExecutor();

    private MainActivity mActivity;

    public ServiceHelper(@NonNull MainActivity activity) {
        mActivity = activity;
    }

    public void startPullService(){

        // The start runs on the helpers' service thread. PullService's static flags are read and
        // written from it.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Starting Service");

                // A fresh start clears mPrinting. If the service is already running it is left
                // alone, and only the activity's need is recorded.
                if (!PullService.mIsRunning) {

                    PullService.mPrinting = false;

                    Intent serviceIntent = new Intent(mActivity, PullService.class);
                    mActivity.startService(serviceIntent);
                }

                PullService.mActivityNeeds      = true;
            }
        };

        SERVICE_THREAD.execute(r);
    }

    public void stopPullService() {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // While the wear side still needs data, the service keeps running; mActivityNeeds
                // is cleared either way.
                if ((PullService.mIsRunning) && (!PullService.mWearHandlerNeeds)) {
                    Log.d(TAG, "Stopping Service");

                    Intent serviceIntent = new Intent(mActivity, PullService.class);
                    mActivity.stopService(serviceIntent);
                    // Cleared at once, so a start queued right after this on the same thread finds
                    // it stopped and starts it again.
                    PullService.mIsRunning = false;
                }

                PullService.mActivityNeeds      = false;
            }
        };

        SERVICE_THREAD.execute(r);
    }

    public void startOverlayService(){
        // All three conditions must hold. checkDrawOverlayPermission may then open the overlay
        // settings screen instead, and the service is not started on that call.
        if ( AppConfig.isEnableOverlay() && mActivity.mAllowStreaming && Printoid.isLicenseValid() ) {
            if (mActivity.getPermissions().checkDrawOverlayPermission()) {
                mActivity.startService(new Intent(mActivity, OverlayService.class));
            }
        }
    }

    public void startAutoOverlayServiceIfNeeded(@NonNull String printerState){

        if ( AppConfig.isEnableAutostartOverlay() ) {

            // Comparing on the literal means a null state simply fails the test.
            if ( "Printing".equals(printerState) || "Paused".equals(printerState) ) {
                if ( mActivity.mAllowStreaming && Printoid.isLicenseValid() ) {
                    if (mActivity.getPermissions().checkDrawOverlayPermission()) {

                        // Start service
                        mActivity.startService(new Intent(mActivity, OverlayService.class));

                        // Force action to EnableOverlay
                        AppConfig.setEnableOverlay(true);
                        AppConfig.save(mActivity);
                    }
                }
            }
        }
    }

    public void stopOverlayService(){
        Intent overlay = new Intent(mActivity, OverlayService.class);
        mActivity.stopService(overlay);
    }
}

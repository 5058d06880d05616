// Stand-in for the store's licence checking library (not served here): it implements only what
// HomeLicenseHelper calls, and every check is refused, as no store can vouch for this install.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    /** Reason given with every refusal. */
    public static final int NOT_LICENSED = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDestroyed;

    /**
     * Ignores the context; the library's constructor also takes a Policy and the app's public key.
     */
    public LicenseChecker(Context context)
    {
    }

    /**
     * Answers on the main looper, as the library answers on its own thread later.
     */
    public void checkAccess(final LicenseCheckerCallback callback)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!mDestroyed) {
                    callback.dontAllow(NOT_LICENSED);
                }
            }
        });
    }

    public void onDestroy()
    {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}

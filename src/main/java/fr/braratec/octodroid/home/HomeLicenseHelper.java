/*
 * Runs a licence check through the licensing library, with this helper as the callback. Each of
 * the three answers is logged and tracked on whatever thread delivers it. Only the flag update and
 * the quick-access refresh are posted to the handler, in that order, so the icons are rebuilt from
 * the new answer.
 */
package fr.braratec.octodroid.home;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;

/**
 * Asks the store's licence checker whether this install is licensed and keeps the answer in
 * Printoid.isLicenseValid(). The streaming, commands, web app and overlay features stand behind
 * it; a refusal only keeps them locked, the app goes on.
 */
public class HomeLicenseHelper extends AbstractHomeHelper implements LicenseCheckerCallback
{
    private static final String TAG = "HomeLicenseHelper";

    private final Handler mHandler;
    private final Tracker mTracker;
    private LicenseChecker mLicenseChecker;

    public HomeLicenseHelper(@NonNull MainActivity activity, @NonNull Handler handler, @Nullable Tracker tracker)
    {
        super(activity);
        mHandler = handler;
        mTracker = tracker;
    }

    public void checkLicense()
    {
        // The checker is created once and kept. Later checks reuse the same instance, which
        // getLicenseChecker returns.
        if (mLicenseChecker == null) {
            mLicenseChecker = new LicenseChecker(getActivity());
        }
        mLicenseChecker.checkAccess(this);
    }

    /**
     * Null until checkLicense ran.
     */
    public @Nullable LicenseChecker getLicenseChecker()
    {
        return mLicenseChecker;
    }

    @Override
    public void allow(int reason)
    {
        onAnswer(true, "allow: " + reason);
    }

    @Override
    public void dontAllow(int reason)
    {
        onAnswer(false, "dont_allow: " + reason);
    }

    @Override
    public void applicationError(int errorCode)
    {
        // An application error counts as a refusal, the same as dontAllow. Its code shows only in
        // the logged and tracked label.
        onAnswer(false, "error: " + errorCode);
    }

    /**
     * The checker may answer on any thread: the quick-access icons are redone on the handler's.
     */
    private void onAnswer(final boolean valid, String label)
    {
        Log.i(TAG, "license " + label);
        Printoid.trackEvent(mTracker, "license", "check", label);

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is set before configureQuickAccess runs, so the icons read the new
                // value.
                Printoid.setLicenseValid(valid);
                getActivity().configureQuickAccess();
            }
        });
    }
}

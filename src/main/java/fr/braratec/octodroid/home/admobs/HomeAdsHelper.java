/*
 * Sets up the mobile ads SDK and one interstitial ad for the home screen, then shows that ad at
 * most once per three minutes per ad id, and only for installs dated at or after a fixed cutoff.
 * init must run first: before it does, or when the unit id string is empty, interstitialAd is
 * null, so a due show only sets pendingShow. A show requested before the ad has loaded sets
 * pendingShow, which onAdLoaded consumes. onAdClosed requests a fresh ad so the next show finds
 * one ready.
 */
package fr.braratec.octodroid.home.admobs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import fr.braratec.octodroid.HomeActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.home.AbstractHomeHelper;
import fr.braratec.octodroid.tool.InstallDayTool;

import java.util.concurrent.TimeUnit;

import unnamed.HomeAdListener;

public class HomeAdsHelper extends AbstractHomeHelper
{
    // Constants
    // ==========

    private static final long AD_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(3);



    // Fields
    // =======

    @Nullable
    private String appId;

    @Nullable
    private String interstitialUnitId;

    @Nullable
    private InterstitialAd interstitialAd;

    @NonNull
    private SparseArray<Long> lastShownTimes;

    /**
     * Set when a show was due but no loaded ad was available; onAdLoaded retries and then clears
     * it.
     */
    private boolean pendingShow;



    // Constructors
    // =============

    public HomeAdsHelper(@NonNull final HomeActivity activity)
    {
        super(activity);
        this.appId               = getActivity().getString(R.string.ad_app_id);
        this.interstitialUnitId  = getActivity().getString(R.string.ad_interstitial_unit_id_1);
        this.lastShownTimes      = new SparseArray<>();
    }



    // Methods
    // ========

    public void init()
    {
        if (!TextUtils.isEmpty(appId))
        {
            MobileAds.initialize(getActivity(), appId);
        }

        if (!TextUtils.isEmpty(interstitialUnitId))
        {
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(interstitialUnitId);

            // The first ad starts loading at init, so it can be ready by the first showAdIfNeeded
            // call.
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new HomeAdListener(this));
        }
    }

    public void showAdIfNeeded(final int ad)
    {
        boolean canShowAd = false;

        final long installDate    = InstallDayTool.getInstallDate(getActivity());
        final long firstPubliDate = 1483225199000L;

        // Installs dated before this cutoff never get ads, because canShowAd stays false.
        if (installDate >= firstPubliDate)
        {
            final long lastShownTime = lastShownTimes.get(ad, 0L);
            // Example: last shown 200 000 ms ago is more than the 180 000 ms interval, so the ad
            // may show; 100 000 ms ago blocks it.
            canShowAd = (System.currentTimeMillis() - lastShownTime) > AD_INTERVAL_MILLIS;
        }

        if (!canShowAd) return;

        switch(ad)
        {
            case Ad.INTERSTITIAL_1:
                if (interstitialAd != null &&
                    interstitialAd.isLoaded())
                {
                    interstitialAd.show();
                    // The time is recorded only on an actual show, so a pending show does not
                    // start the interval.
                    lastShownTimes.append(ad, System.currentTimeMillis());
                }
                else
                {
                    // Show it as soon as it is loaded
                    pendingShow = true;
                }
                break;
            default: break;
        }
    }

    public void onAdOpened(final int ad)
    {
        // NOP
    }

    public void onAdClicked(final int ad)
    {
        // NOP
    }

    public void onAdClosed(final int ad)
    {
        switch(ad)
        {
            case Ad.INTERSTITIAL_1:
                if (interstitialAd != null)
                {
                    // Requests a fresh ad after the shown one closes, so the next showAdIfNeeded
                    // can find it loaded.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
                break;
            default: break;
        }
    }

    public void onAdLoaded(final int ad)
    {
        if (pendingShow)
        {
            // Reruns the whole check, including install cutoff and interval, for the ad that just
            // loaded.
            showAdIfNeeded(ad);
            pendingShow = false;
        }
    }



    // Static
    // =======

    public static final class Ad
    {
        public static final int INTERSTITIAL_1 = 100;
    }

}

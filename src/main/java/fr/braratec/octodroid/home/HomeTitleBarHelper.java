/*
 * Binds the title bar views once in the constructor, then exposes setters that the home screen
 * calls as printer data arrives. setPrinterState decides what shows: the print block only while
 * printing or paused, with progress and remaining time reset otherwise, and the temperatures
 * cleared on disconnection. Progress values arrive in tenths of a percent and are capped. The
 * temperature line is built from the configured extruder count and the hot bed setting.
 */
package fr.braratec.octodroid.home;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;

/**
 * Title bar of the home screen: the printer's name and state, the progress of a print with its
 * file and remaining time, the current temperatures, and the quick-access icons sized to fit.
 */
public class HomeTitleBarHelper extends AbstractHomeHelper
{
    private final TextView    mTvName;
    private final TextView    mTvState;
    private final View        mPrintInfos;
    private final TextView    mTvFile;
    private final ProgressBar mPbProgress;
    private final TextView    mTvRemainingTime;
    private final TextView    mTvTemperatures;
    private final ViewGroup   mQuickAccess;

    public HomeTitleBarHelper(@NonNull MainActivity activity)
    {
        super(activity);

        mTvName          = (TextView) activity.findViewById(R.id.tv_title_printer_name);
        mTvState         = (TextView) activity.findViewById(R.id.tv_title_printer_state);
        mPrintInfos      = activity.findViewById(R.id.ll_title_print_infos);
        mTvFile          = (TextView) activity.findViewById(R.id.tv_title_print_file);
        mPbProgress      = (ProgressBar) activity.findViewById(R.id.pb_title_print_progress);
        mTvRemainingTime = (TextView) activity.findViewById(R.id.tv_title_remaining_time);
        mTvTemperatures  = (TextView) activity.findViewById(R.id.tv_title_temperatures);
        mQuickAccess     = (ViewGroup) activity.findViewById(R.id.ll_quick_access);

        // Starting as Disconnected hides the print block and empties the temperatures until a real
        // state arrives.
        setPrinterName(PrinterProfile.getPrinterName());
        setPrinterState("Disconnected");
    }

    /**
     * The shown quick-access icons share at most half of the screen width, each no larger than
     * the standard icon size.
     */
    public void adjustSize(int visibleCount)
    {
        int maxSize = getActivity().getResources().getDimensionPixelSize(R.dimen.home_quick_access_icon_size);
        int available = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
        // With a 48 px icon size on a 1080 px wide screen, 540 px are available. Five icons get
        // min(48, 108) = 48, and twenty get 27. Zero visible icons keep the full size and avoid a
        // division by zero.
        int size = visibleCount > 0 ? Math.min(maxSize, available / visibleCount) : maxSize;

        // Every child is resized, visible or not, so a hidden icon already has the right size when
        // it is shown.
        for (int i = 0; i < mQuickAccess.getChildCount(); i++) {
            View icon = mQuickAccess.getChildAt(i);
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            lp.width = size;
            lp.height = size;
            icon.setLayoutParams(lp);
        }
    }

    public void setPrinterName(@Nullable String name)
    {
        // A null or empty name falls back to the app name.
        mTvName.setText(TextUtils.isEmpty(name) ? getActivity().getString(R.string.app_name) : name);
    }

    /**
     * The print details show only while a print runs or is paused.
     */
    public void setPrinterState(@NonNull String state)
    {
        mTvState.setText(state);

        // Only the exact strings Printing and Paused count. Any other state, including an unknown
        // one, hides the print block.
        boolean printing = "Printing".equals(state) || "Paused".equals(state);
        mPrintInfos.setVisibility(printing ? View.VISIBLE : View.GONE);
        if (!printing) {
            mPbProgress.setProgress(0);
            mTvRemainingTime.setText(null);
        }
        if ("Disconnected".equals(state)) {
            // Temperatures stay on screen through other non-printing states and are cleared only
            // on Disconnected.
            mTvTemperatures.setText(null);
        }
    }

    /**
     * @param progress in tenths of a percent (0 to 1000)
     */
    public void setPrintGcodeProgress(double progress)
    {
        // The value is rounded, then capped: 999.6 gives 1000, and 1000.7 gives 1001 and then
        // 1000. The G-code progress goes to the secondary bar, while the time progress below goes
        // to the primary one.
        mPbProgress.setSecondaryProgress((int) Math.min(Math.round(progress), 1000L));
    }

    /**
     * @param progress in tenths of a percent (0 to 1000)
     */
    public void setPrintTimeProgress(double progress)
    {
        mPbProgress.setProgress((int) Math.min(Math.round(progress), 1000L));
    }

    public void setRemainingTime(int seconds)
    {
        mTvRemainingTime.setText(Api.timeToHumanRead(seconds));
    }

    public void setPrintInformationFile(@Nullable String file)
    {
        mTvFile.setText(file);
    }

    /**
     * Current temperatures of the configured extruders, then of the bed when there is one.
     */
    public void setTemperatures(float ext0, float ext1, float ext2, float ext3, float ext4,
                                float ext5, float ext6, float ext7, float ext8, float ext9, float bed)
    {
        float[] extruders = {ext0, ext1, ext2, ext3, ext4, ext5, ext6, ext7, ext8, ext9};
        // At least one and at most ten extruders are shown. A count of 0 still shows E0, and a
        // count of 12 stops at E9.
        int count = Math.max(1, Math.min(AppConfig.getExtrudersCount(), extruders.length));

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (text.length() > 0) {
                text.append("  ");
            }
            // Locale.US keeps the digits plain and %.0f rounds, so 204.6 shows as E0 205°. Entries
            // are separated by two spaces.
            text.append(String.format(Locale.US, "E%d %.0f°", i, extruders[i]));
        }
        if (AppConfig.isEnableHotBed()) {
            text.append(String.format(Locale.US, "  %s %.0f°", getActivity().getString(R.string.home_title_bed), bed));
        }
        mTvTemperatures.setText(text);
    }
}

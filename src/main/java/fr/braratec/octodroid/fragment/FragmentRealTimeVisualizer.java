/*
 * Stores the last position, size and time left given to setPrintInformationPosition and redraws
 * from them in show. show also runs once the view exists, so values set before the view is built
 * are still displayed. Printer state changes are ignored here.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.Locale;

/**
 * Follows the print position in the file: bytes read out of the file size, as a bar and a text,
 * with the print time left.
 */
public class FragmentRealTimeVisualizer extends OctoFragmentImpl
{
    private ProgressBar mPbPosition;
    private TextView mTvPosition;
    private TextView mTvTimeLeft;

    /**
     * These are the last values received, kept so show can redraw when the view appears. mTimeLeft
     * starts at -1, meaning unknown, so the time line stays hidden until a real value arrives.
     */
    private int mPosition;
    private int mSize;
    private int mTimeLeft = -1;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_real_time_visualizer, container, false);

        mPbPosition = (ProgressBar) v.findViewById(R.id.pb_visualizer_position);
        mTvPosition = (TextView) v.findViewById(R.id.tv_visualizer_position);
        mTvTimeLeft = (TextView) v.findViewById(R.id.tv_visualizer_time_left);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.applyTheme(getContext(), view, AppConfig.getThemeIndex());
        show();
    }

    /**
     * @param position bytes of the file already read by the printer
     * @param size size of the file in bytes
     * @param timeLeft print time left in seconds, negative when unknown
     */
    public void setPrintInformationPosition(int position, int size, int timeLeft)
    {
        mPosition = position;
        mSize = size;
        mTimeLeft = timeLeft;
        show();
    }

    private void show()
    {
        // mPbPosition is null until onCreateView; the stored values are shown later from
        // onViewCreated.
        if(mPbPosition == null || !isAvailable())
        {
            return;
        }

        // A zero or negative size would divide by zero below, so the empty text is shown instead.
        if(mSize <= 0)
        {
            mPbPosition.setProgress(0);
            mTvPosition.setText(getString(R.string.printed_empty));
        }
        else
        {
            // Tenths of a percent, as the print bars.
            mPbPosition.setProgress((int) Math.min(1000L, (long) mPosition * 1000L / mSize));
            // For example, 1,500,000 of 6,000,000 bytes gives a bar of 250 and a text of 25.0 %.
            // The bar value uses a long product because position × 1000 leaves the int range past
            // about 2.1 million bytes, and it is capped at 1000 if the position passes the size.
            mTvPosition.setText(String.format(Locale.getDefault(), "%s / %s (%.1f %%)", Api.toMBGB(mPosition), Api.toMBGB(mSize), mPosition * 100.0 / mSize));
        }

        // Only a negative time left hides the line; zero is still shown.
        mTvTimeLeft.setVisibility(mTimeLeft < 0 ? View.GONE : View.VISIBLE);
        mTvTimeLeft.setText(mTimeLeft < 0 ? "" : Api.timeToHumanRead(mTimeLeft));
    }

    @Override
    public void setPrinterState(String state)
    {
        // The position comes with its own call.
    }
}

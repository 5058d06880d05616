/*
 * Keeps a rolling buffer of temperature samples and shows it as two blocks of text. Live samples
 * arrive through addTemperatureSample. setTemperatureHistoric empties the buffer and refills it
 * from arrays. Both append through addSample, which keeps the timestamp and value lists the same
 * length and at most MAX_SAMPLES long. Every change ends in refresh, which draws nothing until the
 * view exists and the fragment is attached, so samples received earlier stay buffered and are
 * drawn from onViewCreated. setToolsEnabled only chooses which series refresh prints; the stored
 * samples are unchanged.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dashboard quarter with the temperatures: the latest sample of each enabled tool and of the bed,
 * and the history (the server's history followed by the samples received since), as the lowest
 * and highest actual value of each series over the kept samples.
 */
public class FragmentTemperature extends OctoFragmentImpl
{
    /**
     * Number of tool slots in a sample; in refresh the index TOOLS stands for the bed, whose pair
     * follows the ten tool pairs.
     */
    public static final int TOOLS = 10;
    /** Samples kept; older ones are dropped. */
    public static final int MAX_SAMPLES = 600;

    private View mViewGroupRoot;
    private TextView mTvCurrent;
    private TextView mTvHistory;

    /** Sample times, and per sample the 22 values (actual and target of tools 0 to 9, then bed). */
    private final List<Long> mTimestamps = new ArrayList<>();
    /**
     * Parallel to mTimestamps: entry i of each list belongs to the same sample. Within this class
     * they are only filled by addSample and only emptied together.
     */
    private final List<float[]> mSamples = new ArrayList<>();

    /**
     * Tools 0 to mToolsCount - 1 are printed. With 0 tools and the bed off, both texts stay empty
     * apart from the history heading.
     */
    private int mToolsCount = 1;
    private boolean mBedEnabled = true;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_temperature, container, false);

        mViewGroupRoot = v.findViewById(R.id.viewGroup_root_temperature);
        mTvCurrent = (TextView) v.findViewById(R.id.tv_temperature_current);
        mTvHistory = (TextView) v.findViewById(R.id.tv_temperature_history);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initViewColors();
        refresh();
    }

    // ----------------------------------------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------------------------------------

    public void clearInformations()
    {
        // Both lists are emptied together so they keep the same length; the redraw then shows no
        // rows and a history count of 0.
        mTimestamps.clear();
        mSamples.clear();
        refresh();
    }

    public void initViewColors()
    {
        if(isAvailable() && mViewGroupRoot != null)
        {
            ThemeManager.applyTheme(getContext(), mViewGroupRoot, AppConfig.getThemeIndex());
        }
    }

    /**
     * @param count number of tools shown (0 to 10)
     * @param bed whether the bed is shown
     * @param refresh whether the display is redrawn at once
     */
    public void setToolsEnabled(int count, boolean bed, boolean refresh)
    {
        // Stored even when refresh is false, so several settings can be changed and drawn by one
        // later refresh.
        mToolsCount = count;
        mBedEnabled = bed;
        if(refresh)
        {
            refresh();
        }
    }

    /**
     * Redraws with the current limits and tool count.
     */
    public void setMaxTemperatures()
    {
        refresh();
    }

    public void addTemperatureSample(long timestamp,
                                     float ext0Current, float ext0Target, float ext1Current, float ext1Target,
                                     float ext2Current, float ext2Target, float ext3Current, float ext3Target,
                                     float ext4Current, float ext4Target, float ext5Current, float ext5Target,
                                     float ext6Current, float ext6Target, float ext7Current, float ext7Target,
                                     float ext8Current, float ext8Target, float ext9Current, float ext9Target,
                                     float bedCurrent, float bedTarget)
    {
        // Values go in actual, target order, so tool n lands at 2n and 2n + 1 and the bed at 20
        // and 21, the layout refresh reads.
        addSample(timestamp, new float[] {ext0Current, ext0Target, ext1Current, ext1Target, ext2Current, ext2Target,
                                          ext3Current, ext3Target, ext4Current, ext4Target, ext5Current, ext5Target,
                                          ext6Current, ext6Target, ext7Current, ext7Target, ext8Current, ext8Target,
                                          ext9Current, ext9Target, bedCurrent, bedTarget});
        refresh();
    }

    /**
     * Replaces the kept samples by the server's history. Tool series follow toolsTimestamp; the bed
     * series follows bedTimestamp and is matched to the tool samples by index.
     */
    public void setTemperatureHistoric(long[] toolsTimestamp, long[] bedTimestamp,
                                       float[] ext0Actual, float[] ext0Target, float[] ext1Actual, float[] ext1Target,
                                       float[] ext2Actual, float[] ext2Target, float[] ext3Actual, float[] ext3Target,
                                       float[] ext4Actual, float[] ext4Target, float[] ext5Actual, float[] ext5Target,
                                       float[] ext6Actual, float[] ext6Target, float[] ext7Actual, float[] ext7Target,
                                       float[] ext8Actual, float[] ext8Target, float[] ext9Actual, float[] ext9Target,
                                       float[] bedActual, float[] bedTarget)
    {
        final float[][] series = {ext0Actual, ext0Target, ext1Actual, ext1Target, ext2Actual, ext2Target,
                                  ext3Actual, ext3Target, ext4Actual, ext4Target, ext5Actual, ext5Target,
                                  ext6Actual, ext6Target, ext7Actual, ext7Target, ext8Actual, ext8Target,
                                  ext9Actual, ext9Target, bedActual, bedTarget};

        mTimestamps.clear();
        mSamples.clear();

        // The tool times set the number of samples. The bed times are used only when the tool
        // times are null, and with both null the buffer stays empty.
        final long[] timestamps = toolsTimestamp != null ? toolsTimestamp : bedTimestamp;
        if(timestamps != null)
        {
            for(int i = 0; i < timestamps.length; i++)
            {
                final float[] sample = new float[series.length];
                for(int s = 0; s < series.length; s++)
                {
                    // A null series, or one shorter than the timestamps, gives 0 at the missing
                    // index: with 5 timestamps and a bed series of 3 values, samples 3 and 4 get
                    // bed values of 0.
                    sample[s] = series[s] != null && i < series[s].length ? series[s][i] : 0f;
                }
                // Going through addSample keeps only the last MAX_SAMPLES: a history of 900 points
                // leaves points 300 to 899.
                addSample(timestamps[i], sample);
            }
        }
        refresh();
    }

    // ----------------------------------------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------------------------------------

    private void addSample(long timestamp, float[] sample)
    {
        mTimestamps.add(timestamp);
        mSamples.add(sample);
        while(mSamples.size() > MAX_SAMPLES)
        {
            mTimestamps.remove(0);
            mSamples.remove(0);
        }
    }

    private void refresh()
    {
        // mTvCurrent is null until onCreateView, and getString needs an attached fragment. An
        // early call therefore skips drawing only; the data is kept.
        if(mTvCurrent == null || !isAvailable())
        {
            return;
        }

        final StringBuilder current = new StringBuilder();
        final StringBuilder history = new StringBuilder();

        if(!mSamples.isEmpty())
        {
            final float[] last = mSamples.get(mSamples.size() - 1);
            // s runs to TOOLS inclusive: s < TOOLS is a tool and s == TOOLS is the bed, read at 2
            // * s and 2 * s + 1. For s = 3 that is indexes 6 and 7.
            for(int s = 0; s <= TOOLS; s++)
            {
                if((s < mToolsCount) || (s == TOOLS && mBedEnabled))
                {
                    final String label = s < TOOLS ? "T" + s : getString(R.string.screens_temperature_bed);
                    current.append(String.format(Locale.getDefault(), "%s  %.1f / %.1f °C\n", label, last[2 * s], last[2 * s + 1]));

                    // Starting from the two extremes, the first sample replaces both bounds, so a
                    // single sample gives a minimum equal to its maximum.
                    float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
                    for(float[] sample : mSamples)
                    {
                        min = Math.min(min, sample[2 * s]);
                        max = Math.max(max, sample[2 * s]);
                    }
                    history.append(String.format(Locale.getDefault(), "%s  %.1f - %.1f °C\n", label, min, max));
                }
            }
        }

        // trim drops the trailing line break of the last row; with no samples both texts are empty
        // except the heading built from the count.
        mTvCurrent.setText(current.toString().trim());
        mTvHistory.setText(getString(R.string.screens_temperature_history, mSamples.size()) + "\n" + history.toString().trim());
    }

    // ----------------------------------------------------------------------------------------------------
    // INTERFACE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setPrinterState(String state)
    {
        // The display follows the samples only.
    }
}

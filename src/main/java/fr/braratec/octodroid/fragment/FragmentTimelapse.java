package fr.braratec.octodroid.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;
import fr.braratec.octodroid.api.timelapse.TimelapseRendered;
import fr.braratec.octodroid.config.PrinterProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the server's timelapses and shows its timelapse configuration. Tapping a rendered
 * timelapse plays its video; stopVideoInner stops it.
 */
public class FragmentTimelapse extends OctoFragmentImpl implements AdapterView.OnItemClickListener
{
    private ListView mLvTimelapses;
    private TextView mTvEmpty;
    private TextView mTvConfiguration;
    private VideoView mVideoView;

    private final List<TimelapseObject> mTimelapses = new ArrayList<>();

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_timelapse, container, false);

        mLvTimelapses = (ListView) v.findViewById(R.id.lv_timelapses);
        mTvEmpty = (TextView) v.findViewById(R.id.tv_timelapses_empty);
        mTvConfiguration = (TextView) v.findViewById(R.id.tv_timelapse_configuration);
        mVideoView = (VideoView) v.findViewById(R.id.vv_timelapse);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mLvTimelapses.setEmptyView(mTvEmpty);
        mLvTimelapses.setOnItemClickListener(this);
        showTimelapses();
        fillConfiguration();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopVideoInner();
    }

    // ----------------------------------------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------------------------------------

    public void setTimelapses(@NonNull List<TimelapseObject> timelapses)
    {
        mTimelapses.clear();
        mTimelapses.addAll(timelapses);
        showTimelapses();
    }

    public void clearInformations()
    {
        stopVideoInner();
        mTimelapses.clear();
        showTimelapses();
    }

    /**
     * Shows the server's timelapse configuration as last read (Memory.Timelapse).
     */
    public void fillConfiguration()
    {
        if(mTvConfiguration == null || !isAvailable())
        {
            return;
        }

        final String type = Memory.Timelapse.getType() == null ? "off" : Memory.Timelapse.getType().type;
        mTvConfiguration.setText(getString(R.string.screens_timelapse_configuration, type,
                                           Memory.Timelapse.getFps(), Memory.Timelapse.getPostRoll(),
                                           Memory.Timelapse.getInterval(), String.valueOf(Memory.Timelapse.isCapturePostRoll()),
                                           Memory.Timelapse.getRetractionZHop()));
    }

    /**
     * Stops the video being played, if any, and hides the player.
     */
    public void stopVideoInner()
    {
        if(mVideoView != null)
        {
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final TimelapseObject timelapse = mTimelapses.get(position);

        // Only rendered timelapses have a video.
        if(timelapse instanceof TimelapseRendered)
        {
            final String url = ((TimelapseRendered) timelapse).getUrl();
            final String address = url.startsWith("http") ? url : Api.formatPathIp(Memory$User.getIp(), url, PrinterProfile.isEnableSSL());

            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(Uri.parse(address));
            mVideoView.start();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------------------------------------

    private void showTimelapses()
    {
        if(mLvTimelapses == null || !isAvailable())
        {
            return;
        }

        final List<String> rows = new ArrayList<>();
        for(TimelapseObject t : mTimelapses)
        {
            rows.add(t.getFileName() + "  " + t.getSize() + (t instanceof TimelapseRendered ? "" : "  " + getString(R.string.screens_timelapse_unrendered)));
        }
        mLvTimelapses.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }

    // ----------------------------------------------------------------------------------------------------
    // INTERFACE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setPrinterState(String state)
    {
        // The list and configuration come with their own calls.
    }
}

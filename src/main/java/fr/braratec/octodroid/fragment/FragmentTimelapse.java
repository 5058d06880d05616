/*
 * Keeps the timelapse list in mTimelapses and rebuilds the list rows from it in the same order, so
 * a tapped position indexes straight into it. fillConfiguration reads the configuration from
 * Memory.Timelapse into both the summary text and the editor fields. The save button reads the
 * editor and sends it through FragmentFiles.send. On success it writes the new values into
 * Memory.Timelapse and refills the views. Playback uses the layout's VideoView, which onPause,
 * clearInformations and stopVideoInner stop and hide.
 */
package fr.braratec.octodroid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.Memory$TimelapseConfig$Type;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;
import fr.braratec.octodroid.api.timelapse.TimelapseRendered;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the server's timelapses and shows its timelapse configuration, which can be edited and
 * saved. Tapping a rendered timelapse offers to play its video (stopVideoInner stops it) or to
 * delete it; tapping an unrendered one offers to render it.
 */
public class FragmentTimelapse extends OctoFragmentImpl implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /** The type buttons, in the order of Memory$TimelapseConfig$Type. */
    private static final int[] TYPE_BUTTONS = {R.id.rb_timelapse_off, R.id.rb_timelapse_timed, R.id.rb_timelapse_zchange};

    private ListView mLvTimelapses;
    private TextView mTvEmpty;
    private TextView mTvConfiguration;
    private VideoView mVideoView;
    private RadioGroup mRgType;
    private EditText mEtFps, mEtPostRoll, mEtInterval, mEtZHop;
    private CheckBox mCbCapturePostRoll;

    /**
     * Row i of the list shows entry i; setTimelapses and clearInformations replace the contents
     * and redraw.
     */
    private final List<TimelapseObject> mTimelapses = new ArrayList<>();

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_timelapse, container, false);

        mLvTimelapses = (ListView) v.findViewById(R.id.lv_timelapses);
        mTvEmpty = (TextView) v.findViewById(R.id.tv_timelapses_empty);
        mTvConfiguration = (TextView) v.findViewById(R.id.tv_timelapse_configuration);
        mVideoView = (VideoView) v.findViewById(R.id.vv_timelapse);
        mRgType = (RadioGroup) v.findViewById(R.id.rg_timelapse_type);
        mEtFps = (EditText) v.findViewById(R.id.et_timelapse_fps);
        mEtPostRoll = (EditText) v.findViewById(R.id.et_timelapse_post_roll);
        mEtInterval = (EditText) v.findViewById(R.id.et_timelapse_interval);
        mEtZHop = (EditText) v.findViewById(R.id.et_timelapse_zhop);
        mCbCapturePostRoll = (CheckBox) v.findViewById(R.id.cb_timelapse_capture_post_roll);
        // The fragment listens to the save button only, so onClick treats every click it gets as a
        // save.
        v.findViewById(R.id.btn_timelapse_save).setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.applyTheme(getContext(), view, AppConfig.getThemeIndex());
        // With an empty adapter the list hides and mTvEmpty shows in its place.
        mLvTimelapses.setEmptyView(mTvEmpty);
        mLvTimelapses.setOnItemClickListener(this);
        // Both fill from data that may have arrived before the view existed: the list from
        // mTimelapses, the editor from Memory.Timelapse.
        showTimelapses();
        fillConfiguration();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Playback stops when the fragment pauses, so the video does not keep running behind
        // another screen.
        stopVideoInner();
    }

    // ----------------------------------------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------------------------------------

    public void setTimelapses(@NonNull List<TimelapseObject> timelapses)
    {
        mTimelapses.clear();
        // The entries are added to the fragment's own list, so the caller may clear or reuse its
        // list afterwards.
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
     * Shows the server's timelapse configuration as last read (Memory.Timelapse), in the text and
     * in the editor.
     */
    public void fillConfiguration()
    {
        // Before onCreateView the views are null, and getString needs an attached fragment;
        // onViewCreated calls this again once the view is there.
        if(mTvConfiguration == null || !isAvailable())
        {
            return;
        }

        // A null type is shown as "off" in the summary text.
        final String type = Memory.Timelapse.getType() == null ? "off" : Memory.Timelapse.getType().type;
        mTvConfiguration.setText(getString(R.string.screens_timelapse_configuration, type,
                                           Memory.Timelapse.getFps(), Memory.Timelapse.getPostRoll(),
                                           Memory.Timelapse.getInterval(), String.valueOf(Memory.Timelapse.isCapturePostRoll()),
                                           Memory.Timelapse.getRetractionZHop()));
        // Checks the button whose position in TYPE_BUTTONS equals the type's ordinal; the constant
        // of ordinal 1 checks rb_timelapse_timed.
        mRgType.check(TYPE_BUTTONS[Memory.Timelapse.getType().ordinal()]);
        mEtFps.setText(String.valueOf(Memory.Timelapse.getFps()));
        mEtPostRoll.setText(String.valueOf(Memory.Timelapse.getPostRoll()));
        mEtInterval.setText(String.valueOf(Memory.Timelapse.getInterval()));
        mEtZHop.setText(String.valueOf(Memory.Timelapse.getRetractionZHop()));
        mCbCapturePostRoll.setChecked(Memory.Timelapse.isCapturePostRoll());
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
        // position indexes mTimelapses directly because showTimelapses adds one row per entry in
        // list order.
        final TimelapseObject timelapse = mTimelapses.get(position);

        // Only rendered timelapses have a video, and only they can be deleted here.
        final boolean rendered = timelapse instanceof TimelapseRendered;
        // The dialog's index: for a rendered timelapse 0 plays and 1 deletes; for an unrendered
        // one 0 renders.
        final String[] actions = rendered ? new String[] {getString(R.string.tools_timelapse_play), getString(R.string.tools_timelapse_delete)}
                                          : new String[] {getString(R.string.tools_timelapse_render)};
        // Taken at tap time so the request sent from the dialog uses this activity.
        final Activity activity = getActivity();

        new AlertDialog.Builder(getContext(), ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()))
                .setTitle(timelapse.getFileName())
                .setItems(actions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Playing is local and sends nothing. Every other choice becomes a server
                        // request: index 1 of a rendered timelapse deletes it, and index 0 of an
                        // unrendered one renders it.
                        if(rendered && which == 0)
                        {
                            play((TimelapseRendered) timelapse);
                            return;
                        }
                        FragmentFiles.send(activity, new FragmentFiles.Request()
                        {
                            @Override
                            public boolean send()
                            {
                                // Both requests name the timelapse by getOctoPrintName, not by the
                                // file name shown as the dialog title.
                                return rendered ? ApiSend.deleteTimelapse(activity, timelapse.getOctoPrintName())
                                                : ApiSend.renderTimelapse(activity, timelapse.getOctoPrintName());
                            }
                        }, null);
                    }
                })
                .show();
    }

    /**
     * Save: sends the configuration as edited, as the files screen sends its requests. A field
     * without a number shows why and nothing is sent.
     */
    @Override
    public void onClick(View v)
    {
        final Double fps = FragmentControl.readNumber(mEtFps);
        final Double postRoll = FragmentControl.readNumber(mEtPostRoll);
        final Double interval = FragmentControl.readNumber(mEtInterval);
        final Double zHop = FragmentControl.readNumber(mEtZHop);
        if(fps == null || postRoll == null || interval == null || zHop == null)
        {
            return;
        }

        // OFF is kept when no button's id matches the checked id, for instance -1 when nothing is
        // checked.
        Memory$TimelapseConfig$Type checked = Memory$TimelapseConfig$Type.OFF;
        for(Memory$TimelapseConfig$Type t : Memory$TimelapseConfig$Type.values())
        {
            // Maps back through TYPE_BUTTONS: the type whose ordinal indexes the checked button's
            // id wins.
            if(TYPE_BUTTONS[t.ordinal()] == mRgType.getCheckedRadioButtonId()) checked = t;
        }
        final Memory$TimelapseConfig$Type type = checked;
        // Math.round then int: 29.6 fps gives 30 and 2.5 gives 3; zHop is sent as the Double read.
        final int fpsValue = (int) Math.round(fps);
        final int postRollValue = (int) Math.round(postRoll);
        final int intervalValue = (int) Math.round(interval);
        final boolean capturePostRoll = mCbCapturePostRoll.isChecked();
        // Taken here so the request uses the activity of this click.
        final Activity activity = getActivity();

        FragmentFiles.send(activity, new FragmentFiles.Request()
        {
            @Override
            public boolean send()
            {
                // On failure Memory.Timelapse and the text are left as they were.
                if(!ApiSend.sendTimelapseConfig(activity, type, fpsValue, postRollValue, capturePostRoll, intervalValue, zHop))
                {
                    return false;
                }
                // The text shows the saved configuration at once: the fields the type does not
                // send keep the values the server keeps.
                final boolean on = type != Memory$TimelapseConfig$Type.OFF;
                final boolean timed = type == Memory$TimelapseConfig$Type.TIMED;
                // Saving TIMED stores fps, post roll, interval and the capture flag and keeps the
                // stored z-hop. ZHOP stores fps, post roll and z-hop. OFF changes only the type.
                Memory.Timelapse.setConfig(type, on ? fpsValue : Memory.Timelapse.getFps(), on ? postRollValue : Memory.Timelapse.getPostRoll(),
                                           timed ? intervalValue : Memory.Timelapse.getInterval(), timed ? capturePostRoll : Memory.Timelapse.isCapturePostRoll(),
                                           type == Memory$TimelapseConfig$Type.ZHOP ? zHop : Memory.Timelapse.getRetractionZHop());
                // View.post runs fillConfiguration on the UI thread, whichever thread send() is
                // called on.
                mTvConfiguration.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fillConfiguration();
                    }
                });
                return true;
            }
        }, null);
    }

    // ----------------------------------------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------------------------------------

    private void play(TimelapseRendered timelapse)
    {
        final String url = timelapse.getUrl();
        // An address starting with "http", "https" included, is used as given. Otherwise the
        // server path is joined to the profile's IP, with the SSL flag, by Api.formatPathIp.
        final String address = url.startsWith("http") ? url : Api.formatPathIp(Memory$User.getIp(), url, PrinterProfile.isEnableSSL());

        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(Uri.parse(address));
        mVideoView.start();
    }

    private void showTimelapses()
    {
        // Same guard as fillConfiguration; onViewCreated later draws the list kept meanwhile.
        if(mLvTimelapses == null || !isAvailable())
        {
            return;
        }

        final List<String> rows = new ArrayList<>();
        for(TimelapseObject t : mTimelapses)
        {
            // Row text: file name, size, and for anything that is not a TimelapseRendered the
            // unrendered marker.
            rows.add(t.getFileName() + "  " + t.getSize() + (t instanceof TimelapseRendered ? "" : "  " + getString(R.string.screens_timelapse_unrendered)));
        }
        // A new adapter on every call replaces the old rows entirely.
        mLvTimelapses.setAdapter(new TextSpinnerAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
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

/*
 * Print screen that shows progress, timing and file details of the current job and offers play,
 * pause/resume, stop and real-time-visualizer buttons. onCreateView binds the views, and
 * onViewCreated sizes the text for the mode set earlier through setFullScreen, then enables
 * buttons from the stored connection state. After that, outside code calls the public setters to
 * push live values. Each setter does nothing unless the fragment is attached, so updates that
 * arrive after detachment are dropped. Button taps hand printer commands to CommandExecutor, and
 * stop asks for confirmation first.
 */
package fr.braratec.octodroid.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.ApiGet;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.file.FileDetails;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.Locale;

public class FragmentPrint extends Fragment implements OctoFragment, OnClickListener
{
    // ----------------------------------------------------------------------------------------------------
    // MEMBERS
    // ----------------------------------------------------------------------------------------------------

    // INFO MINI SCREEN.
    private View mViewGroupRoot;
    /**
     * The progress bars and their labels are fed values in the 0 to 1000 range by the setters
     * below; a label shows the value divided by 10 as a percent.
     */
    private TextView mTvRemainingTime;
    private TextView mTvProgressTimeLabel;
    private TextView mTvProgressGcodeLabel;
    private ProgressBar mPbTimeProgress;
    private ProgressBar mPbGcodeProgress;
    private TextView mTvInfoFile;
    private TextView mTvInfoTime;
    private TextView mTvInfoPosition;
    private TextView mTvInfoEndTime;

    // BUTTONS
    private ImageView mIvPlayPrint;
    private ImageView mIvPausePrint;
    private ImageView mIvStopPrint;
    private ImageView mIvRealTimeVisualizer;

    /**
     * Read only in onViewCreated to pick dimensions, so setFullScreen must be called before the
     * view is created for the mode to take effect.
     */
    private boolean mFullScreen;

    private Vibration mVibration;

    // ----------------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.octo_print_layout, container, false);

        mViewGroupRoot = v.findViewById(R.id.viewGroup_root_print);
        mTvRemainingTime = (TextView) v.findViewById(R.id.textView_remaining_time);
        mTvProgressTimeLabel = (TextView) v.findViewById(R.id.tv_print_progress_label_time);
        mTvProgressGcodeLabel = (TextView) v.findViewById(R.id.tv_print_progress_label_gcode);
        mPbTimeProgress = (ProgressBar) v.findViewById(R.id.pb_print_progress_time);
        mPbGcodeProgress = (ProgressBar) v.findViewById(R.id.pb_print_progress_gcode);
        mTvInfoFile = (TextView) v.findViewById(R.id.tv_information_file);
        mTvInfoTime = (TextView) v.findViewById(R.id.tv_information_time);
        mTvInfoPosition = (TextView) v.findViewById(R.id.tv_information_position);
        mTvInfoEndTime = (TextView) v.findViewById(R.id.tv_information_end_time);
        mIvPlayPrint = (ImageView) v.findViewById(R.id.iv_play_print);
        mIvPausePrint = (ImageView) v.findViewById(R.id.iv_pause_print);
        mIvStopPrint = (ImageView) v.findViewById(R.id.iv_stop_print);
        mIvRealTimeVisualizer = (ImageView) v.findViewById(R.id.iv_real_time_visualizer);

        // Created with the view, so it is ready before onViewCreated attaches the click handler
        // that uses it.
        mVibration = new Vibration(getContext());

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // BUTTONS.
        mIvPlayPrint.setOnClickListener(this);
        mIvPausePrint.setOnClickListener(this);
        mIvStopPrint.setOnClickListener(this);
        mIvRealTimeVisualizer.setOnClickListener(this);

        // TEXT SIZE & PADDING ..
        final Resources res = getResources();

        int padding;

        int remainTimeSize;
        int printInformationSize;
        int progressLabelSize;

        // Full-screen and normal modes read separate dimension resources; besides text sizes, only
        // the horizontal padding of the remaining-time text differs.
        if(mFullScreen)
        {
            // getDimensionPixelSize rounds to whole pixels, while the text sizes below come from
            // getDimension and are truncated by the int cast.
            padding = res.getDimensionPixelSize(R.dimen.remaining_time_horizontal_padding_full_screen);

            remainTimeSize = (int) res.getDimension(R.dimen.remaining_time_size_full_screen);
            printInformationSize = (int) res.getDimension(R.dimen.print_information_size_full_screen);
            progressLabelSize = (int) res.getDimension(R.dimen.progress_label_text_size_full_screen);
        }
        else
        {
            padding = res.getDimensionPixelSize(R.dimen.remaining_time_horizontal_padding);

            remainTimeSize = (int) res.getDimension(R.dimen.remaining_time_size);
            printInformationSize = (int) res.getDimension(R.dimen.print_information_size);
            progressLabelSize = (int) res.getDimension(R.dimen.progress_label_text_size);
        }

        mTvRemainingTime.setPadding(padding, 0, padding, 0);

        // The sizes are already in pixels, so COMPLEX_UNIT_PX keeps them from being scaled again
        // as sp.
        mTvRemainingTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainTimeSize);
        mTvInfoFile.setTextSize(TypedValue.COMPLEX_UNIT_PX, printInformationSize);
        mTvInfoTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, printInformationSize);
        mTvInfoPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, printInformationSize);
        mTvInfoEndTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, printInformationSize);
        mTvProgressTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, progressLabelSize);
        mTvProgressGcodeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, progressLabelSize);

        // ENABLE/DISABLE BUTTONS ..
        setPrinterState(Memory.Connection.Current.getState());

        ThemeManager.applyTheme(getContext(), mViewGroupRoot, AppConfig.getThemeIndex());
    }

    // ----------------------------------------------------------------------------------------------------
    // BUTTONS
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        // Runs for every tap, whichever of the four buttons was hit.
        mVibration.normal();

        if(v.equals(mIvPlayPrint))
        {
            // Commands are queued through CommandExecutor rather than sent from the click handler
            // itself.
            CommandExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiSend.startPrint(getContext());
                }
            });
        }

        else if(v.equals(mIvPausePrint))
        {
            // The state is read when the runnable runs, not at tap time, so the choice between
            // resume and pause follows the state at execution.
            CommandExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // While paused, the same button resumes the print.
                    if("Paused".equals(Memory.Connection.Current.getState()))
                    {
                        ApiSend.resumePrint(getContext());
                    }
                    else
                    {
                        ApiSend.pausePrint(getContext());
                    }
                }
            });
        }

        else if(v.equals(mIvStopPrint))
        {
            // The dialog uses the alert theme that matches the saved theme index; only the
            // positive button sends the stop.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ThemeManager.getAlertDialogTheme(getContext(), AppConfig.getThemeIndex()));

            builder.setTitle(getString(R.string.alert_cancel_print_title));
            builder.setMessage(R.string.alert_cancel_print_msg);
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Answering no only closes the dialog; no command is sent.
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Once confirmed, stop goes through CommandExecutor like play and pause.
                    CommandExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ApiSend.stopPrint(getContext());
                        }
                    });
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        else if(v.equals(mIvRealTimeVisualizer))
        {
            // Both the read and the write permission checks must return true; otherwise the tap
            // has no further effect here. The host must be MainActivity for the casts to work.
            if(((MainActivity) getActivity()).getPermissions().checkReadPermission() && ((MainActivity) getActivity()).getPermissions().checkWritePermission())
            {
                ((MainActivity) getActivity()).getActions().onSwitchRealTimeVisualizerClicked();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------------------------------------

    public void setPrintGcodeProgress(double progress)
    {
        // Skipped when detached, because the views and getString can't be used then.
        if(getContext() != null && isAdded())
        {
            // The value is rounded and capped at 1000 for the bar, while the label gets the
            // unrounded value; e.g. 734.6 sets the bar to 735 and hands 73.46 to the percent
            // label.
            final int p = (int) Math.min(Math.round(progress), 1000L);

            mPbGcodeProgress.setProgress(p);

            placeProgressGcodeLabel(progress);
        }
    }

    /**
     * Same guard, rounding and cap as the G-code bar, but it feeds the time bar and its label.
     */
    public void setPrintTimeProgress(double progress)
    {
        if(getContext() != null && isAdded())
        {
            final int p = (int) Math.min(Math.round(progress), 1000L);

            mPbTimeProgress.setProgress(p);

            placeProgressTimeLabel(progress);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void placeProgressTimeLabel(double progress)
    {
        // Zero shows the plain time label without a percent, right-aligned in the level-4 text
        // color; this is what clearInformations produces.
        if(getContext() != null)
        {
            if(progress == 0)
            {
                mTvProgressTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_level_4));
                mTvProgressTimeLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                mTvProgressTimeLabel.setText(getString(R.string.progress_label_time));
            }
            else
            {
                // Above 500, half of the 1000 cap, the label moves left and takes the theme's
                // equivalent of the background color; at 500 or below it stays right-aligned in
                // the level-4 color. E.g. 500 stays right and 501 moves left.
                if(progress > 500)
                {
                    mTvProgressTimeLabel.setTextColor(ThemeManager.getColorEquivalence(getContext(), R.color.background_color, AppConfig.getThemeIndex()));
                    mTvProgressTimeLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                else
                {
                    mTvProgressTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_level_4));
                    mTvProgressTimeLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }

                // The percent is the value over 10, so 1000 shows 100 and 250 shows 25.
                mTvProgressTimeLabel.setText(getString(R.string.progress_label_time_percent, progress / 10));
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private void placeProgressGcodeLabel(double progress)
    {
        if(getContext() != null)
        {
            // Same rules as the time label: zero shows the plain G-code label, and above 500 it
            // flips left in the background-color equivalent.
            if(progress == 0)
            {
                mTvProgressGcodeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_level_4));
                mTvProgressGcodeLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                mTvProgressGcodeLabel.setText(getString(R.string.progress_label_gcode));
            }
            else
            {
                if(progress > 500)
                {
                    mTvProgressGcodeLabel.setTextColor(ThemeManager.getColorEquivalence(getContext(), R.color.background_color, AppConfig.getThemeIndex()));
                    mTvProgressGcodeLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                else
                {
                    mTvProgressGcodeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_level_4));
                    mTvProgressGcodeLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }

                // Same divide-by-10 conversion to a percent as the time label.
                mTvProgressGcodeLabel.setText(getString(R.string.progress_label_gcode_percent, progress / 10));
            }
        }
    }

    public void setRemainingTime(int remainingTime)
    {
        // remainingTime is in seconds: it becomes a readable duration and, when positive, the
        // clock time at which it runs out.
        if(getContext() != null && isAdded())
        {
            mTvRemainingTime.setText(Api.timeToHumanRead(remainingTime));

            // ... END.
            if(remainingTime > 0)
            {
                // Seconds are turned into milliseconds and added to now; e.g. 90 gives now plus
                // 90000 ms, shown as a time of day.
                final long endDisplay = System.currentTimeMillis() + remainingTime * 1000;

                mTvInfoEndTime.setText(Api.toTimeOfDay(getContext(), endDisplay));
            }
            else
            {
                // Zero or negative, such as the -1 sent by clearInformations, shows the empty
                // end-time text.
                mTvInfoEndTime.setText(getString(R.string.end_time_empty));
            }
        }
    }

    public void setPrintInformationFile(@Nullable String file)
    {
        if(getContext() != null && isAdded())
        {
            // A null or empty name and the literal string "null" are both treated as no file.
            if(TextUtils.isEmpty(file))
            {
                mTvInfoFile.setText(getString(R.string.file_empty));

                // Play is changed here only while the state is Operational; in other states
                // setPrinterState keeps control of it.
                if(Memory.Connection.Current.getState().equals("Operational"))
                {
                    mIvPlayPrint.setEnabled(false);
                }
            }
            else if("null".equals(file))
            {
                mTvInfoFile.setText(getString(R.string.file_empty));

                if(Memory.Connection.Current.getState().equals("Operational"))
                {
                    mIvPlayPrint.setEnabled(false);
                }
            }
            else
            {
                mTvInfoFile.setText(file);

                if(Memory.Connection.Current.getState().equals("Operational"))
                {
                    // Looks the name up in the detailed file list; when found, its estimated print
                    // time fills the remaining time and end time before the job starts.
                    final FileDetails file_details = ApiGet.retrieveFile(file, ApiGet.getDetailedFiles());

                    if(file_details != null)
                    {
                        // ... REMAINING TIME.
                        setRemainingTime(file_details.getEstimatedPrintTime());
                    }

                    // Play is enabled even when no details were found, as long as a name is
                    // present.
                    mIvPlayPrint.setEnabled(true);
                }
            }
        }
    }

    public void setPrintInformationPosition(int position, int size)
    {
        if(getContext() != null && isAdded())
        {
            // A size of zero or less, such as from clearInformations, shows the empty text instead
            // of position over size.
            if(size <= 0)
            {
                mTvInfoPosition.setText(getString(R.string.printed_empty));
            }
            else
            {
                // Both byte counts go through Api.toMBGB and into the printed format string with
                // the device's default locale.
                mTvInfoPosition.setText(String.format(Locale.getDefault(), getString(R.string.printed), Api.toMBGB(position), Api.toMBGB(size)));
            }
        }
    }

    public void setPrintInformationPrintTime(int printTime)
    {
        if(getContext() != null && isAdded())
        {
            // The value goes straight to Api.timeToHumanRead; clearInformations sends -1.
            mTvInfoTime.setText(Api.timeToHumanRead(printTime));
        }
    }

    public void clearInformations()
    {
        // Resets every field to its empty state; through setPrintInformationFile(null) it also
        // disables play when the state is Operational.
        setRemainingTime(-1);
        setPrintTimeProgress(0);
        setPrintGcodeProgress(0);
        setPrintInformationFile(null);
        setPrintInformationPrintTime(-1);
        setPrintInformationPosition(0, 0);
    }

    // ----------------------------------------------------------------------------------------------------
    // PRINTER
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setPrinterState (String state)
    {
        // Null until onCreateView has run, so calls that come before the view exists are ignored;
        // all buttons are bound together, so checking one covers them all.
        if(mIvRealTimeVisualizer != null)
        {
            if(getContext() != null && isAdded())
            {
                // Pause, stop and the visualizer are enabled only in Printing and Paused, where
                // the visualizer takes play's place on screen; in every other state play is
                // visible and the visualizer is gone.
                switch(state)
                {
                    case "Disconnected":
                    {
                        mIvRealTimeVisualizer.setEnabled(false);
                        mIvPlayPrint.setEnabled(false);
                        mIvPausePrint.setEnabled(false);
                        mIvStopPrint.setEnabled(false);

                        mIvRealTimeVisualizer.setVisibility(View.GONE);
                        mIvPlayPrint.setVisibility(View.VISIBLE);

                        break;
                    }

                    case "Closed":
                    {
                        mIvRealTimeVisualizer.setEnabled(false);
                        mIvPlayPrint.setEnabled(false);
                        mIvPausePrint.setEnabled(false);
                        mIvStopPrint.setEnabled(false);

                        mIvRealTimeVisualizer.setVisibility(View.GONE);
                        mIvPlayPrint.setVisibility(View.VISIBLE);

                        break;
                    }

                    case "Sending file to SD":
                    {
                        mIvRealTimeVisualizer.setEnabled(false);
                        mIvPlayPrint.setEnabled(false);
                        mIvPausePrint.setEnabled(false);
                        mIvStopPrint.setEnabled(false);

                        mIvRealTimeVisualizer.setVisibility(View.GONE);
                        mIvPlayPrint.setVisibility(View.VISIBLE);

                        break;
                    }

                    case "Operational":
                    {
                        mIvRealTimeVisualizer.setEnabled(false);
                        // Play needs a job file whose name is neither empty nor the string "null",
                        // the same test setPrintInformationFile uses.
                        mIvPlayPrint.setEnabled(!(TextUtils.isEmpty(Memory.Job.File.getName()) || "null".equals(Memory.Job.File.getName())));
                        mIvPausePrint.setEnabled(false);
                        mIvStopPrint.setEnabled(false);

                        mIvRealTimeVisualizer.setVisibility(View.GONE);
                        mIvPlayPrint.setVisibility(View.VISIBLE);

                        break;
                    }

                    case "Printing":
                    {
                        mIvRealTimeVisualizer.setEnabled(true);
                        mIvPlayPrint.setEnabled(false);
                        mIvPausePrint.setEnabled(true);
                        mIvStopPrint.setEnabled(true);

                        mIvRealTimeVisualizer.setVisibility(View.VISIBLE);
                        mIvPlayPrint.setVisibility(View.GONE);

                        break;
                    }

                    case "Paused":
                    {
                        mIvRealTimeVisualizer.setEnabled(true);
                        mIvPlayPrint.setEnabled(false);
                        // Pause stays enabled while paused: it then resumes the print.
                        mIvPausePrint.setEnabled(true);
                        mIvStopPrint.setEnabled(true);

                        mIvRealTimeVisualizer.setVisibility(View.VISIBLE);
                        mIvPlayPrint.setVisibility(View.GONE);

                        break;
                    }

                    // ERROR.
                    default:
                    {
                        // Any state string not listed above, including error states, disables
                        // every button.
                        mIvRealTimeVisualizer.setEnabled(false);
                        mIvPlayPrint.setEnabled(false);
                        mIvPausePrint.setEnabled(false);
                        mIvStopPrint.setEnabled(false);

                        mIvRealTimeVisualizer.setVisibility(View.GONE);
                        mIvPlayPrint.setVisibility(View.VISIBLE);

                        break;
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // INTERFACE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void setFullScreen(boolean fullScreen)
    {
        // Only stored here; onViewCreated reads it, so a change reaches the layout on the next
        // view creation.
        mFullScreen = fullScreen;
    }

    @Override
    public boolean isFullScreen()
    {
        return mFullScreen;
    }
}

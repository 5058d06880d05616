/*
 * Shows print progress on the watch and sends start, pause and stop requests to the handheld
 * through the host activity's messenger. Each setter stores its value in a field and only touches
 * views when the fragment is added and its views are bound. onViewCreated replays the cached
 * values that are positive or non-empty, then the state. setPrinterState decides which buttons are
 * enabled: Paused and Printing enable pause and stop and redraw the cached progress. Every other
 * state clears the progress, zeroes the cached values and enables play only when the state is
 * Operational and a file name is known.
 */
package fr.braratec.printoid.wear.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.braratec.printoid.wear.MainWearActivity;
import fr.braratec.printoid.wear.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wear.ui.widgets.CircularProgress;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessageSender;

public class FragmentPrintInfos extends FragmentWear implements View.OnClickListener, WearMessagePath {

	private ViewGroup mContainer;
	private MainWearActivity mParent;
	private CircularProgress mCirclarProgress;
	private ImageView mIvPlayPrint;
	private ImageView mIvPausePrint;
	private ImageView mIvStopPrint;
	private TextView mTvFile;
	private TextView mTvTimeProgress;
	private TextView mTvGcodeProgress;
	private TextView mTvRemainingTime;
	private String mPrintFile;
	private String mPrinterState;
	/**
	 * Both progress fields use tenths of a percent, 0 to 1000, as the setters' docs state.
	 */
	private double mTimeProgress;
	private double mGcodeProgress;
	/**
	 * Only stored; no view in this layout displays it.
	 */
	private int mPrintTime;
	private int mRemainingTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mParent = (MainWearActivity) getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view         = inflater.inflate(R.layout.wear_fragment_print_infos, container, false);
		mContainer              = (ViewGroup) view.findViewById(R.id.container);
		mTvRemainingTime        = (TextView) view.findViewById(R.id.textView_remaining_time);
		mTvTimeProgress         = (TextView) view.findViewById(R.id.textView_time_progress);
		mTvGcodeProgress        = (TextView) view.findViewById(R.id.textView_gcode_progress);
		mTvFile                 = (TextView) view.findViewById(R.id.textView_print_file);
		mCirclarProgress        = (CircularProgress) view.findViewById(R.id.circularProgress);
		mIvPlayPrint            = (ImageView) view.findViewById(R.id.iv_play);
		mIvPausePrint           = (ImageView) view.findViewById(R.id.iv_pause);
		mIvStopPrint            = (ImageView) view.findViewById(R.id.iv_stop);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mIvPlayPrint.setOnClickListener(this);
		mIvPausePrint.setOnClickListener(this);
		mIvStopPrint.setOnClickListener(this);

		// Zero values are not replayed, so the layout's default text stays until real data
		// arrives.
		if (mRemainingTime > 0)
			setRemainingTime(mRemainingTime);
		
		if (mTimeProgress > 0)
			setTimeProgress(mTimeProgress);
		
		if (mGcodeProgress > 0)
			setGcodeProgress(mGcodeProgress);
		
		if (mPrintTime > 0)
			setPrintTime(mPrintTime);
		
		if (!TextUtils.isEmpty(mPrintFile))
			setPrintFile(mPrintFile);
		
		// The state is replayed last, so a state other than Paused or Printing resets the progress
		// that was just restored above.
		if (!TextUtils.isEmpty(mPrinterState))
			setPrinterState(mPrinterState);

		mTvFile.requestFocus();
		ThemeManager.applyTheme(getActivity(), mContainer, mParent.getThemeIndex());
	}

	@Override
	public void onClick(View view) {
		if (view.equals(mIvPlayPrint)) {
			// The action is sent as a plain string ("start", "pause" or "stop") to
			// WearMessageSender.sendPrintMessage.
			WearMessageSender.sendPrintMessage(mParent.getMessenger(), "start");

		} else if (view.equals(mIvPausePrint)) {
			WearMessageSender.sendPrintMessage(mParent.getMessenger(), "pause");

		} else if (view.equals(mIvStopPrint)) {
			WearMessageSender.sendPrintMessage(mParent.getMessenger(), "stop");
		}
	}

	/**
	 * Update the current printer state.
	 * 
	 * @param statusString The new state.
	 */
	@Override
	public void setPrinterState(@NonNull String statusString) {
		
		mPrinterState = statusString;
		// mTvRemainingTime serves as the check that onCreateView has bound all the views.
		if (!isAdded() || mTvRemainingTime == null) {
			return;
		}

		// Closed, connection error and Disconnected disable play and then fall through into the
		// reset group below. For Sending file to SD and unknown states, play keeps its previous
		// enabled value unless the state is Operational.
		switch (statusString) {
			case "Closed":
			case "Printer connection error":
			case "Disconnected":
				mIvPlayPrint.setEnabled(false);
			case "Sending file to SD":
			case "Operational":
			default:
				mTvRemainingTime.setText(getString(R.string.remaining_time_none));
				mTvTimeProgress.setText(getString(R.string.time_progress_none));
				mTvGcodeProgress.setText(getString(R.string.gcode_progress_none));

				mCirclarProgress.setProgress(0);

				// The cached values are zeroed so a later onViewCreated won't replay stale
				// progress from an earlier print.
				mRemainingTime = 0;
				mTimeProgress  = 0;
				mGcodeProgress = 0;

				// A literal "null" string counts as no file, the same as empty; this rule is
				// repeated in setPrintFile.
				if (TextUtils.isEmpty(mPrintFile) || "null".equals(mPrintFile)) {
					mTvFile.setText(getString(R.string.print_file_none));
					if ((mPrinterState == null) || mPrinterState.equals("Operational"))
						mIvPlayPrint.setEnabled(false);

				} else {
					mTvFile.setText(getString(R.string.print_file, mPrintFile));
					if ((mPrinterState != null) && mPrinterState.equals("Operational"))
						mIvPlayPrint.setEnabled(true);
				}

				mIvPausePrint.setEnabled(false);
				mIvStopPrint.setEnabled(false);
				break;

			case "Paused":
			case "Printing":
				mIvPlayPrint.setEnabled(false);
				mIvPausePrint.setEnabled(true);
				mIvStopPrint.setEnabled(true);

				// Redraws from cached values, so progress that arrived before the Printing state
				// is still shown.
				setRemainingTime(mRemainingTime);
				setTimeProgress(mTimeProgress);
				setGcodeProgress(mGcodeProgress);
				setPrintTime(mPrintTime);
				setPrintFile(mPrintFile);
				break;
		}
	}	

	/**
	 * Update the remaining time string.
	 * 
	 * @param remainingTimeS The remaining time.
	 */
	public void setRemainingTime(int remainingTimeS) {
		
		mRemainingTime = remainingTimeS;
		if (!isAdded() || mTvRemainingTime == null) {
			return;
		}

		// The raw integer is formatted by Api.timeToHumanRead before display.
		mTvRemainingTime.setText(Api.timeToHumanRead(remainingTimeS));
	}

	/**
	 * Update the time progress, to be displayed as strings and inside a {@link CircularProgress} too.
	 * 
	 * @param percentage Progress (0..1000, 0 for 0%, 1000 for 100%)
	 */
	public void setTimeProgress(double percentage) {
		
		mTimeProgress = percentage;
		if (!isAdded() || mTvTimeProgress == null) {
			return;
		}

		// Worked example: 457 is shown as 45.7 through the format string, while the circular
		// widget receives the raw 457 on the 0 to 1000 scale.
		mTvTimeProgress.setText(getString(R.string.time_progress, (percentage / 10)));
		mCirclarProgress.setProgress((float) percentage);
	}

	/**
	 * Update the time gcode progress to be displayed as string.
	 * 
	 * @param percentage Progress (0..1000, 0 for 0%, 1000 for 100%)
	 */
	public void setGcodeProgress(double percentage) {
		
		mGcodeProgress = percentage;
		if (!isAdded() || mTvGcodeProgress == null) {
			return;
		}

		// Uses the same divide-by-10 scaling as the time progress, but has no circular widget.
		mTvGcodeProgress.setText(getString(R.string.gcode_progress, (percentage / 10)));
	}

	/**
	 * Update the printed file name.
	 * 
	 * @param printfile The name of the file being printed.
	 */
	public void setPrintFile(String printfile) {
		
		mPrintFile = printfile;
		if (!isAdded() || mTvFile == null) {
			return;
		}

		if (TextUtils.isEmpty(printfile) || "null".equals(printfile)) {
			mTvFile.setText(getString(R.string.print_file_none));
			// With no file name, play is disabled only when the state is unknown or Operational;
			// any other state leaves it unchanged.
			if ((mPrinterState == null) || mPrinterState.equals("Operational"))
				mIvPlayPrint.setEnabled(false);
			
		} else {
			mTvFile.setText(getString(R.string.print_file, printfile));
			if ((mPrinterState != null) && mPrinterState.equals("Operational"))
				mIvPlayPrint.setEnabled(true);
		}
	}	

	/**
	 * Set the print time.
	 * 
	 * @param printTimeS The print time.
	 */
	public void setPrintTime(int printTimeS) {
		// Only stored, never drawn, so a replay from onViewCreated or the Printing branch has no
		// visible effect.
		mPrintTime = printTimeS;
	}
}

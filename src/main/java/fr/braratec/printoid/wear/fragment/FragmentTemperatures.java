/*
 * A Wear screen for a 3D printer's heat and fan controls. It shows vertical sliders for the first
 * extruder, an optional second extruder, an optional hot bed and the fan, along with live
 * temperature readings. A slider is unlocked by tapping its icon or, except for the fan, its
 * reading. Releasing a slider starts a two-second confirmation countdown. When the countdown ends,
 * the value is sent through WearMessageSender under the key "ext0", "ext1", "bed" or "fan", and
 * tapping the countdown instead puts the old value back. Values pushed in by the activity are kept
 * in fields even while no view exists, and configure() applies them once the views are bound.
 */
package fr.braratec.printoid.wear.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.wearable.view.DelayedConfirmationView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.braratec.printoid.wear.MainWearActivity;
import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wear.ui.widgets.VerticalSeekBar;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessageSender;

import java.util.Locale;

/**
 * One instance handles the slider, touch, click and confirmation callbacks for every control, so
 * each callback first works out the source by view id or by view equality.
 */
public class FragmentTemperatures extends FragmentWear implements SeekBar.OnSeekBarChangeListener,
                                                                  View.OnTouchListener, View.OnClickListener,
                                                                  DelayedConfirmationView.DelayedConfirmationListener,
																  WearMessagePath {
	// Constants.
	private static final int CONFIRMATION_DELAY_MS = 2000;
	/**
	 * The warning banner uses this delay, while CONFIRMATION_DELAY_MS sets both the countdown and
	 * how long each value toast stays up.
	 */
	private static final int WARNING_DELAY_MS      = 3000;

	// Models.
	private int  mExtCount;
	/**
	 * Slider maximums from setConfiguration; configure() skips any that is zero or negative.
	 */
	private int  mMaxExt0;
	private int  mMaxExt1;
	private int  mMaxFan;
	private int  mMaxBed;
	/**
	 * The last target sent in, cut to an int; configure() replays it only when above zero, so a
	 * target of 0 is never pushed back onto a slider.
	 */
	private int  mExt0Target;
	private int  mExt1Target;
	private int  mBedTarget;
	/**
	 * Current readings cut to ints; setPrinterState resets them to 0 in every non-running state,
	 * which stops configure() from showing them again.
	 */
	private int  mExt0Current;
	private int  mExt1Current;
	private int  mBedCurrent;
	private boolean mHotBed;

	/**
	 * True from the start of a drag until its change is sent or cancelled; while it is set,
	 * setTarget* leaves that slider's thumb where the user put it.
	 */
	private boolean mChangingPrinterHead0;
	private boolean mChangingPrinterHead1;
	private boolean mChangingHotBed;

	/**
	 * Whether the user has unlocked each slider; releasing a slider clears its flag, and onClick
	 * sets it again.
	 */
	private boolean mEnableExt0Seek;
	private boolean mEnableExt1Seek;
	private boolean mEnableFanSeek;
	private boolean mEnableBedSeek;
	/**
	 * The last state string received, replayed in onViewCreated and at the end of configure().
	 */
	private String  mPrinterState;

	// References.
	private MainWearActivity mParent;
	private ViewGroup        mContainer;
	private Handler          mHandler;
	private Vibration        mVibration;

	// Views.
	private VerticalSeekBar mSbPrinterHead0;
	private VerticalSeekBar mSbPrinterHead1;
	private VerticalSeekBar mSbHotBed;
	private VerticalSeekBar mSbFan;

	private TextView mTvToastPrinterHead0;
	private TextView mTvToastPrinterHead1;
	private TextView mTvToastHotBed;
	private TextView mTvToastFan;

	private TextView mTvCurrentExt0;
	private TextView mTvCurrentExt1;
	private TextView mTvCurrentBed;

	private TextView mTvWarningSliders;
	private TextView mTvDelayedConfirm;
	private View     mLlToastContainer;
	private View     mLlPictoContainer;

	private ImageView mIvPictoFan;
	private ImageView mIvPictoPrinterHead0;
	private ImageView mIvPictoPrinterHead1;
	private ImageView mIvPictoHotBed;

	private View mContainerPrinterHead1;
	private View mContainerHotBed;
	private View mContainerDelayedConfirm;
	private View mLlExt0;
	private View mLlExt1;
	private View mLlBed;

	private DelayedConfirmationView mDcvDelayedConfirm;

	// Internals.
	private Adjustment mAdjustment;

	/**
	 * One slider change: which slider it was, its progress when the touch began, and its progress
	 * at release. It travels on the confirmation view's tag until the change is sent or cancelled.
	 */
	private class Adjustment {
		int viewId;
		int valueBefore;
		int valueAfter;
	}

	// Lifecycle.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GUI.
		mParent = (MainWearActivity) getActivity();
		// The Handler is tied to the thread that runs onCreate, so the toast and warning runnables
		// run on the UI thread.
		mHandler = new Handler();

		// Vibrator.
		mVibration = new Vibration(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only bound from here on, which is why the public setters check for null views
		// and isAdded() before touching the UI.
		View view = inflater.inflate(R.layout.wear_fragment_temperatures, container, false);

		// References.
		mContainer = view.findViewById(R.id.container);

		// Picto layouts.
		mLlExt0 = view.findViewById(R.id.ll_picto_printer_head0);
		mLlExt1 = view.findViewById(R.id.ll_picto_printer_head1);
		mLlBed = view.findViewById(R.id.ll_picto_bed);

		// Picto container.
		mLlPictoContainer = view.findViewById(R.id.ll_picto_container);

		// Picto.
		mIvPictoFan = view.findViewById(R.id.iv_picto_fan);
		mIvPictoPrinterHead0 = view.findViewById(R.id.iv_picto_printer_head0);
		mIvPictoPrinterHead1 = view.findViewById(R.id.iv_picto_printer_head1);
		mIvPictoHotBed = view.findViewById(R.id.iv_picto_hot_bed);

		// Current values.
		mTvCurrentExt0 = view.findViewById(R.id.tv_current_printer_head0);
		mTvCurrentExt1 = view.findViewById(R.id.tv_current_printer_head1);
		mTvCurrentBed = view.findViewById(R.id.tv_current_bed);

		// TOAST
		mLlToastContainer = view.findViewById(R.id.ll_toast_container);
		mTvToastFan = view.findViewById(R.id.tv_toast_fan);
		mTvToastPrinterHead0 = view.findViewById(R.id.tv_toast_printer_head0);
		mTvToastPrinterHead1 = view.findViewById(R.id.tv_toast_printer_head1);
		mTvToastHotBed = view.findViewById(R.id.tv_toast_bed);

		// Sliders.
		mSbPrinterHead0 = view.findViewById(R.id.sb_temperature_printer_head_0);
		mSbPrinterHead1 = view.findViewById(R.id.sb_temperature_printer_head_1);
		mSbFan = view.findViewById(R.id.sb_fan);
		mSbHotBed = view.findViewById(R.id.sb_hot_bed);
		mTvWarningSliders = view.findViewById(R.id.tv_warning_sliders);

		// Sliders container.
		mContainerPrinterHead1 = view.findViewById(R.id.ll_printer_head1_container);
		mContainerHotBed = view.findViewById(R.id.ll_hot_bed_slider_container);

		// Confirm container.
		mContainerDelayedConfirm = view.findViewById(R.id.ll_delay_confirm_container);
		mTvDelayedConfirm = view.findViewById(R.id.tv_delay_confirm);
		mDcvDelayedConfirm = view.findViewById(R.id.dcv_delayed_confirm);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The saved printer state is applied before the listeners are set, and configure() then
		// replays everything else that was stored while no view existed.
		super.onViewCreated(view, savedInstanceState);

		// Printer state.
		if (! TextUtils.isEmpty(mPrinterState))
            setPrinterState(mPrinterState);

		// Listeners.
		mSbPrinterHead0.setOnSeekBarChangeListener(this);
		mSbPrinterHead1.setOnSeekBarChangeListener(this);
		mSbFan.setOnSeekBarChangeListener(this);
		mSbHotBed.setOnSeekBarChangeListener(this);

		// Each slider gets a touch listener so a vertical drag is not taken over by a scrolling
		// parent (see onTouch).
		mSbPrinterHead0.setOnTouchListener(this);
		mSbPrinterHead1.setOnTouchListener(this);
		mSbFan.setOnTouchListener(this);
		mSbHotBed.setOnTouchListener(this);

		mIvPictoFan.setOnClickListener(this);
		mIvPictoHotBed.setOnClickListener(this);
		mIvPictoPrinterHead1.setOnClickListener(this);
		mIvPictoPrinterHead0.setOnClickListener(this);

		mTvCurrentExt0.setOnClickListener(this);
		mTvCurrentExt1.setOnClickListener(this);
		mTvCurrentBed.setOnClickListener(this);

		mDcvDelayedConfirm.setListener(this);

		// Config.
		configure();

		// Theme.
		ThemeManager.applyTheme(getActivity(), mContainer, mParent.getThemeIndex());
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// Implementation : SeekBar.OnSeekBarChangeListener.

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Retrieve value.
		mAdjustment = new Adjustment();
		// The progress at touch start becomes valueBefore, the value that onTimerSelected restores
		// on cancel.
		mAdjustment.viewId = seekBar.getId();
		mAdjustment.valueBefore = seekBar.getProgress();

		// Temperature change, setup for 2 seconds.
		if (seekBar.getId() == mSbPrinterHead0.getId()) {
			// Setting the flag here freezes incoming target updates for this slider for the whole
			// drag and the countdown that follows.
			mChangingPrinterHead0 = true;
			setToastPrinterHead0(seekBar.getProgress());
		}
		else if (seekBar.getId() == mSbPrinterHead1.getId()) {
			mChangingPrinterHead1 = true;
			setToastPrinterHead1(seekBar.getProgress());
		}
		else if (seekBar.getId() == mSbFan.getId()) {
			setToastFanText(seekBar.getProgress());
		}
		else if (seekBar.getId() == mSbHotBed.getId()) {
			mChangingHotBed = true;
			setToastHotBedText(seekBar.getProgress());
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only changes made by the user refresh the toast; changes made in code do nothing here.
		if (fromUser) {
			if (seekBar.getId() == mSbPrinterHead0.getId()) {
				setToastPrinterHead0(progress);
			}
			else if (seekBar.getId() == mSbPrinterHead1.getId()) {
				setToastPrinterHead1(progress);
			}
			else if (seekBar.getId() == mSbFan.getId()) {
				setToastFanText(seekBar.getProgress());
			}
			else if (seekBar.getId() == mSbHotBed.getId()) {
				setToastHotBedText(seekBar.getProgress());
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// There are three cases. If the stop matches the started slider, only valueAfter is filled
		// in. If another slider started, or there was no start at all (as when setMax* calls
		// this), a new adjustment is made with valueBefore equal to valueAfter, so cancelling it
		// leaves the slider where it is.
		if (mAdjustment != null) {
			if (mAdjustment.viewId == seekBar.getId())
				mAdjustment.valueAfter = seekBar.getProgress();
			else {
				// User also pressed another seekbar, start a new adjustment.
				mAdjustment = new Adjustment();
				mAdjustment.viewId = seekBar.getId();
				mAdjustment.valueBefore = seekBar.getProgress();
				mAdjustment.valueAfter = seekBar.getProgress();
			}
		}
		else {
			// Retrieve values.
			mAdjustment = new Adjustment();
			mAdjustment.viewId = seekBar.getId();
			mAdjustment.valueBefore = seekBar.getProgress();
			mAdjustment.valueAfter = seekBar.getProgress();
		}

		// The adjustment travels on the confirmation view's tag and is read back in
		// onTimerFinished and onTimerSelected. A change still pending on another slider is sent
		// now, before this one replaces it.
		if (mContainerDelayedConfirm.getVisibility() == View.VISIBLE && mDcvDelayedConfirm.getTag() instanceof Adjustment && ((Adjustment) mDcvDelayedConfirm.getTag()).viewId != seekBar.getId()) {
			// Sends the older pending change at once, because its adjustment would otherwise be
			// lost when the tag is overwritten just below.
			onTimerFinished(mDcvDelayedConfirm);
		}
		mDcvDelayedConfirm.setTag(mAdjustment);
		mDcvDelayedConfirm.setTotalTimeMs(CONFIRMATION_DELAY_MS);

		// Temperature change, setup for 2 seconds.
		if (seekBar.getId() == mSbPrinterHead0.getId()) {
			mTvDelayedConfirm.setText(String.format(Locale.getDefault(), getString(R.string.confirm_ext0), mAdjustment.valueAfter));
			// The slider locks again after each release, so every further change needs another tap
			// on its icon or reading.
			mEnableExt0Seek = false;
			mSbPrinterHead0.setEnabled(false); // Disable during timer.
		}
		else if (seekBar.getId() == mSbPrinterHead1.getId()) {
			mTvDelayedConfirm.setText(String.format(Locale.getDefault(), getString(R.string.confirm_ext1), mAdjustment.valueAfter));
			mEnableExt1Seek = false;
			mSbPrinterHead1.setEnabled(false); // Disable during timer.
		}
		else if (seekBar.getId() == mSbFan.getId()) {
			// Fan progress is shown as a percentage of 255 using integer division; for example,
			// progress 128 gives 12800 / 255 = 50.
			mTvDelayedConfirm.setText(String.format(Locale.getDefault(), getString(R.string.confirm_fan), 100 * mAdjustment.valueAfter / 255));
			mEnableFanSeek = false;
			mSbFan.setEnabled(false); // Disable during timer.
		}
		else if (seekBar.getId() == mSbHotBed.getId()) {
			mTvDelayedConfirm.setText(String.format(Locale.getDefault(), getString(R.string.confirm_bed), mAdjustment.valueAfter));
			mEnableBedSeek = false;
			mSbHotBed.setEnabled(false); // Disable during timer.
		}

		mContainerDelayedConfirm.setVisibility(View.VISIBLE);
		mDcvDelayedConfirm.start();
		// Used up: a later stop without a start of its own gets a fresh adjustment.
		mAdjustment = null;
	}

	// Implementation : DelayedConfirmationView.DelayedConfirmationListener.

	@Override
	public void onTimerFinished(View v) {
		// If the tag cannot be cast or is null, the countdown just hides and nothing is sent.
		mContainerDelayedConfirm.setVisibility(View.GONE);

		Adjustment adjustment;
		try {
			adjustment = (Adjustment) v.getTag();
		} catch (Exception ex) {
			return;
		}

		if (adjustment == null)
			return;

		// Vibrate.
		mVibration.normal();

		// Clearing the changing flag lets later target updates move the slider again; the value
		// sent is the released progress, not any value that arrives later.
		if (adjustment.viewId == mSbPrinterHead0.getId()) {
			mChangingPrinterHead0 = false;
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), "ext0", adjustment.valueAfter);
		}
		else if (adjustment.viewId == mSbPrinterHead1.getId()) {
			mChangingPrinterHead1 = false;
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), "ext1", adjustment.valueAfter);
		}
		else if (adjustment.viewId == mSbFan.getId()) {
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), "fan", adjustment.valueAfter);
		}
		else if (adjustment.viewId == mSbHotBed.getId()) {
			mChangingHotBed = false;
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), "bed", adjustment.valueAfter);
		}
	}

	@Override
	public void onTimerSelected(View v) {
		// Vibrate.
		mVibration.normal();

		// This is the cancel path: the countdown hides before the tag is read.
		mContainerDelayedConfirm.setVisibility(View.GONE);

		Adjustment adjustment;
		try {
			adjustment = (Adjustment) v.getTag();
		} catch (Exception ex) {
			return;
		}

		if (adjustment == null)
			return;

		// Clearing the tag stops a later release on another slider from sending this cancelled
		// change.
		v.setTag(null);

		if (adjustment.viewId == mSbPrinterHead0.getId()) {
			mChangingPrinterHead0 = false;
			// Puts the thumb back at the progress from the touch start, then drops the pending
			// toast timeout so the icon comes back at once.
			mSbPrinterHead0.setProgressAndThumb(adjustment.valueBefore);

			mHandler.removeCallbacks(mToastPrinterHead0Runnable);
			mTvToastPrinterHead0.setText("");
			mLlExt0.setVisibility(View.VISIBLE);
		}
		else if (adjustment.viewId == mSbPrinterHead1.getId()) {
			mChangingPrinterHead1 = false;
			mSbPrinterHead1.setProgressAndThumb(adjustment.valueBefore);

			mHandler.removeCallbacks(mToastPrinterHead1Runnable);
			mTvToastPrinterHead1.setText("");
			mLlExt1.setVisibility(View.VISIBLE);
		}
		else if (adjustment.viewId == mSbFan.getId()) {
			mSbFan.setProgressAndThumb(adjustment.valueBefore);

			mHandler.removeCallbacks(mToastFanRunnable);
			mTvToastFan.setText("");
			mIvPictoFan.setVisibility(View.VISIBLE);
		}
		else if (adjustment.viewId == mSbHotBed.getId()) {
			mChangingHotBed = false;
			mSbHotBed.setProgressAndThumb(adjustment.valueBefore);

			mHandler.removeCallbacks(mToastBedRunnable);
			mTvToastHotBed.setText("");
			mLlBed.setVisibility(View.VISIBLE);
		}
	}

	// Implementation : View.OnTouchListener.

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On ACTION_DOWN, parents are told not to intercept, so a scrolling container cannot take
		// over a vertical slider drag. ACTION_UP allows interception again.
		switch (event.getAction()) {
			case (MotionEvent.ACTION_DOWN) :
				v.getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case (MotionEvent.ACTION_UP) :
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			case MotionEvent.ACTION_CANCEL :
				break;
			case MotionEvent.ACTION_MOVE :
				break;
		}
		// The event is passed to the slider by hand and true is returned, so the slider still gets
		// every event even though this listener consumes it.
		v.onTouchEvent(event);

		return true;
	}

	// Implementation : View.OnClickListener.

	@Override
	public void onClick(View view) {
		// Vibrate.
		mVibration.normal();

		// A tap only unlocks a slider for the next drag; setPrinterState still disables every
		// slider outside Operational, Paused and Printing.
		if (view.equals(mIvPictoFan))
		{
			mEnableFanSeek = true;
			mSbFan.setEnabled(true);
		}
		else if (view.equals(mIvPictoPrinterHead0) || view.equals(mTvCurrentExt0))
		{
			mEnableExt0Seek = true;
			mSbPrinterHead0.setEnabled(true);
		}
		else if (view.equals(mIvPictoPrinterHead1) || view.equals(mTvCurrentExt1))
		{
			mEnableExt1Seek = true;
			mSbPrinterHead1.setEnabled(true);
		}
		else if (view.equals(mIvPictoHotBed) || view.equals(mTvCurrentBed))
		{
			mEnableBedSeek = true;
			mSbHotBed.setEnabled(true);
		}
	}

	// Behavior.

	public void setCurrentExt0(float pCurrentTemp) {
		// The value is stored before the attach check, so a reading that arrives without a view is
		// still shown later by configure(). For example, 205.37 shows as "205.4°", with the
		// locale's decimal separator.
		mExt0Current = (int) pCurrentTemp;

		if (! isAdded() || mTvCurrentExt0 == null) {
			return;
		}

		mTvCurrentExt0.setText(String.format(Locale.getDefault(), "%.1f°", pCurrentTemp));
	}

	public void setCurrentExt1(float pCurrentTemp) {
		mExt1Current = (int) pCurrentTemp;

		if (! isAdded() || mTvCurrentExt1 == null) {
			return;
		}

		mTvCurrentExt1.setText(String.format(Locale.getDefault(), "%.1f°", pCurrentTemp));
	}

	public void setCurrentBed(float pCurrentTemp) {
		mBedCurrent = (int) pCurrentTemp;

		if (! isAdded() || mTvCurrentBed == null) {
			return;
		}

		mTvCurrentBed.setText(String.format(Locale.getDefault(), "%.1f°", pCurrentTemp));
	}

	/**
	 * The target is cut to an int (60.9 becomes 60) and is not applied to the slider while the
	 * user is changing it.
	 */
	public void setTargetExt0(float pTargetTemp) {
		mExt0Target = (int) pTargetTemp;

		if (! isAdded() || mSbPrinterHead0 == null) {
			return;
		}

		if (! mChangingPrinterHead0) {
			mSbPrinterHead0.setProgressAndThumb(mExt0Target);
		}
	}

	public void setTargetExt1(float pTargetTemp) {
		mExt1Target = (int) pTargetTemp;

		if (! isAdded() || mSbPrinterHead1 == null) {
			return;
		}

		if (! mChangingPrinterHead1) {
			mSbPrinterHead1.setProgressAndThumb(mExt1Target);
		}
	}

	public void setTargetBed(float pTargetTemp) {
		mBedTarget = (int) pTargetTemp;

		if (! isAdded() || mSbHotBed == null) {
			return;
		}

		if (! mChangingHotBed) {
			mSbHotBed.setProgressAndThumb(mBedTarget);
		}
	}

	/**
	 * The old progress is kept unless it is above the new maximum. In that case it is clamped and
	 * run through onStopTrackingTouch, which starts a countdown that sends the clamped value. For
	 * example, progress 255 with a new max of 200 sends "fan" 200 two seconds later. This method
	 * uses mSbFan without a null check, so the view must already be bound.
	 */
	public void setMaxFan(int pMax) {
		int oldProgress = mSbFan.getProgress();
		mSbFan.setMax(pMax);

		if (oldProgress > pMax) {
			mSbFan.setProgressAndThumb(pMax);
			onStopTrackingTouch(mSbFan);
		}
		else {
			mSbFan.setProgressAndThumb(oldProgress);
		}
	}

	/**
	 * Works like setMaxFan for the first extruder; a clamp starts a countdown that sends "ext0".
	 */
	public void setMaxPrinterHead0(int pMax) {
		int oldProgress = mSbPrinterHead0.getProgress();
		mSbPrinterHead0.setMax(pMax);

		if (oldProgress > pMax) {
			mSbPrinterHead0.setProgressAndThumb(pMax);
			onStopTrackingTouch(mSbPrinterHead0);
		}
		else {
			mSbPrinterHead0.setProgressAndThumb(oldProgress);
		}
	}

	/**
	 * Works like setMaxFan for the second extruder; a clamp starts a countdown that sends "ext1".
	 */
	public void setMaxPrinterHead1(int pMax) {
		int oldProgress = mSbPrinterHead1.getProgress();
		mSbPrinterHead1.setMax(pMax);

		if (oldProgress > pMax) {
			mSbPrinterHead1.setProgressAndThumb(pMax);
			onStopTrackingTouch(mSbPrinterHead1);
		}
		else {
			mSbPrinterHead1.setProgressAndThumb(oldProgress);
		}
	}

	/**
	 * Works like setMaxFan for the hot bed; a clamp starts a countdown that sends "bed".
	 */
	public void setMaxHotBed(int pMax) {
		int oldProgress = mSbHotBed.getProgress();
		mSbHotBed.setMax(pMax);

		if (oldProgress > pMax) {
			mSbHotBed.setProgressAndThumb(pMax);
			onStopTrackingTouch(mSbHotBed);
		}
		else {
			mSbHotBed.setProgressAndThumb(oldProgress);
		}
	}

	/**
	 * Removing the pending hide first means repeated calls during a drag keep pushing the timeout
	 * back, so the toast stays up until two seconds after the last change.
	 */
	private void setToastPrinterHead0(int pProgress) {
		mHandler.removeCallbacks(mToastPrinterHead0Runnable);
		mLlExt0.setVisibility(View.INVISIBLE);
		mTvToastPrinterHead0.setText(String.format(Locale.getDefault(), "%d°", pProgress));
		mHandler.postDelayed(mToastPrinterHead0Runnable, CONFIRMATION_DELAY_MS);
	}

	private void setToastPrinterHead1(int pProgress) {
		mHandler.removeCallbacks(mToastPrinterHead1Runnable);
		mLlExt1.setVisibility(View.INVISIBLE);
		mTvToastPrinterHead1.setText(String.format(Locale.getDefault(), "%d°", pProgress));
		mHandler.postDelayed(mToastPrinterHead1Runnable, CONFIRMATION_DELAY_MS);
	}

	/**
	 * The fan toast shows the raw slider progress with no degree sign, unlike the percentage in
	 * the confirmation text.
	 */
	private void setToastFanText(int pProgress) {
		mHandler.removeCallbacks(mToastFanRunnable);
		mIvPictoFan.setVisibility(View.INVISIBLE);
		mTvToastFan.setText(String.format(Locale.getDefault(), "%d", pProgress));
		mHandler.postDelayed(mToastFanRunnable, CONFIRMATION_DELAY_MS);
	}

	private void setToastHotBedText(int pProgress) {
		mHandler.removeCallbacks(mToastBedRunnable);
		mLlBed.setVisibility(View.INVISIBLE);
		mTvToastHotBed.setText(String.format(Locale.getDefault(), "%d°", pProgress));
		mHandler.postDelayed(mToastBedRunnable, CONFIRMATION_DELAY_MS);
	}

	/**
	 * Replaces the toast and icon rows with the warning for three seconds; each call posts its own
	 * restore runnable, and onDestroy removes any that are still pending.
	 */
	public void showWarning() {
		if (getActivity() == null || ! isAdded() || mTvWarningSliders == null) {
			return;
		}

		mTvWarningSliders.setVisibility(View.VISIBLE);
		mLlToastContainer.setVisibility(View.GONE);
		mLlPictoContainer.setVisibility(View.GONE);
		Runnable warningRunnable = new Runnable() {
			@Override
			public void run() {
				mTvWarningSliders.setVisibility(View.GONE);
				mLlToastContainer.setVisibility(View.VISIBLE);
				mLlPictoContainer.setVisibility(View.VISIBLE);
			}
		};

		mHandler.postDelayed(warningRunnable, WARNING_DELAY_MS);
	}

	@Override
	public void setPrinterState(@NonNull String pState) {
		mPrinterState = pState;
		if (! isAdded() || mSbFan == null) {
			return;
		}

		switch (pState) {
			// These error and idle states disable and deactivate every control, hide the readings
			// and zero the current values.
			case "Disconnected":
			case "Closed":
			case "Printer connection error":
			case "Sending file to SD":
				mSbFan.setEnabled(false);
				mSbPrinterHead0.setEnabled(false);
				mSbPrinterHead1.setEnabled(false);
				mSbHotBed.setEnabled(false);
				mSbFan.setActivated(false);
				mSbPrinterHead0.setActivated(false);
				mSbPrinterHead1.setActivated(false);
				mSbHotBed.setActivated(false);
				mIvPictoFan.setEnabled(false);
				mIvPictoPrinterHead0.setEnabled(false);
				mIvPictoPrinterHead1.setEnabled(false);
				mIvPictoHotBed.setEnabled(false);
				mTvCurrentExt0.setVisibility(View.GONE);
				mTvCurrentExt1.setVisibility(View.GONE);
				mTvCurrentBed.setVisibility(View.GONE);
				mExt0Current = 0;
				mExt1Current = 0;
				mBedCurrent = 0;
				break;
			// In running states, the sliders are activated but enabled only if the user has
			// unlocked them, while the icons are always enabled so they can be tapped.
			case "Operational":
			case "Paused":
			case "Printing":
				mSbFan.setEnabled(mEnableFanSeek);
				mSbPrinterHead0.setEnabled(mEnableExt0Seek);
				mSbPrinterHead1.setEnabled(mEnableExt1Seek);
				mSbHotBed.setEnabled(mEnableBedSeek);
				mSbFan.setActivated(true);
				mSbPrinterHead0.setActivated(true);
				mSbPrinterHead1.setActivated(true);
				mSbHotBed.setActivated(true);
				mIvPictoFan.setEnabled(true);
				mIvPictoPrinterHead0.setEnabled(true);
				mIvPictoPrinterHead1.setEnabled(true);
				mIvPictoHotBed.setEnabled(true);
				mTvCurrentExt0.setVisibility(View.VISIBLE);
				mTvCurrentExt1.setVisibility(View.VISIBLE);
				mTvCurrentBed.setVisibility(View.VISIBLE);
				break;
			// Any unknown state string gets the same lockdown as the disconnected states.
			default:
				mSbFan.setEnabled(false);
				mSbPrinterHead0.setEnabled(false);
				mSbPrinterHead1.setEnabled(false);
				mSbHotBed.setEnabled(false);

				mSbFan.setActivated(false);
				mSbPrinterHead0.setActivated(false);
				mSbPrinterHead1.setActivated(false);
				mSbHotBed.setActivated(false);

				mIvPictoFan.setEnabled(false);
				mIvPictoPrinterHead0.setEnabled(false);
				mIvPictoPrinterHead1.setEnabled(false);
				mIvPictoHotBed.setEnabled(false);

				mTvCurrentExt0.setVisibility(View.GONE);
				mTvCurrentExt1.setVisibility(View.GONE);
				mTvCurrentBed.setVisibility(View.GONE);

				mExt0Current = 0;
				mExt1Current = 0;
				mBedCurrent = 0;
		}
	}

	public void setConfiguration(int pExtCount, boolean pHotBed, int pMaxFan, int pMaxExt0,
	                             int pMaxExt1, int pMaxBed) {
		// Stores every setting first, then calls configure(), which applies only what the current
		// view state allows.
		mExtCount = pExtCount;
		mHotBed = pHotBed;
		mMaxFan = pMaxFan;
		mMaxExt0 = pMaxExt0;
		mMaxExt1 = pMaxExt1;
		mMaxBed = pMaxBed;

		configure();
	}

	/**
	 * The layout (hot bed, extruder count) is set first, then the maximums, then readings and
	 * targets, so that SeekBar's clamping to its max uses the new ranges. The printer state comes
	 * last and fixes the final enabled state. Each step runs only when attached and bound, and
	 * non-positive values are skipped.
	 */
	private void configure()
	{
		// Retrieve if hot bed is enabled.
		if (isAdded() && mContainerHotBed != null)
		{
			enableHotBed(mHotBed);
		}

		// Retrieve extruder count.
		if (isAdded() && mContainerPrinterHead1 != null)
		{
			setExtCount(mExtCount);
		}

		// Retrieve max values for fan, etc.
		if (isAdded() && mSbFan != null && mMaxFan > 0)
		{
			setMaxFan(mMaxFan);
		}

		if (isAdded() && mSbPrinterHead0 != null && mMaxExt0 > 0)
		{
			setMaxPrinterHead0(mMaxExt0);
		}

		if (isAdded() && mSbPrinterHead1 != null && mMaxExt1 > 0)
		{
			setMaxPrinterHead1(mMaxExt1);
		}

		if (isAdded() && mSbHotBed != null && mMaxBed > 0)
		{
			setMaxHotBed(mMaxBed);
		}

		if (isAdded() && mTvCurrentExt0 != null && mExt0Current > 0)
		{
			setCurrentExt0(mExt0Current);
		}

		if (isAdded() && mTvCurrentExt1 != null && mExt1Current > 0)
		{
			setCurrentExt1(mExt1Current);
		}

		if (isAdded() && mTvCurrentBed != null && mBedCurrent > 0)
		{
			setCurrentBed(mBedCurrent);
		}

		if (isAdded() && mSbPrinterHead0 != null && mExt0Target > 0)
		{
			setTargetExt0(mExt0Target);
		}

		if (isAdded() && mSbPrinterHead1 != null && mExt1Target > 0)
		{
			setTargetExt1(mExt1Target);
		}

		if (isAdded() && mSbHotBed != null && mBedTarget > 0)
		{
			setTargetBed(mBedTarget);
		}

		if (isAdded() && mContainerHotBed != null && ! TextUtils.isEmpty(mPrinterState))
		{
			setPrinterState(mPrinterState);
		}
	}

	/**
	 * The slider container, icon row, icon and toast for the hot bed are shown or hidden together.
	 */
	public void enableHotBed(boolean enable) {
		mContainerHotBed.setVisibility((enable ? View.VISIBLE : View.GONE));
		mLlBed.setVisibility((enable ? View.VISIBLE : View.GONE));
		mIvPictoHotBed.setVisibility((enable ? View.VISIBLE : View.GONE));
		mTvToastHotBed.setVisibility((enable ? View.VISIBLE : View.GONE));
	}

	/**
	 * A count above 1 shows the second extruder and switches the first extruder's icon to the
	 * numbered drawable; a count of 0 or 1 hides it.
	 */
	public void setExtCount(int count) {
		mContainerPrinterHead1.setVisibility((count > 1 ? View.VISIBLE : View.GONE));
		mLlExt1.setVisibility((count > 1 ? View.VISIBLE : View.GONE));
		mIvPictoPrinterHead1.setVisibility((count > 1 ? View.VISIBLE : View.GONE));
		mTvToastPrinterHead1.setVisibility((count > 1 ? View.VISIBLE : View.GONE));
		mIvPictoPrinterHead0.setImageResource(count > 1 ? R.drawable.printer_head0 : R.drawable.printer_head);
	}

	/**
	 * Posted by setToastPrinterHead0 and removed by onTimerSelected and onDestroy; it clears the
	 * toast and shows the icon row again.
	 */
	private Runnable mToastPrinterHead0Runnable = new Runnable() {
		@Override
		public void run() {
			mTvToastPrinterHead0.setText("");
			mLlExt0.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Same as mToastPrinterHead0Runnable, for the second extruder's toast and icon row.
	 */
	private Runnable mToastPrinterHead1Runnable = new Runnable() {
		@Override
		public void run() {
			mTvToastPrinterHead1.setText("");
			mLlExt1.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Same idea for the fan, except that it shows the single fan icon again instead of a row.
	 */
	private Runnable mToastFanRunnable   = new Runnable() {
		@Override
		public void run() {
			mTvToastFan.setText("");
			mIvPictoFan.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Same as mToastPrinterHead0Runnable, for the hot bed's toast and icon row.
	 */
	private Runnable mToastBedRunnable   = new Runnable() {
		@Override
		public void run() {
			mTvToastHotBed.setText("");
			mLlBed.setVisibility(View.VISIBLE);
		}
	};
}

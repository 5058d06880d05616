/*
 * Shows up to four printer-head temperature sliders on a watch screen, each with a current
 * reading, a picture and a short-lived value label, and sends a new target temperature to the
 * paired device after a delayed confirmation. A subclass supplies the layout, an offset added to
 * the four local slot indexes to build view and drawable names, and the command sent for each
 * slot. A slider stays locked until its picture or reading is tapped. Releasing it locks it again,
 * records the before and after values, and starts a 2000 ms timer that either sends the value or,
 * if tapped, restores the old one. Values pushed in from outside are cached in fields and replayed
 * by configure() once the views exist.
 */
package fr.braratec.printoid.wear.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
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
 * Implements the slider, touch, click and confirmation-timer listeners itself; onViewCreated wires
 * every slider, picture and reading to this one instance, and each callback tells the slots apart
 * by view id or view identity.
 */
public abstract class FragmentTemperaturesExtended extends FragmentWear implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnClickListener, DelayedConfirmationView.DelayedConfirmationListener, WearMessagePath {

	/**
	 * One pending slider change: the seek bar id, its progress when the drag began, and the value
	 * to send. It is stored as the confirmation view's tag so the timer callbacks can recover it.
	 */
	private class Adjustment {
		int viewId;
		int valueBefore;
		int valueAfter;
	}


	/**
	 * CONSTANTS
	 */
	private static final int CONFIRMATION_DELAY_MS = 2000;

	/**
	 * ATTRIBUTES
	 */
	private MainWearActivity mParent;
	/**
	 * Runs the delayed label-hiding runnables; every pending one is removed in onDestroy.
	 */
	private Handler mHandler;
	private Vibration mVibration;
	private TextView mTvDelayedConfirm;
	private DelayedConfirmationView mDcvDelayedConfirm;
	private View mContainerDelayedConfirm;
	private ViewGroup mContainer;
	/**
	 * Change begun by the current drag; created in onStartTrackingTouch, handed to the
	 * confirmation view and then cleared in onStopTrackingTouch.
	 */
	private Adjustment mAdjustment;
	/**
	 * Last state received, kept even when no view exists so onViewCreated and configure() can
	 * apply it later.
	 */
	private String mPrinterState;

	/**
	 * Per-slot views looked up by name in onCreateView; slot N uses display index N plus
	 * getRealStartIndex().
	 */
	private View mLlExt0;
	private View mLlExt1;
	private View mLlExt2;
	private View mLlExt3;
	private ImageView mIvPictoPrinterHead0;
	private ImageView mIvPictoPrinterHead1;
	private ImageView mIvPictoPrinterHead2;
	private ImageView mIvPictoPrinterHead3;
	private TextView mTvCurrentExt0;
	private TextView mTvCurrentExt1;
	private TextView mTvCurrentExt2;
	private TextView mTvCurrentExt3;
	private TextView mTvToastPrinterHead0;
	private TextView mTvToastPrinterHead1;
	private TextView mTvToastPrinterHead2;
	private TextView mTvToastPrinterHead3;
	private VerticalSeekBar mSbPrinterHead0;
	private VerticalSeekBar mSbPrinterHead1;
	private VerticalSeekBar mSbPrinterHead2;
	private VerticalSeekBar mSbPrinterHead3;
	/**
	 * Whether the user has unlocked each slider by tapping its picture or reading; setPrinterState
	 * enables sliders only where these are true, and each release sets its flag back to false.
	 */
	private boolean mEnableExt0Seek;
	private boolean mEnableExt1Seek;
	private boolean mEnableExt2Seek;
	private boolean mEnableExt3Seek;
	/**
	 * True from the start of a drag until its change is sent or reverted; while true,
	 * setTargetExtAt leaves that slider where the user put it.
	 */
	private boolean mChangingPrinterHead0;
	private boolean mChangingPrinterHead1;
	private boolean mChangingPrinterHead2;
	private boolean mChangingPrinterHead3;

	private View mContainerPrinterHead0;
	private View mContainerPrinterHead1;
	private View mContainerPrinterHead2;
	private View mContainerPrinterHead3;

	/**
	 * Cached head count, maxima, targets and readings, written even without a view and replayed by
	 * configure(), which treats 0 as not set.
	 */
	private int mExtCount;
	private int mMaxExt0, mExt0Target, mExt0Current;
	private int mMaxExt1, mExt1Target, mExt1Current;
	private int mMaxExt2, mExt2Target, mExt2Current;
	private int mMaxExt3, mExt3Target, mExt3Current;

	/**
	 * METHODS
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the host activity to be a MainWearActivity, which supplies the
		// messenger for sending and the theme index.
		mParent = (MainWearActivity) getActivity();
		mHandler = new Handler();
		mVibration = new Vibration(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every lookup below depends on the ids declared by the subclass layout.
		final View content = inflater.inflate(getLayout(), container, false);

		// Root passed to ThemeManager in onViewCreated.
		mContainer = (ViewGroup) content.findViewById(R.id.container);

		// All four slots are looked up even when the printer has fewer heads; onViewCreated
		// dereferences every one of them, so the layout must declare all four.
		mLlExt0 = content.findViewById(getLlExt(0));
		mLlExt1 = content.findViewById(getLlExt(1));
		mLlExt2 = content.findViewById(getLlExt(2));
		mLlExt3 = content.findViewById(getLlExt(3));

		mIvPictoPrinterHead0 = (ImageView) content.findViewById(getIvPictoPrinterHead(0));
		mIvPictoPrinterHead1 = (ImageView) content.findViewById(getIvPictoPrinterHead(1));
		mIvPictoPrinterHead2 = (ImageView) content.findViewById(getIvPictoPrinterHead(2));
		mIvPictoPrinterHead3 = (ImageView) content.findViewById(getIvPictoPrinterHead(3));

		mTvCurrentExt0 = (TextView) content.findViewById(getTvCurrentExt(0));
		mTvCurrentExt1 = (TextView) content.findViewById(getTvCurrentExt(1));
		mTvCurrentExt2 = (TextView) content.findViewById(getTvCurrentExt(2));
		mTvCurrentExt3 = (TextView) content.findViewById(getTvCurrentExt(3));

		mTvToastPrinterHead0 = (TextView) content.findViewById(getTvToastPrinterHead(0));
		mTvToastPrinterHead1 = (TextView) content.findViewById(getTvToastPrinterHead(1));
		mTvToastPrinterHead2 = (TextView) content.findViewById(getTvToastPrinterHead(2));
		mTvToastPrinterHead3 = (TextView) content.findViewById(getTvToastPrinterHead(3));

		mSbPrinterHead0 = (VerticalSeekBar) content.findViewById(getSbPrinterHead(0));
		mSbPrinterHead1 = (VerticalSeekBar) content.findViewById(getSbPrinterHead(1));
		mSbPrinterHead2 = (VerticalSeekBar) content.findViewById(getSbPrinterHead(2));
		mSbPrinterHead3 = (VerticalSeekBar) content.findViewById(getSbPrinterHead(3));

		mContainerPrinterHead0 = content.findViewById(getContainerPrinterHead(0));
		mContainerPrinterHead1 = content.findViewById(getContainerPrinterHead(1));
		mContainerPrinterHead2 = content.findViewById(getContainerPrinterHead(2));
		mContainerPrinterHead3 = content.findViewById(getContainerPrinterHead(3));

		// A single confirmation panel shared by all four sliders.
		mContainerDelayedConfirm = content.findViewById(R.id.ll_delay_confirm_container);
		mTvDelayedConfirm = (TextView) content.findViewById(R.id.tv_delay_confirm);
		mDcvDelayedConfirm = (DelayedConfirmationView) content.findViewById(R.id.dcv_delayed_confirm);

		return content;
	}

	/**
	 * Maps a local slot 0..3 to the number used in resource names and in the confirmation text;
	 * with a start index of 4, slot 1 becomes 5.
	 */
	protected int getDisplayIndexFor(int index) {
		return index + getRealStartIndex();
	}

	/**
	 * Resolves the id by name at runtime, so each subclass layout can number its views from its
	 * own start index. A missing name gives 0, and any exception, for example getActivity()
	 * returning null before attach, also gives 0.
	 */
	@IdRes
	protected int getLlExt(int index) {
		try {
			// ll_picto_printer_headX
			return getActivity().getResources().getIdentifier("ll_picto_printer_head" + getDisplayIndexFor(index), "id", getActivity().getPackageName());
		}
		catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Same runtime lookup, for the head picture of the slot.
	 */
	@IdRes
	protected int getIvPictoPrinterHead(int index) {
		try {
			// iv_picto_printer_headX
			return getActivity().getResources().getIdentifier("iv_picto_printer_head" + getDisplayIndexFor(index), "id", getActivity().getPackageName());
		}
		catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Same runtime lookup, for the text showing the slot's current reading.
	 */
	@IdRes
	protected int getTvCurrentExt(int index) {
		try {
			// tv_current_printer_headX
			return getActivity().getResources().getIdentifier("tv_current_printer_head" + getDisplayIndexFor(index), "id", getActivity().getPackageName());
		}
		catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Same runtime lookup, for the label that shows the value during a drag.
	 */
	@IdRes
	protected int getTvToastPrinterHead(int index) {
		try {
			// tv_toast_printer_headX
			return getActivity().getResources().getIdentifier("tv_toast_printer_head" + getDisplayIndexFor(index), "id", getActivity().getPackageName());
		}
		catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Same runtime lookup, for the slot's slider; this name has an underscore before the number.
	 */
	@IdRes
	protected int getSbPrinterHead(int index) {
		try {
			// sb_temperature_printer_head_X
			return getActivity().getResources().getIdentifier("sb_temperature_printer_head_" + getDisplayIndexFor(index), "id", getActivity().getPackageName());
		}
		catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Same runtime lookup, for the container that setExtCount shows or hides.
	 */
	@IdRes
	protected int getContainerPrinterHead(int index) {
		try {
			// ll_printer_headX_container
			return getActivity().getResources().getIdentifier("ll_printer_head" + getDisplayIndexFor(index) + "_container", "id", getActivity().getPackageName());
		}
		catch (Exception ignore) {
			return 0;
		}
	}

	/**
	 * Same lookup in the drawable type; setExtCount uses it for the pictures, so with start index
	 * 2, slot 0 gets printer_head2.
	 */
	@DrawableRes
	protected int getPictoDrawable(int index) {
		try {
			return getActivity().getResources().getIdentifier("printer_head" + getDisplayIndexFor(index), "drawable", getActivity().getPackageName());
		}
		catch (Exception ignore) {
			return 0;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Applies a state that arrived before the view existed; configure() below applies it again
		// after the maxima and targets.
		if (!TextUtils.isEmpty(mPrinterState)) {
			setPrinterState(mPrinterState);
		}

		mSbPrinterHead0.setOnSeekBarChangeListener(this);
		mSbPrinterHead1.setOnSeekBarChangeListener(this);
		mSbPrinterHead2.setOnSeekBarChangeListener(this);
		mSbPrinterHead3.setOnSeekBarChangeListener(this);

		// The touch listener forwards events to the slider itself and keeps parents from
		// intercepting the drag.
		mSbPrinterHead0.setOnTouchListener(this);
		mSbPrinterHead1.setOnTouchListener(this);
		mSbPrinterHead2.setOnTouchListener(this);
		mSbPrinterHead3.setOnTouchListener(this);

		// Tapping a head picture or its reading unlocks that slot's slider.
		mIvPictoPrinterHead0.setOnClickListener(this);
		mIvPictoPrinterHead1.setOnClickListener(this);
		mIvPictoPrinterHead2.setOnClickListener(this);
		mIvPictoPrinterHead3.setOnClickListener(this);

		mTvCurrentExt0.setOnClickListener(this);
		mTvCurrentExt1.setOnClickListener(this);
		mTvCurrentExt2.setOnClickListener(this);
		mTvCurrentExt3.setOnClickListener(this);

		mDcvDelayedConfirm.setListener(this);

		// Replays the cached configuration now that every view exists, since setConfiguration may
		// have run earlier.
		configure();
		ThemeManager.applyTheme(getActivity(), mContainer, mParent.getThemeIndex());
	}

	@Override
	public void onDestroy() {
		// Removes every pending label-hiding runnable posted on this handler.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// A new Adjustment per drag records where the bar started, so a tap on the confirmation
		// can put it back.
		mAdjustment = new Adjustment();
		mAdjustment.viewId      = seekBar.getId();
		mAdjustment.valueBefore = seekBar.getProgress();

		// Marks the slot as changing, which stops setTargetExtAt from moving it, and shows the
		// value label at once.
		if (seekBar.getId() == mSbPrinterHead0.getId()) {
			mChangingPrinterHead0 = true;
			setToastPrinterHeadAt(0, seekBar.getProgress());
		}
		else if (seekBar.getId() == mSbPrinterHead1.getId()) {
			mChangingPrinterHead1 = true;
			setToastPrinterHeadAt(1, seekBar.getProgress());
		}
		else if (seekBar.getId() == mSbPrinterHead2.getId()) {
			mChangingPrinterHead2 = true;
			setToastPrinterHeadAt(2, seekBar.getProgress());
		}
		else if (seekBar.getId() == mSbPrinterHead3.getId()) {
			mChangingPrinterHead3 = true;
			setToastPrinterHeadAt(3, seekBar.getProgress());
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only changes reported as coming from the user refresh the label.
		if (fromUser) {
			if (seekBar.getId() == mSbPrinterHead0.getId()) {
				setToastPrinterHeadAt(0, progress);
			}
			else if (seekBar.getId() == mSbPrinterHead1.getId()) {
				setToastPrinterHeadAt(1, progress);
			}
			else if (seekBar.getId() == mSbPrinterHead2.getId()) {
				setToastPrinterHeadAt(2, progress);
			}
			else if (seekBar.getId() == mSbPrinterHead3.getId()) {
				setToastPrinterHeadAt(3, progress);
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Keeps the drag's start value when this stop belongs to the same bar. Otherwise, as when
		// setMaxPrinterHeadAt calls this directly, before and after are both the current progress:
		// with progress 280 clamped to a new max of 250, both are 250, so a revert leaves the bar
		// at 250.
		if (mAdjustment != null && mAdjustment.viewId == seekBar.getId()) {
			mAdjustment.valueAfter = seekBar.getProgress();
		}
		else {
			mAdjustment = new Adjustment();
			mAdjustment.viewId      = seekBar.getId();
			mAdjustment.valueBefore = seekBar.getProgress();
			mAdjustment.valueAfter  = seekBar.getProgress();
		}

		// The tag carries the pending adjustment to the timer callbacks. There is only one
		// confirmation view, so a change still pending on another bar is sent now, before this
		// stop replaces it.
		if (mContainerDelayedConfirm.getVisibility() == View.VISIBLE && mDcvDelayedConfirm.getTag() instanceof Adjustment && ((Adjustment) mDcvDelayedConfirm.getTag()).viewId != seekBar.getId()) {
			onTimerFinished(mDcvDelayedConfirm);
		}
		mDcvDelayedConfirm.setTag(mAdjustment);
		mDcvDelayedConfirm.setTotalTimeMs(CONFIRMATION_DELAY_MS);

		// The text shows the display index rather than the slot, and the slider is locked again
		// until its picture or reading is tapped.
		if (seekBar.getId() == mSbPrinterHead0.getId()) {
			mTvDelayedConfirm.setText(getString(R.string.confirm_extX, getDisplayIndexFor(0), mAdjustment.valueAfter));
			mEnableExt0Seek = false;
			mSbPrinterHead0.setEnabled(false);
		}
		else if (seekBar.getId() == mSbPrinterHead1.getId()) {
			mTvDelayedConfirm.setText(getString(R.string.confirm_extX, getDisplayIndexFor(1), mAdjustment.valueAfter));
			mEnableExt1Seek = false;
			mSbPrinterHead1.setEnabled(false);
		}
		else if (seekBar.getId() == mSbPrinterHead2.getId()) {
			mTvDelayedConfirm.setText(getString(R.string.confirm_extX, getDisplayIndexFor(2), mAdjustment.valueAfter));
			mEnableExt2Seek = false;
			mSbPrinterHead2.setEnabled(false);
		}
		else if (seekBar.getId() == mSbPrinterHead3.getId()) {
			mTvDelayedConfirm.setText(getString(R.string.confirm_extX, getDisplayIndexFor(3), mAdjustment.valueAfter));
			mEnableExt3Seek = false;
			mSbPrinterHead3.setEnabled(false);
		}

		mContainerDelayedConfirm.setVisibility(View.VISIBLE);
		// The view calls onTimerFinished when the delay runs out, or onTimerSelected if it is
		// tapped first.
		mDcvDelayedConfirm.start();
		// Used up: a later stop without a start of its own gets a fresh adjustment.
		mAdjustment = null;
	}

	@Override
	public void onTimerFinished(View view) {
		// Hidden before sending, so the visibility check in onStopTrackingTouch does not treat
		// this change as still pending.
		mContainerDelayedConfirm.setVisibility(View.GONE);

		Adjustment adjustment;
		// A tag of another type ends the call through the caught cast failure, and a null tag ends
		// it below; neither case sends anything.
		try {
			adjustment = (Adjustment) view.getTag();
		}
		catch (Exception ignore) {
			return;
		}
		if (adjustment == null) {
			return;
		}

		// Send the new target temperature
		mVibration.normal();
		// Sends the after value with the subclass command for the local slot; the slider stays
		// locked because onStopTrackingTouch cleared its unlock flag.
		if (adjustment.viewId == mSbPrinterHead0.getId()) {
			mChangingPrinterHead0 = false;
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), getTemperatureCommandFor(0), adjustment.valueAfter);
		}
		else if (adjustment.viewId == mSbPrinterHead1.getId()) {
			mChangingPrinterHead1 = false;
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), getTemperatureCommandFor(1), adjustment.valueAfter);
		}
		else if (adjustment.viewId == mSbPrinterHead2.getId()) {
			mChangingPrinterHead2 = false;
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), getTemperatureCommandFor(2), adjustment.valueAfter);
		}
		else if (adjustment.viewId == mSbPrinterHead3.getId()) {
			mChangingPrinterHead3 = false;
			WearMessageSender.sendTemperatureMessage(mParent.getMessenger(), getTemperatureCommandFor(3), adjustment.valueAfter);
		}
	}

	@Override
	public void onTimerSelected(View view) {
		// Tapping the panel cancels the change: nothing is sent and the slider returns to the
		// value it had when the drag began.
		mVibration.normal();
		mContainerDelayedConfirm.setVisibility(View.GONE);

		Adjustment adjustment;
		try {
			adjustment = (Adjustment) view.getTag();
		}
		catch (Exception ignore) {
			return;
		}
		if (adjustment == null) {
			return;
		}
		// Clearing the tag stops a later call from acting on this cancelled change.
		view.setTag(null);

		// Revert
		if (adjustment.viewId == mSbPrinterHead0.getId()) {
			mChangingPrinterHead0 = false;
			// Also ends the value label at once instead of waiting for its runnable, and shows the
			// row again.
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
		else if (adjustment.viewId == mSbPrinterHead2.getId()) {
			mChangingPrinterHead2 = false;
			mSbPrinterHead2.setProgressAndThumb(adjustment.valueBefore);
			mHandler.removeCallbacks(mToastPrinterHead2Runnable);
			mTvToastPrinterHead2.setText("");
			mLlExt2.setVisibility(View.VISIBLE);
		}
		else if (adjustment.viewId == mSbPrinterHead3.getId()) {
			mChangingPrinterHead3 = false;
			mSbPrinterHead3.setProgressAndThumb(adjustment.valueBefore);
			mHandler.removeCallbacks(mToastPrinterHead3Runnable);
			mTvToastPrinterHead3.setText("");
			mLlExt3.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Down keeps scrolling parents from taking over a vertical drag, and up releases that
		// hold; other actions are only forwarded.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				view.getParent().requestDisallowInterceptTouchEvent(true);
				break;
			}

			case MotionEvent.ACTION_UP: {
				view.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}

			default:
				break;
		}

		// The event goes to the slider directly and is always reported as consumed.
		view.onTouchEvent(event);
		return true;
	}

	@Override
	public void onClick(View view) {
		mVibration.normal();

		// Clicks reach here only while setPrinterState leaves the pictures enabled and the
		// readings visible.
		if (view.equals(mIvPictoPrinterHead0) || view.equals(mTvCurrentExt0)) {
			mEnableExt0Seek = true;
			mSbPrinterHead0.setEnabled(true);
		}
		else if (view.equals(mIvPictoPrinterHead1) || view.equals(mTvCurrentExt1)) {
			mEnableExt1Seek = true;
			mSbPrinterHead1.setEnabled(true);
		}
		else if (view.equals(mIvPictoPrinterHead2) || view.equals(mTvCurrentExt2)) {
			mEnableExt2Seek = true;
			mSbPrinterHead2.setEnabled(true);
		}
		else if (view.equals(mIvPictoPrinterHead3) || view.equals(mTvCurrentExt3)) {
			mEnableExt3Seek = true;
			mSbPrinterHead3.setEnabled(true);
		}
	}

	/**
	 * Stores the reading truncated to an int for configure() to replay, and shows it with one
	 * decimal in the default locale: 205.37 is stored as 205 and shown as "205.4°". Without an
	 * attached view only the field changes.
	 */
	public void setCurrentExtAt(int headIndex, float value) {

		switch (headIndex) {
			case 0: {
				mExt0Current = (int) value;
				if (isAdded() && mTvCurrentExt0 != null) {
					mTvCurrentExt0.setText(String.format(Locale.getDefault(),"%.1f°", value));
				}
				else {
					return;
				}
				break;
			}

			case 1: {
				mExt1Current = (int) value;
				if (isAdded() && mTvCurrentExt1 != null) {
					mTvCurrentExt1.setText(String.format(Locale.getDefault(),"%.1f°", value));
				}
				else {
					return;
				}
				break;
			}

			case 2: {
				mExt2Current = (int) value;
				if (isAdded() && mTvCurrentExt2 != null) {
					mTvCurrentExt2.setText(String.format(Locale.getDefault(),"%.1f°", value));
				}
				else {
					return;
				}
				break;
			}

			case 3: {
				mExt3Current = (int) value;
				if (isAdded() && mTvCurrentExt3 != null) {
					mTvCurrentExt3.setText(String.format(Locale.getDefault(),"%.1f°", value));
				}
				else {
					return;
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Stores the target and moves the slider to it unless a drag or a pending change on that slot
	 * is in progress. The fraction is dropped, so 210.9 gives 210.
	 */
	public void setTargetExtAt(int headIndex, float value) {

		switch (headIndex) {
			case 0: {
				mExt0Target = (int) value;
				if (isAdded() && mSbPrinterHead0 != null) {
					if (!mChangingPrinterHead0) {
						mSbPrinterHead0.setProgressAndThumb((int) value);
					}
				}
				else {
					return;
				}
				break;
			}

			case 1: {
				mExt1Target = (int) value;
				if (isAdded() && mSbPrinterHead1 != null) {
					if (!mChangingPrinterHead1) {
						mSbPrinterHead1.setProgressAndThumb((int) value);
					}
				}
				else {
					return;
				}
				break;
			}

			case 2: {
				mExt2Target = (int) value;
				if (isAdded() && mSbPrinterHead2 != null) {
					if (!mChangingPrinterHead2) {
						mSbPrinterHead2.setProgressAndThumb((int) value);
					}
				}
				else {
					return;
				}
				break;
			}

			case 3: {
				mExt3Target = (int) value;
				if (isAdded() && mSbPrinterHead3 != null) {
					if (!mChangingPrinterHead3) {
						mSbPrinterHead3.setProgressAndThumb((int) value);
					}
				}
				else {
					return;
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Sets a slider's maximum while keeping its progress. Progress above the new maximum is
	 * clamped, and a confirmation starts as if the user had released there: with progress 280 and
	 * max 250, the bar moves to 250 and 250 is sent after 2000 ms unless the panel is tapped. The
	 * sliders are used without a null check, so configure() calls this only once the view exists.
	 */
	public void setMaxPrinterHeadAt(int headIndex, int value) {

		switch (headIndex) {
			case 0: {
				int progress = mSbPrinterHead0.getProgress();
				mSbPrinterHead0.setMax(value);
				if (progress > value) {
					mSbPrinterHead0.setProgressAndThumb(value);
					onStopTrackingTouch(mSbPrinterHead0);
				}
				else {
					mSbPrinterHead0.setProgressAndThumb(progress);
				}
				break;
			}

			case 1: {
				int progress = mSbPrinterHead1.getProgress();
				mSbPrinterHead1.setMax(value);
				if (progress > value) {
					mSbPrinterHead1.setProgressAndThumb(value);
					onStopTrackingTouch(mSbPrinterHead1);
				}
				else {
					mSbPrinterHead1.setProgressAndThumb(progress);
				}
				break;
			}

			case 2: {
				int progress = mSbPrinterHead2.getProgress();
				mSbPrinterHead2.setMax(value);
				if (progress > value) {
					mSbPrinterHead2.setProgressAndThumb(value);
					onStopTrackingTouch(mSbPrinterHead2);
				}
				else {
					mSbPrinterHead2.setProgressAndThumb(progress);
				}
				break;
			}

			case 3: {
				int progress = mSbPrinterHead3.getProgress();
				mSbPrinterHead3.setMax(value);
				if (progress > value) {
					mSbPrinterHead3.setProgressAndThumb(value);
					onStopTrackingTouch(mSbPrinterHead3);
				}
				else {
					mSbPrinterHead3.setProgressAndThumb(progress);
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Each runnable ends a slot's value label: it clears the text and shows the slot's row again.
	 */
	private Runnable mToastPrinterHead0Runnable = new Runnable() {
		@Override
		public void run() {
			mTvToastPrinterHead0.setText("");
            mLlExt0.setVisibility(View.VISIBLE);
		}
	};
	private Runnable mToastPrinterHead1Runnable = new Runnable() {
		@Override
		public void run() {
			mTvToastPrinterHead1.setText("");
			mLlExt1.setVisibility(View.VISIBLE);
		}
	};
	private Runnable mToastPrinterHead2Runnable = new Runnable() {
		@Override
		public void run() {
			mTvToastPrinterHead2.setText("");
			mLlExt2.setVisibility(View.VISIBLE);
		}
	};
	private Runnable mToastPrinterHead3Runnable = new Runnable() {
		@Override
		public void run() {
			mTvToastPrinterHead3.setText("");
			mLlExt3.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Hides the slot's row while the label shows the whole value, then reposts the hiding
	 * runnable, so the label disappears 2000 ms after the last change: moves at 0, 500 and 1200 ms
	 * hide it at 3200 ms. INVISIBLE keeps the row's space, so the layout does not shift.
	 */
	private void setToastPrinterHeadAt(int headIndex, int value) {

		switch (headIndex) {
			case 0: {
				mHandler.removeCallbacks(mToastPrinterHead0Runnable);
                mLlExt0.setVisibility(View.INVISIBLE);
				mTvToastPrinterHead0.setText(String.format(Locale.getDefault(), "%d°", value));
				mHandler.postDelayed(mToastPrinterHead0Runnable, CONFIRMATION_DELAY_MS);
				break;
			}

			case 1: {
				mHandler.removeCallbacks(mToastPrinterHead1Runnable);
				mLlExt1.setVisibility(View.INVISIBLE);
				mTvToastPrinterHead1.setText(String.format(Locale.getDefault(), "%d°", value));
				mHandler.postDelayed(mToastPrinterHead1Runnable, CONFIRMATION_DELAY_MS);
				break;
			}

			case 2: {
				mHandler.removeCallbacks(mToastPrinterHead2Runnable);
				mLlExt2.setVisibility(View.INVISIBLE);
				mTvToastPrinterHead2.setText(String.format(Locale.getDefault(), "%d°", value));
				mHandler.postDelayed(mToastPrinterHead2Runnable, CONFIRMATION_DELAY_MS);
				break;
			}

			case 3: {
				mHandler.removeCallbacks(mToastPrinterHead3Runnable);
				mLlExt3.setVisibility(View.INVISIBLE);
				mTvToastPrinterHead3.setText(String.format(Locale.getDefault(), "%d°", value));
				mHandler.postDelayed(mToastPrinterHead3Runnable, CONFIRMATION_DELAY_MS);
				break;
			}

			default:break;
		}
	}

	@Override
	public void setPrinterState(@NonNull String state) {
		// Saved before the guard so the state can be applied once the view exists; the first
		// slider serves as the check that the views were inflated.
		mPrinterState = state;
		if (!isAdded() || mSbPrinterHead0 == null) {
			return;
		}

		// Matches exact, case-sensitive strings; any state not listed falls into the disabling
		// branch.
		switch (state) {
            case "Operational":
            case "Paused":
            case "Printing":
                // Sliders are enabled only where the user unlocked them, but all four are drawn as
                // activated.
                mSbPrinterHead0.setEnabled(mEnableExt0Seek);
                mSbPrinterHead1.setEnabled(mEnableExt1Seek);
                mSbPrinterHead2.setEnabled(mEnableExt2Seek);
                mSbPrinterHead3.setEnabled(mEnableExt3Seek);
                mSbPrinterHead0.setActivated(true);
                mSbPrinterHead1.setActivated(true);
                mSbPrinterHead2.setActivated(true);
                mSbPrinterHead3.setActivated(true);

				mIvPictoPrinterHead0.setEnabled(true);
                mIvPictoPrinterHead1.setEnabled(true);
                mIvPictoPrinterHead2.setEnabled(true);
                mIvPictoPrinterHead3.setEnabled(true);

                mTvCurrentExt0.setVisibility(View.VISIBLE);
                mTvCurrentExt1.setVisibility(View.VISIBLE);
                mTvCurrentExt2.setVisibility(View.VISIBLE);
                mTvCurrentExt3.setVisibility(View.VISIBLE);
                break;

            case "Closed":
			case "Printer connection error":
            case "Disconnected":
            case "Sending file to SD":
            default:
                // Every other state locks all controls, hides the readings and zeroes the cached
                // readings, so configure() does not show stale values.
                mSbPrinterHead0.setEnabled(false);
                mSbPrinterHead1.setEnabled(false);
                mSbPrinterHead2.setEnabled(false);
                mSbPrinterHead3.setEnabled(false);
                mSbPrinterHead0.setActivated(false);
                mSbPrinterHead1.setActivated(false);
                mSbPrinterHead2.setActivated(false);
                mSbPrinterHead3.setActivated(false);

				mIvPictoPrinterHead0.setEnabled(false);
                mIvPictoPrinterHead1.setEnabled(false);
                mIvPictoPrinterHead2.setEnabled(false);
                mIvPictoPrinterHead3.setEnabled(false);

                mTvCurrentExt0.setVisibility(View.GONE);
                mTvCurrentExt1.setVisibility(View.GONE);
                mTvCurrentExt2.setVisibility(View.GONE);
                mTvCurrentExt3.setVisibility(View.GONE);

                mExt0Current = 0;
                mExt1Current = 0;
                mExt2Current = 0;
                mExt3Current = 0;
                break;
		}
	}

	/**
	 * Caches before applying, so a call made while no view exists takes effect later from
	 * onViewCreated.
	 */
	public void setConfiguration(int extruders, int maxTempExt0, int maxTempExt1, int maxTempExt2, int maxTempExt3) {
		mExtCount = extruders;
		mMaxExt0  = maxTempExt0;
		mMaxExt1  = maxTempExt1;
		mMaxExt2  = maxTempExt2;
		mMaxExt3  = maxTempExt3;
		configure();
	}

	/**
	 * Order matters: head count first, maxima before targets so each target lands on a bar with
	 * the right range, and the state last so it sets the final enabled flags. A cached value of 0
	 * or less is skipped, so a target of 0 is never replayed onto the bar, and replaying a smaller
	 * maximum can start a confirmation through setMaxPrinterHeadAt.
	 */
	private void configure() {

		if (isAdded() && mContainerPrinterHead1 != null) { setExtCount(mExtCount); }

		if (isAdded() && mSbPrinterHead0 != null && mMaxExt0 > 0)	{ setMaxPrinterHeadAt(0, mMaxExt0); }
		if (isAdded() && mSbPrinterHead1 != null && mMaxExt1 > 0)	{ setMaxPrinterHeadAt(1, mMaxExt1); }
		if (isAdded() && mSbPrinterHead2 != null && mMaxExt2 > 0)	{ setMaxPrinterHeadAt(2, mMaxExt2); }
		if (isAdded() && mSbPrinterHead3 != null && mMaxExt3 > 0)	{ setMaxPrinterHeadAt(3, mMaxExt3); }

		if (isAdded() && mTvCurrentExt0 != null && mExt0Current > 0)	{ setCurrentExtAt(0, mExt0Current); }
		if (isAdded() && mTvCurrentExt1 != null && mExt1Current > 0)	{ setCurrentExtAt(1, mExt1Current); }
		if (isAdded() && mTvCurrentExt2 != null && mExt2Current > 0)	{ setCurrentExtAt(2, mExt2Current); }
		if (isAdded() && mTvCurrentExt3 != null && mExt3Current > 0)	{ setCurrentExtAt(3, mExt3Current); }

		if (isAdded() && mSbPrinterHead0 != null && mExt0Target > 0)	{ setTargetExtAt(0, mExt0Target); }
		if (isAdded() && mSbPrinterHead1 != null && mExt1Target > 0)	{ setTargetExtAt(1, mExt1Target); }
		if (isAdded() && mSbPrinterHead2 != null && mExt2Target > 0)	{ setTargetExtAt(2, mExt2Target); }
		if (isAdded() && mSbPrinterHead3 != null && mExt3Target > 0)	{ setTargetExtAt(3, mExt3Target); }

		if (isAdded() && mSbPrinterHead0 != null && !TextUtils.isEmpty(mPrinterState)) { setPrinterState(mPrinterState); }
	}

	public void setExtCount(int extCount) {
		// A slot is shown only if the printer has more heads than its display index. With start
		// index 2 and 3 heads, slot 0 (display 2) shows and slots 1 to 3 are hidden; a count of 0
		// hides all four.
		final boolean visibleExt0 = extCount > getRealStartIndex();
		final boolean visibleExt1 = extCount > getRealStartIndex()+1;
		final boolean visibleExt2 = extCount > getRealStartIndex()+2;
		final boolean visibleExt3 = extCount > getRealStartIndex()+3;

		mContainerPrinterHead0.setVisibility(visibleExt0 ? View.VISIBLE : View.GONE);
        mLlExt0.setVisibility(visibleExt0 ? View.VISIBLE : View.GONE);
		mIvPictoPrinterHead0.setVisibility(visibleExt0 ? View.VISIBLE : View.GONE);
		mTvToastPrinterHead0.setVisibility(visibleExt0 ? View.VISIBLE : View.GONE);

		mContainerPrinterHead1.setVisibility(visibleExt1 ? View.VISIBLE : View.GONE);
        mLlExt1.setVisibility(visibleExt1 ? View.VISIBLE : View.GONE);
		mIvPictoPrinterHead1.setVisibility(visibleExt1 ? View.VISIBLE : View.GONE);
		mTvToastPrinterHead1.setVisibility(visibleExt1 ? View.VISIBLE : View.GONE);

		mContainerPrinterHead2.setVisibility(visibleExt2 ? View.VISIBLE : View.GONE);
		mLlExt2.setVisibility(visibleExt2 ? View.VISIBLE : View.GONE);
		mIvPictoPrinterHead2.setVisibility(visibleExt2 ? View.VISIBLE : View.GONE);
		mTvToastPrinterHead2.setVisibility(visibleExt2 ? View.VISIBLE : View.GONE);

		mContainerPrinterHead3.setVisibility(visibleExt3 ? View.VISIBLE : View.GONE);
		mLlExt3.setVisibility(visibleExt3 ? View.VISIBLE : View.GONE);
		mIvPictoPrinterHead3.setVisibility(visibleExt3 ? View.VISIBLE : View.GONE);
		mTvToastPrinterHead3.setVisibility(visibleExt3 ? View.VISIBLE : View.GONE);

		// Update picto
		mIvPictoPrinterHead0.setImageResource(getPictoDrawable(0));
		mIvPictoPrinterHead1.setImageResource(getPictoDrawable(1));
		mIvPictoPrinterHead2.setImageResource(getPictoDrawable(2));
		mIvPictoPrinterHead3.setImageResource(getPictoDrawable(3));
	}

	/**
	 * The layout must declare R.id.container, the three confirmation views and the named views of
	 * all four slots for this fragment's display indexes.
	 */
	@LayoutRes
	protected abstract int getLayout();

	/**
	 * Offset from slot to display index; it also decides which head numbers setExtCount shows.
	 */
	protected abstract int getRealStartIndex();
	/**
	 * Command string sent with the new temperature; onTimerFinished passes the local slot 0..3,
	 * not the display index.
	 */
	protected abstract String getTemperatureCommandFor(int index);
}

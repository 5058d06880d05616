/*
 * Shows the printer control screen: a jog pad whose moves and homing go through AxisControlTool,
 * one target slider per tool plus bed and fan sliders, and tool, extrusion, rate and offset
 * commands. onCreateView builds the views and onViewCreated wires the listeners, then applies the
 * stored values and state. The public setters store values in the fields and redraw only once the
 * views exist, so callers may use them before the screen is built. Every command is wrapped in a
 * Runnable and handed to CommandExecutor, with the context and values read beforehand on the
 * calling thread.
 */
package fr.braratec.octodroid.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.AxisControlTool;
import fr.braratec.octodroid.ui.view.joystick.JoystickBearing;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.printoid.wear.ui.ThemeManager;

/**
 * Dashboard quarter with the jog pad (served by AxisControlTool) and the targets of the tools,
 * the heated bed and the fan. Each change of a target is sent to the server. Below them: the tool
 * choice (several extruders), extrusion and retraction, feed and flow rates, bed and tool offsets
 * (the tool offset goes to the chosen tool) and motors off.
 */
public class FragmentControl extends OctoFragmentImpl implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Number of tool rows built in onCreateView; extruders beyond this have no slider, label or
     * radio button, and the per-tool arrays are sized by it.
     */
    public static final int TOOLS = 10;

    // ----------------------------------------------------------------------------------------------------
    // MEMBERS
    // ----------------------------------------------------------------------------------------------------

    private View mViewGroupRoot;
    /**
     * Its checked button picks the jog step through getBearing.
     */
    private RadioGroup mRgDistance;
    private Button mBtnXLeft, mBtnXRight, mBtnYUp, mBtnYDown, mBtnZUp, mBtnZDown, mBtnHomeXY, mBtnHomeZ;
    /**
     * The tool arrays are filled in onCreateView; until then their elements are null, which the
     * setters check before touching a slider.
     */
    private final TextView[] mTvTools = new TextView[TOOLS];
    private final SeekBar[] mSbTools = new SeekBar[TOOLS];
    private View mLlBed;
    private TextView mTvBed;
    private SeekBar mSbBed;
    private TextView mTvFan;
    private SeekBar mSbFan;
    private final RadioButton[] mRbTools = new RadioButton[TOOLS];
    private EditText mEtLength, mEtFeedrate, mEtFlowrate, mEtBedOffset, mEtToolOffset;
    private Button mBtnExtrude, mBtnRetract, mBtnFeedrate, mBtnFlowrate, mBtnBedOffset, mBtnToolOffset, mBtnMotorsOff;

    /**
     * Default maximum target of each tool until setMaxPrinterHead replaces it; it is the slider
     * range and the clamp limit in incrementExtTemperature.
     */
    private final int[] mMaxHeads = {300, 300, 300, 300, 300, 300, 300, 300, 300, 300};
    /**
     * Targets are kept as floats and rounded only for display, slider progress and sending, so
     * 200.6 shows and is sent as 201.
     */
    private final float[] mTargetHeads = new float[TOOLS];
    /**
     * Default maximum bed target until setMaxHotBed replaces it.
     */
    private int mMaxBed = 120;
    private float mTargetBed;
    /** Fan speed in percent, 0 to 100. */
    private int mFanSpeed;
    /**
     * When false, refreshViews hides the whole bed row.
     */
    private boolean mHotBedEnabled = true;
    /**
     * Tools with an index below this count are shown; the tool radio buttons appear only when it
     * is above 1.
     */
    private int mExtrudersCount = 1;
    /**
     * Kept so that onViewCreated can apply a state that arrived before the views existed; the
     * default leaves every control disabled.
     */
    private String mState = "Disconnected";
    /**
     * Index of the chosen tool, changed only by a tap on a tool radio button; the tool offset is
     * sent to it.
     */
    private int mSelectedTool;

    private AxisControlTool mAxisControl;

    // ----------------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ----------------------------------------------------------------------------------------------------

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The views are only looked up here; listeners, ranges and values are set in
        // onViewCreated.
        final View v = inflater.inflate(R.layout.fragment_control, container, false);

        mViewGroupRoot = v.findViewById(R.id.viewGroup_root_control);
        mRgDistance = (RadioGroup) v.findViewById(R.id.rg_control_distance);
        mBtnXLeft = (Button) v.findViewById(R.id.btn_control_x_left);
        mBtnXRight = (Button) v.findViewById(R.id.btn_control_x_right);
        mBtnYUp = (Button) v.findViewById(R.id.btn_control_y_up);
        mBtnYDown = (Button) v.findViewById(R.id.btn_control_y_down);
        mBtnZUp = (Button) v.findViewById(R.id.btn_control_z_up);
        mBtnZDown = (Button) v.findViewById(R.id.btn_control_z_down);
        mBtnHomeXY = (Button) v.findViewById(R.id.btn_control_home_xy);
        mBtnHomeZ = (Button) v.findViewById(R.id.btn_control_home_z);
        mLlBed = v.findViewById(R.id.ll_control_bed);
        mTvBed = (TextView) v.findViewById(R.id.tv_control_bed);
        mSbBed = (SeekBar) v.findViewById(R.id.sb_control_bed);
        mTvFan = (TextView) v.findViewById(R.id.tv_control_fan);
        mSbFan = (SeekBar) v.findViewById(R.id.sb_control_fan);
        mEtLength = (EditText) v.findViewById(R.id.et_control_length);
        mEtFeedrate = (EditText) v.findViewById(R.id.et_control_feedrate);
        mEtFlowrate = (EditText) v.findViewById(R.id.et_control_flowrate);
        mEtBedOffset = (EditText) v.findViewById(R.id.et_control_bed_offset);
        mEtToolOffset = (EditText) v.findViewById(R.id.et_control_tool_offset);
        mBtnExtrude = (Button) v.findViewById(R.id.btn_control_extrude);
        mBtnRetract = (Button) v.findViewById(R.id.btn_control_retract);
        mBtnFeedrate = (Button) v.findViewById(R.id.btn_control_feedrate);
        mBtnFlowrate = (Button) v.findViewById(R.id.btn_control_flowrate);
        mBtnBedOffset = (Button) v.findViewById(R.id.btn_control_bed_offset);
        mBtnToolOffset = (Button) v.findViewById(R.id.btn_control_tool_offset);
        mBtnMotorsOff = (Button) v.findViewById(R.id.btn_control_motors_off);

        // One label and one slider per tool, built here since the count is only known at run time.
        final LinearLayout tools = (LinearLayout) v.findViewById(R.id.ll_control_tools);
        // All TOOLS rows are always built and refreshViews hides the ones beyond the extruder
        // count, so a later count change needs no rebuild.
        for(int i = 0; i < TOOLS; i++)
        {
            mTvTools[i] = new TextView(getContext());
            mSbTools[i] = new SeekBar(getContext());
            tools.addView(mTvTools[i]);
            tools.addView(mSbTools[i]);
        }
        final RadioGroup choice = (RadioGroup) v.findViewById(R.id.rg_control_tools);
        for(int i = 0; i < TOOLS; i++)
        {
            mRbTools[i] = new RadioButton(getContext());
            // Labels are zero-based, matching the tool index sent to the server.
            mRbTools[i].setText(getString(R.string.tools_control_tool, i));
            choice.addView(mRbTools[i]);
        }
        // Matches the default mSelectedTool of 0.
        mRbTools[0].setChecked(true);

        // Built on the application context, so it does not hold on to the activity.
        mAxisControl = new AxisControlTool(getContext().getApplicationContext());

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        for(Button b : new Button[] {mBtnXLeft, mBtnXRight, mBtnYUp, mBtnYDown, mBtnZUp, mBtnZDown, mBtnHomeXY, mBtnHomeZ,
                                     mBtnExtrude, mBtnRetract, mBtnFeedrate, mBtnFlowrate, mBtnBedOffset, mBtnToolOffset, mBtnMotorsOff})
        {
            b.setOnClickListener(this);
        }
        for(RadioButton rb : mRbTools)
        {
            rb.setOnClickListener(this);
        }
        for(SeekBar sb : mSbTools)
        {
            sb.setOnSeekBarChangeListener(this);
        }
        mSbBed.setOnSeekBarChangeListener(this);
        // The fan range is set before refreshViews applies mFanSpeed, which would otherwise be
        // clamped to the slider's default maximum.
        mSbFan.setMax(100);
        mSbFan.setOnSeekBarChangeListener(this);

        // Pushes values stored by setters called before the views existed; refreshViews also calls
        // refreshLabels.
        refreshViews();
        // Applies the stored state now that the guards in setPrinterState pass.
        setPrinterState(mState);
        initTemperatureSlidersViewColors();
    }

    // ----------------------------------------------------------------------------------------------------
    // JOG PAD
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onClick(final View v)
    {
        // Tool radio buttons are checked first, then the tool command buttons; any other click is
        // a jog pad button.
        for(int i = 0; i < TOOLS; i++)
        {
            if(v == mRbTools[i])
            {
                // The index is stored before the activity is told, so a tool offset sent
                // afterwards goes to this tool.
                mSelectedTool = i;
                ((MainActivity) getActivity()).selectTool(i);
                return;
            }
        }
        if(v == mBtnExtrude || v == mBtnRetract || v == mBtnFeedrate || v == mBtnFlowrate || v == mBtnBedOffset || v == mBtnToolOffset || v == mBtnMotorsOff)
        {
            onToolClick(v);
            return;
        }

        // The step is computed on the calling thread from the checked distance button; homing
        // ignores it.
        final float distance = mAxisControl.computeMove(getBearing());

        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if(v == mBtnXLeft) mAxisControl.xLeft(distance);
                else if(v == mBtnXRight) mAxisControl.xRight(distance);
                else if(v == mBtnYUp) mAxisControl.yUp(distance);
                else if(v == mBtnYDown) mAxisControl.yDown(distance);
                else if(v == mBtnZUp) mAxisControl.zUp(distance);
                else if(v == mBtnZDown) mAxisControl.zDown(distance);
                else if(v == mBtnHomeXY) mAxisControl.xyHome();
                else if(v == mBtnHomeZ) mAxisControl.zHome();
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------
    // TOOLS
    // ----------------------------------------------------------------------------------------------------

    /**
     * Sends what the button stands for with the number of its field; a field without a number
     * shows why and nothing is sent.
     */
    private void onToolClick(final View v)
    {
        // Feedrate, flowrate and the two offsets read their own field; extrude, retract and motors
        // off fall through to the length field.
        final EditText field = v == mBtnFeedrate ? mEtFeedrate : v == mBtnFlowrate ? mEtFlowrate
                               : v == mBtnBedOffset ? mEtBedOffset : v == mBtnToolOffset ? mEtToolOffset : mEtLength;
        // Motors off needs no number, so a dummy value keeps an empty length field from blocking
        // it.
        final Double value = v == mBtnMotorsOff ? Double.valueOf(0) : readNumber(field);
        // readNumber has already put an error on the field.
        if(value == null)
        {
            return;
        }

        final Context context = getAppContext();
        // Copied now so a later tap on another tool does not change where this offset goes.
        final int tool = mSelectedTool;
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // String.valueOf on a Double gives a decimal form: a length of 5 is sent as "5.0"
                // to extrude and "-5.0" to retract.
                if(v == mBtnExtrude) ApiSend.extrude(context, String.valueOf(value));
                else if(v == mBtnRetract) ApiSend.extrude(context, String.valueOf(-value));
                else if(v == mBtnFeedrate) ApiSend.setFeedrate(context, (int) Math.round(value));
                else if(v == mBtnFlowrate) ApiSend.setFlowrate(context, (int) Math.round(value));
                else if(v == mBtnBedOffset) ApiSend.setBedOffset(context, String.valueOf(value));
                else if(v == mBtnToolOffset) ApiSend.setExtOffset(context, tool, String.valueOf(value));
                else ApiSend.stopMotors(context);
            }
        });
    }

    /**
     * @return the number the field holds, or null once the field tells that it needs one.
     */
    static Double readNumber(EditText field)
    {
        try
        {
            // Surrounding spaces are trimmed; an empty field throws like any other non-number and
            // is marked on the field.
            return Double.valueOf(field.getText().toString().trim());
        }
        catch(NumberFormatException e)
        {
            field.setError(field.getContext().getString(R.string.tools_not_a_number));
            return null;
        }
    }

    private JoystickBearing getBearing()
    {
        final int checked = mRgDistance.getCheckedRadioButtonId();

        // Any other checked id, including none (-1), falls back to SECOND.
        if(checked == R.id.rb_control_distance_01) return JoystickBearing.FIRST;
        if(checked == R.id.rb_control_distance_10) return JoystickBearing.THIRD;
        if(checked == R.id.rb_control_distance_100) return JoystickBearing.FOURTH;
        return JoystickBearing.SECOND;
    }

    // ----------------------------------------------------------------------------------------------------
    // SLIDERS
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Programmatic setProgress calls also reach here; skipping them keeps the float targets
        // from being replaced by rounded progress.
        if(fromUser)
        {
            for(int i = 0; i < TOOLS; i++)
            {
                if(seekBar == mSbTools[i]) mTargetHeads[i] = progress;
            }
            if(seekBar == mSbBed) mTargetBed = progress;
            if(seekBar == mSbFan) mFanSpeed = progress;
            // Labels follow the finger live, while the value is sent only in onStopTrackingTouch.
            refreshLabels();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // The target is sent once the finger leaves the slider.
        for(int i = 0; i < TOOLS; i++)
        {
            // Each tool slider sends only its own tool's target.
            if(seekBar == mSbTools[i]) sendExtTemperature(i);
        }
        if(seekBar == mSbBed) sendBedTemperature();
        if(seekBar == mSbFan) sendFanSpeed();
    }

    // ----------------------------------------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------------------------------------

    public void setMaxPrinterHead(int tool, int max)
    {
        // The new maximum becomes the slider range and is also shown in the tool's label; the
        // index must be below TOOLS.
        mMaxHeads[tool] = max;
        refreshViews();
    }

    public void setMaxHotBed(int max)
    {
        mMaxBed = max;
        refreshViews();
    }

    public void enableHotBed(boolean enable)
    {
        mHotBedEnabled = enable;
        refreshViews();
    }

    public void setExtruderCounts(int count)
    {
        mExtrudersCount = count;
        refreshViews();
    }

    /**
     * The label always shows the new target; the slider follows it only when moveSlider is set.
     */
    public void setTargetPrinterHead(int tool, float target, boolean moveSlider)
    {
        // The stored target changes even before the views exist and is applied by refreshViews
        // later.
        mTargetHeads[tool] = target;
        if(moveSlider && mSbTools[tool] != null)
        {
            // This programmatic change reaches onProgressChanged with fromUser false, so the float
            // target just stored is kept.
            mSbTools[tool].setProgress(Math.round(target));
        }
        refreshLabels();
    }

    public void setTargetHotBed(float target, boolean moveSlider)
    {
        mTargetBed = target;
        if(moveSlider && mSbBed != null)
        {
            mSbBed.setProgress(Math.round(target));
        }
        refreshLabels();
    }

    /**
     * Adds value (in percent, may be negative) to the fan speed, kept within 0 and 100, and sends it.
     */
    public void incrementFan(int value)
    {
        // Example: at 95 percent, adding 10 gives 105, clamped to 100, which sendFanSpeed turns
        // into 255.
        mFanSpeed = Math.max(0, Math.min(100, mFanSpeed + value));
        if(mSbFan != null) mSbFan.setProgress(mFanSpeed);
        refreshLabels();
        sendFanSpeed();
    }

    /**
     * Adds value (in degrees, may be negative) to the target of the tool, kept within 0 and its
     * maximum, and sends it.
     */
    public void incrementExtTemperature(int tool, int value)
    {
        // The current target is rounded before adding: 200.4 plus 5 gives 205; 100 minus 250 gives
        // -150, clamped to 0; the result is capped at this tool's maximum.
        setTargetPrinterHead(tool, Math.max(0, Math.min(mMaxHeads[tool], Math.round(mTargetHeads[tool]) + value)), true);
        sendExtTemperature(tool);
    }

    public void incrementBedTemperature(int value)
    {
        // Same rounding and clamping as for the tools, with the bed maximum as upper bound.
        setTargetHotBed(Math.max(0, Math.min(mMaxBed, Math.round(mTargetBed) + value)), true);
        sendBedTemperature();
    }

    /**
     * Gives the sliders the colours of the current theme.
     */
    public void initTemperatureSlidersViewColors()
    {
        // The theme is applied to the whole root view, not only to the sliders.
        if(isAvailable() && mViewGroupRoot != null)
        {
            ThemeManager.applyTheme(getContext(), mViewGroupRoot, AppConfig.getThemeIndex());
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // PRIVATE
    // ----------------------------------------------------------------------------------------------------

    private void sendExtTemperature(final int tool)
    {
        // The context and rounded target are read now, so the Runnable sends the value of the
        // moment of the call.
        final Context context = getAppContext();
        final String target = String.valueOf(Math.round(mTargetHeads[tool]));
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiSend.setExtTemperature(context, tool, target);
            }
        });
    }

    private void sendBedTemperature()
    {
        final Context context = getAppContext();
        final String target = String.valueOf(Math.round(mTargetBed));
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ApiSend.setBedTemperature(context, target);
            }
        });
    }

    private void sendFanSpeed()
    {
        final Context context = getAppContext();
        // M106 takes 0 to 255.
        final int speed = Math.round(mFanSpeed * 255f / 100f);
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The fan index is always 0 here.
                ApiSend.setFanSpeed(context, 0, speed);
            }
        });
    }

    private Context getAppContext()
    {
        // Null once the fragment is no longer attached to a context.
        return getContext() != null ? getContext().getApplicationContext() : null;
    }

    private void refreshViews()
    {
        // Before onCreateView the views are null; the stored values are applied when onViewCreated
        // calls this.
        if(mSbBed == null)
        {
            return;
        }

        for(int i = 0; i < TOOLS; i++)
        {
            final int visibility = i < mExtrudersCount ? View.VISIBLE : View.GONE;
            mTvTools[i].setVisibility(visibility);
            mSbTools[i].setVisibility(visibility);
            // The maximum is set before the progress, which the slider would otherwise clamp to
            // the old maximum.
            mSbTools[i].setMax(mMaxHeads[i]);
            mSbTools[i].setProgress(Math.round(mTargetHeads[i]));
            // With a single extruder no radio button is shown; otherwise only those of the visible
            // tools.
            mRbTools[i].setVisibility(mExtrudersCount > 1 ? visibility : View.GONE);
        }

        mLlBed.setVisibility(mHotBedEnabled ? View.VISIBLE : View.GONE);
        mSbBed.setMax(mMaxBed);
        mSbBed.setProgress(Math.round(mTargetBed));
        mSbFan.setProgress(mFanSpeed);

        refreshLabels();
    }

    private void refreshLabels()
    {
        // Labels use getString, so they are updated only while the views exist and isAvailable is
        // true.
        if(mTvBed == null || !isAvailable())
        {
            return;
        }

        for(int i = 0; i < TOOLS; i++)
        {
            // Labels of hidden tools are written as well, so they are already right when the
            // extruder count grows.
            mTvTools[i].setText(getString(R.string.screens_control_tool, i, Math.round(mTargetHeads[i]), mMaxHeads[i]));
        }
        mTvBed.setText(getString(R.string.screens_control_bed, Math.round(mTargetBed), mMaxBed));
        mTvFan.setText(getString(R.string.screens_control_fan, mFanSpeed));
    }

    // ----------------------------------------------------------------------------------------------------
    // PRINTER
    // ----------------------------------------------------------------------------------------------------

    /**
     * The jog pad, tool choice, extrusion and motors off are usable while the printer is idle
     * (Operational or Paused); the targets, rates and offsets while it is connected.
     */
    @Override
    public void setPrinterState(String state)
    {
        // Stored before the guard so onViewCreated can apply it later.
        mState = state;

        if(mSbBed == null || !isAvailable())
        {
            return;
        }

        // Only these three state strings count; any other string, such as the default
        // "Disconnected", disables every control.
        final boolean connected = "Operational".equals(state) || "Printing".equals(state) || "Paused".equals(state);
        // While printing, the sliders, rates and offsets stay usable but the jog pad, tool choice,
        // extrusion and motors off do not.
        final boolean jog = "Operational".equals(state) || "Paused".equals(state);

        for(Button b : new Button[] {mBtnXLeft, mBtnXRight, mBtnYUp, mBtnYDown, mBtnZUp, mBtnZDown, mBtnHomeXY, mBtnHomeZ,
                                     mBtnExtrude, mBtnRetract, mBtnMotorsOff})
        {
            b.setEnabled(jog);
        }
        for(RadioButton rb : mRbTools)
        {
            rb.setEnabled(jog);
        }
        for(SeekBar sb : mSbTools)
        {
            sb.setEnabled(connected);
        }
        for(Button b : new Button[] {mBtnFeedrate, mBtnFlowrate, mBtnBedOffset, mBtnToolOffset})
        {
            b.setEnabled(connected);
        }
        mSbBed.setEnabled(connected);
        mSbFan.setEnabled(connected);
    }
}

/*
 * Turns taps on a watch jog pad into printer commands sent through the host activity's messenger,
 * with a vibration on every tap. Each X, Y and Z button maps to a direction word, and the
 * inversion flags from setInvertions swap each axis pair at tap time. The home, extrude and
 * retract buttons send fixed commands. setPrinterState enables all ten controls only in the
 * operational, sending-to-SD and paused states and disables them otherwise. Like the state itself,
 * it can arrive before the view exists and is then replayed in onViewCreated.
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

import fr.braratec.printoid.wear.MainWearActivity;
import fr.braratec.printoid.wear.R;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessageSender;

public class FragmentJog extends FragmentWear implements View.OnClickListener, WearMessagePath {

    private MainWearActivity mParent;

    private ViewGroup mContainer;
    private ImageView mIvXLeft;
    private ImageView mIvXRight;
    private ImageView mIvYUp;
    private ImageView mIvYDown;
    private ImageView mIvZUp;
    private ImageView mIvZDown;
    private ImageView mIvHomeXY;
    private ImageView mIvHomeZ;
    private ImageView mIvExtrude;
    private ImageView mIvRetract;

    private String mPrinterState;
    private Vibration mVibration;

    /**
     * Read at every tap, so a change from setInvertions applies on the next press without touching
     * the views.
     */
    private boolean mInvertX;
    private boolean mInvertY;
    private boolean mInvertZ;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mParent = (MainWearActivity)getActivity();
        mVibration = new Vibration(getActivity());
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wear_fragment_jog, container, false);

        mContainer  = (ViewGroup)view.findViewById(R.id.container);
        mIvXLeft    = (ImageView)view.findViewById(R.id.iv_control_x_left);
        mIvXRight   = (ImageView)view.findViewById(R.id.iv_control_x_right);
        mIvYUp      = (ImageView)view.findViewById(R.id.iv_control_y_up);
        mIvYDown    = (ImageView)view.findViewById(R.id.iv_control_y_down);
        mIvZUp      = (ImageView)view.findViewById(R.id.iv_control_z_up);
        mIvZDown    = (ImageView)view.findViewById(R.id.iv_control_z_down);
        mIvHomeXY   = (ImageView)view.findViewById(R.id.iv_control_home_xy);
        mIvHomeZ    = (ImageView)view.findViewById(R.id.iv_control_home_z);
        mIvExtrude  = (ImageView)view.findViewById(R.id.iv_extrude);
        mIvRetract  = (ImageView)view.findViewById(R.id.iv_retract);

        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIvXLeft.setOnClickListener(this);
        mIvXRight.setOnClickListener(this);
        mIvYUp.setOnClickListener(this);
        mIvYDown.setOnClickListener(this);
        mIvZUp.setOnClickListener(this);
        mIvZDown.setOnClickListener(this);
        mIvHomeXY.setOnClickListener(this);
        mIvHomeZ.setOnClickListener(this);
        mIvExtrude.setOnClickListener(this);
        mIvRetract.setOnClickListener(this);

        // Reapplies a state received before the views existed, so the buttons do not start out in
        // the wrong enabled state.
        if (!TextUtils.isEmpty(mPrinterState)) {
            setPrinterState(mPrinterState);
        }

        ThemeManager.applyTheme(getActivity(), mContainer, mParent.getThemeIndex());
    }

    @Override public void onClick(View v) {
        // Vibrates for every click before dispatch, including a click that matches no button.
        mVibration.normal();

        // With mInvertX true, tapping left sends "right", and tapping right sends "left".
        if (v.equals(mIvXLeft)) {
            if (!mInvertX) {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "left");
            }
            else {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "right");
            }
        }
        else if (v.equals(mIvXRight)) {
            if (!mInvertX) {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "right");
            }
            else {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "left");
            }
        }
        else if (v.equals(mIvYUp)) {
            if (!mInvertY) {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "up");
            }
            else {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "down");
            }
        }
        else if (v.equals(mIvYDown)) {
            if (!mInvertY) {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "down");
            }
            else {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "up");
            }
        }
        else if (v.equals(mIvZUp)) {
            // The Z axis uses "top" and "bottom", which keeps it distinct from the "up" and "down"
            // words used for Y.
            if (!mInvertZ) {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "top");
            }
            else {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "bottom");
            }
        }
        else if (v.equals(mIvZDown)) {
            if (!mInvertZ) {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "bottom");
            }
            else {
                WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "top");
            }
        }
        else if (v.equals(mIvHomeXY)) {
            // Homing, extrude and retract ignore the inversion flags and always send the same
            // command.
            WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "home_xy");
        }
        else if (v.equals(mIvHomeZ)) {
            WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "home_z");
        }
        else if (v.equals(mIvExtrude)) {
            WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "extrude");
        }
        else if (v.equals(mIvRetract)) {
            WearMessageSender.sendJogCommandMessage(mParent.getMessenger(), "retract");
        }
    }

    @Override public void setPrinterState(@NonNull String state) {
        // state must not be null, because switching on a null String throws a
        // NullPointerException.
        mPrinterState = state;

        // Checking mIvXLeft stands in for all the buttons, since onCreateView finds them together.
        if (!isAdded() || mIvXLeft == null) {
            return;
        }

        // Java matches case labels wherever default is written. So "Operational", "Sending file to
        // SD" and "Paused" still reach the enabling branch, while "Printing", the listed error
        // states and any unknown string disable every control.
        switch (state) {
            case "Printing":
            case "Closed":
            case "Disconnected":
            case "Printer connection error":
            default:
                mIvXLeft.setEnabled(false);
                mIvXRight.setEnabled(false);
                mIvYUp.setEnabled(false);
                mIvYDown.setEnabled(false);
                mIvZUp.setEnabled(false);
                mIvZDown.setEnabled(false);
                mIvHomeXY.setEnabled(false);
                mIvHomeZ.setEnabled(false);
                mIvExtrude.setEnabled(false);
                mIvRetract.setEnabled(false);
                break;

            case "Operational":
            case "Sending file to SD":
            case "Paused":
                mIvXLeft.setEnabled(true);
                mIvXRight.setEnabled(true);
                mIvYUp.setEnabled(true);
                mIvYDown.setEnabled(true);
                mIvZUp.setEnabled(true);
                mIvZDown.setEnabled(true);
                mIvHomeXY.setEnabled(true);
                mIvHomeZ.setEnabled(true);
                mIvExtrude.setEnabled(true);
                mIvRetract.setEnabled(true);
                break;
        }
    }

    /**
     * Only stores the flags. onClick reads them on each press.
     */
    public void setInvertions(boolean invertX, boolean invertY, boolean invertZ) {
        mInvertX = invertX;
        mInvertY = invertY;
        mInvertZ = invertZ;
    }
}

/*
 * Turns jog presses into printer axis commands: each method logs an analytics event naming the
 * action, then sends either a signed distance for one axis or a homing request through ApiSend.
 * For each axis, the invert setting in AppConfig chooses the sign. With inversion on, a press
 * flips both the sent sign and the logged label. computeMove maps a joystick bearing to a step
 * size that callers can pass to the move methods.
 */
package fr.braratec.octodroid.tool;

import android.content.Context;

import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.view.joystick.JoystickBearing;

public class AxisControlTool
{
    /**
     * Passed unchanged to every ApiSend call.
     */
    private Context context;

    public AxisControlTool(Context context)
    {
        this.context = context;
    }


    /**
     * Left sends a negative X distance unless X is inverted. Example: value 10 gives "-10.0"
     * normally and "10.0" inverted.
     */
    public void xLeft(float value)
    {
        if(!AppConfig.isEnableInvertX())
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "x_left");
            // The sign is prepended as text, so value is expected to be a positive magnitude.
            ApiSend.goX(context, "-" + String.valueOf(value));
        }
        else
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "x_right_inverted");
            ApiSend.goX(context, String.valueOf(value));
        }

    }


    /**
     * Mirror of xLeft: positive normally, negative when X is inverted, with the label naming the
     * direction actually sent.
     */
    public void xRight(float value)
    {
        if(!AppConfig.isEnableInvertX())
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "x_right");
            ApiSend.goX(context, String.valueOf(value));
        }
        else
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "x_left_inverted");
            ApiSend.goX(context, "-" + String.valueOf(value));
        }
    }


    /**
     * Up on Y is sent as a negative distance, the opposite of Z, where up is positive.
     */
    public void yUp(float value)
    {
        if(!AppConfig.isEnableInvertY())
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "y_up");
            ApiSend.goY(context, "-" + String.valueOf(value));
        }
        else
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "y_down_inverted");
            ApiSend.goY(context, String.valueOf(value));
        }
    }


    public void yDown(float value)
    {
        if(!AppConfig.isEnableInvertY())
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "y_down");
            ApiSend.goY(context, String.valueOf(value));
        }
        else
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "y_up_inverted");
            ApiSend.goY(context, "-" + String.valueOf(value));
        }
    }


    /**
     * Up on Z sends a positive distance; with inversion it sends a negative one and logs
     * z_down_inverted.
     */
    public void zUp(float value)
    {
        if(!AppConfig.isEnableInvertZ())
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "z_up");
            ApiSend.goZ(context, String.valueOf(value));
        }
        else
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "z_down_inverted");
            ApiSend.goZ(context, "-" + String.valueOf(value));
        }

    }


    /**
     * Down on Z is negative unless Z is inverted.
     */
    public void zDown(float value)
    {
        if(!AppConfig.isEnableInvertZ())
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "z_down");
            ApiSend.goZ(context, "-" + String.valueOf(value));
        }
        else
        {
            AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "z_up_inverted");
            ApiSend.goZ(context, String.valueOf(value));
        }
    }


    /**
     * Homes X and Y together. The other home methods follow the same log-then-send pattern for
     * their own axes.
     */
    public void xyHome()
    {
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "xy_home");
        ApiSend.goHomeXY(context);
    }


    public void xyzHome()
    {
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "xyz_home");
        ApiSend.goHomeXYZ(context);
    }


    public void xHome()
    {
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "x_home");
        ApiSend.goHomeX(context);
    }


    public void yHome()
    {
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "y_home");
        ApiSend.goHomeY(context);
    }


    public void zHome()
    {
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.UI_ACTION, AnalyticsHelper$ItemCategory.BUTTON_CLICKED, "z_home");
        ApiSend.goHomeZ(context);
    }



    /**
     * Compute motor move
     *
     * @param bearing
     * @return the real move order
     */
    public float computeMove(JoystickBearing bearing)
    {
        float distance = 0F;

        switch (bearing)
        {
            case FIRST:
                distance = 0.1F;
                break;

            case SECOND:
                distance = 1F;
                break;

            case THIRD:
                distance = 10F;
                break;

            case FOURTH:
                distance = 100F;
                break;
        }

        return distance;
    }
}

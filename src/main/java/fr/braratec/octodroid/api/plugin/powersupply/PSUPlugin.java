/*
 * Power-supply control through the server's PSU Control plugin. PowerPlugin does the requests and
 * the confirmation dialog; this class supplies the command names, the API path, the reply field
 * that tells the state, and the shared Memory object to update.
 */
package fr.braratec.octodroid.api.plugin.powersupply;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Memory;

import org.json.JSONObject;

/**
 * Power supply of the printer, switched through the PSU Control plugin of the server. Its state is
 * kept in Memory.PSUPlugin.psu.
 */
public class PSUPlugin extends PowerPlugin
{
    public PSUPlugin(@NonNull final Context context)
    {
        // These are the state, on and off command names, in the order that PowerPlugin expects.
        super(context, "getPSUState", "turnPSUOn", "turnPSUOff");
    }

    @Override
    public String getPluginPath()
    {
        return "plugin/psucontrol";
    }

    @Override
    protected State state()
    {
        return Memory.PSUPlugin.psu;
    }

    @Override
    protected boolean isOn(@NonNull JSONObject reply)
    {
        // A reply without "isPSUOn", or with a non-boolean value there, reads as off.
        return reply.optBoolean("isPSUOn", false);
    }

    /**
     * Switches the power supply on, or off after the user confirms.
     */
    public void togglePSUSafe(@NonNull final Activity activity)
    {
        toggleSafe(activity, R.string.psu_off_confirm_title, R.string.psu_off_confirm_msg);
    }

    /**
     * What the app knows of the power supply.
     */
    public static class PSU extends State
    {
    }
}

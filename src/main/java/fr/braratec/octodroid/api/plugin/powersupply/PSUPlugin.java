package fr.braratec.octodroid.api.plugin.powersupply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Api$CommandType;
import fr.braratec.octodroid.api.Api$Result;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.plugin.AbstractPlugin;
import fr.braratec.printoid.wear.api.CommandExecutor;

import org.json.JSONObject;

/**
 * Power supply of the printer, switched through the PSU Control plugin of the server. Its state is
 * kept in Memory.PSUPlugin.psu.
 */
public class PSUPlugin extends AbstractPlugin
{
    public PSUPlugin(@NonNull final Context context)
    {
        super(context);
    }

    @Override
    public boolean isAvailable()
    {
        return refresh();
    }

    @Override
    public String getPluginPath()
    {
        return "plugin/psucontrol";
    }

    /**
     * Reads the state of the power supply into Memory.PSUPlugin.psu (network call).
     *
     * @return true when the plugin answered.
     */
    public boolean refresh()
    {
        final Api$Result result = send("{\"command\": \"getPSUState\"}");
        boolean on = false;
        if (result.success)
        {
            try
            {
                on = new JSONObject(result.extraMessage).optBoolean("isPSUOn", false);
            }
            catch (Exception e)
            {
                Memory.PSUPlugin.psu.set(false, false);
                return false;
            }
        }
        Memory.PSUPlugin.psu.set(result.success, on);
        return result.success;
    }

    /**
     * Switches the power supply on, or off after the user confirms (a print would stop).
     */
    public void togglePSUSafe(@NonNull final Activity activity)
    {
        if (!Memory.PSUPlugin.psu.isON())
        {
            switchTo(true);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.psu_off_confirm_title)
                .setMessage(R.string.psu_off_confirm_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switchTo(false);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void switchTo(final boolean on)
    {
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                send(on ? "{\"command\": \"turnPSUOn\"}" : "{\"command\": \"turnPSUOff\"}");
                refresh();
            }
        });
    }

    private Api$Result send(String body)
    {
        return Api.sendRequest(mContext, Memory$User.getIp(), Memory$User.getApiKey(), getPluginPath(), body, false, false, Api$CommandType.POST);
    }

    /**
     * What the app knows of the power supply.
     */
    public static class PSU
    {
        private volatile boolean mAvailable = false;
        private volatile boolean mOn        = false;

        public boolean isAvailable()
        {
            return mAvailable;
        }

        public boolean isON()
        {
            return mOn;
        }

        public void set(boolean available, boolean on)
        {
            mAvailable = available;
            mOn        = on;
        }

        public void clear()
        {
            set(false, false);
        }
    }
}

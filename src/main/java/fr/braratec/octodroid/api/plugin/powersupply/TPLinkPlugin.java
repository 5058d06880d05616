package fr.braratec.octodroid.api.plugin.powersupply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Api$CommandType;
import fr.braratec.octodroid.api.Api$Response;
import fr.braratec.octodroid.api.Api$Result;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.plugin.AbstractPlugin;
import fr.braratec.printoid.wear.api.CommandExecutor;

import org.json.JSONObject;

/**
 * Power supply of the printer, switched through the TPLink Control plugin of the server. Its state is
 * kept in Memory.TPLinkPlugin.tpLink.
 */
public class TPLinkPlugin extends AbstractPlugin
{
    public TPLinkPlugin(@NonNull final Context context)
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
        return "plugin/tplinksmartplug";
    }

    /**
     * Reads the state of the plug into Memory.TPLinkPlugin.tpLink (network call).
     *
     * @return true when the plugin answered.
     */
    public boolean refresh()
    {
        final Api$Result result = send("checkStatus");
        boolean on = false;
        if (result.success)
        {
            try
            {
                on = "on".equals(new JSONObject(result.extraMessage).optString("currentState"));
            }
            catch (Exception e)
            {
                Memory.TPLinkPlugin.tpLink.set(false, false);
                return false;
            }
        }
        Memory.TPLinkPlugin.tpLink.set(result.success, on);
        return result.success;
    }

    /**
     * Switches the plug on, or off after the user confirms (a print would stop).
     */
    public void toggleTPLinkSafe(@NonNull final Activity activity)
    {
        if (!Memory.TPLinkPlugin.tpLink.isON())
        {
            switchTo(true);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tplink_off_confirm_title)
                .setMessage(R.string.tplink_off_confirm_msg)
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
                send(on ? "turnOn" : "turnOff");
                refresh();
            }
        });
    }

    /**
     * Sends a command for the first plug set up in the plugin.
     */
    private Api$Result send(String command)
    {
        final String body = "{\"command\": \"" + command + "\", \"ip\": " + JSONObject.quote(getPlugIp()) + "}";
        return Api.sendRequest(mContext, Memory$User.getIp(), Memory$User.getApiKey(), getPluginPath(), body, false, false, Api$CommandType.POST);
    }

    /**
     * @return the address of the first plug in the plugin settings of the server, "" when unknown.
     */
    private String getPlugIp()
    {
        final Api$Response response = Api.getRequest(Memory$User.getIp(), "settings", Memory$User.getApiKey(), false);
        try
        {
            return new JSONObject(response.body).getJSONObject("plugins").getJSONObject("tplinksmartplug")
                    .getJSONArray("arrSmartplugs").getJSONObject(0).optString("ip", "");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * What the app knows of the plug.
     */
    public static class TPLink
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

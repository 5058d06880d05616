/*
 * Smart-plug control through the server's TP-Link Smartplug plugin. It reuses PowerPlugin's
 * refresh and toggle flow, but every command body also names the address of the first plug
 * configured in the plugin. That address is read from the server settings on each command, so each
 * request to the plugin is preceded by a settings fetch.
 */
package fr.braratec.octodroid.api.plugin.powersupply;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.Memory;

import org.json.JSONObject;

/**
 * Smart plug of the printer, switched through the TP-Link Smartplug plugin of the server. Its
 * state is kept in Memory.TPLinkPlugin.tpLink.
 */
public class TPLinkPlugin extends PowerPlugin
{
    public TPLinkPlugin(@NonNull final Context context)
    {
        // These are the state, on and off command names expected by this plugin.
        super(context, "checkStatus", "turnOn", "turnOff");
    }

    @Override
    public String getPluginPath()
    {
        return "plugin/tplinksmartplug";
    }

    @Override
    protected State state()
    {
        return Memory.TPLinkPlugin.tpLink;
    }

    @Override
    protected boolean isOn(@NonNull JSONObject reply)
    {
        // Only the exact string "on" counts; a missing field or any other value reads as off.
        return "on".equals(reply.optString("currentState"));
    }

    /**
     * Commands name the first plug set up in the plugin.
     */
    @Override
    protected String body(String command)
    {
        // JSONObject.quote escapes the address and wraps it in quotes. An unknown address
        // therefore gives "ip": "", which keeps the body valid JSON.
        return "{\"command\": \"" + command + "\", \"ip\": " + JSONObject.quote(getPlugIp()) + "}";
    }

    /**
     * Switches the plug on, or off after the user confirms.
     */
    public void toggleTPLinkSafe(@NonNull final Activity activity)
    {
        toggleSafe(activity, R.string.tplink_off_confirm_title, R.string.tplink_off_confirm_msg);
    }

    /**
     * @return the address of the first plug in the plugin settings of the server, "" when unknown.
     */
    private String getPlugIp()
    {
        try
        {
            // Every step of this chain throws when the key is missing, the array is empty or the
            // fetch fails, and the catch below turns all those cases into "".
            return ApiDecode.fetchJson("settings").getJSONObject("plugins").getJSONObject("tplinksmartplug")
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
    public static class TPLink extends State
    {
    }
}

/*
 * Shared logic for plugins that switch printer power. refresh sends the state command and stores
 * "answered" and "on" in the State object from state(). toggleSafe turns the power on directly,
 * but asks for confirmation before turning it off; the switch then runs through CommandExecutor,
 * sending the command and refreshing afterwards. Subclasses provide the command names, the path,
 * the reply parsing and optionally the request body.
 */
package fr.braratec.octodroid.api.plugin.powersupply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Api$CommandType;
import fr.braratec.octodroid.api.Api$Result;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.plugin.AbstractPlugin;
import fr.braratec.printoid.wear.api.CommandExecutor;

import org.json.JSONObject;

/**
 * A plugin of the server that switches the printer's power (power supply, smart plug). Its state
 * is kept in a State object of Memory.
 */
public abstract class PowerPlugin extends AbstractPlugin
{
    /**
     * These are the command names given by the subclass: the state query, switch on and switch
     * off.
     */
    private final String mStateCommand;
    private final String mOnCommand;
    private final String mOffCommand;

    protected PowerPlugin(@NonNull final Context context, String stateCommand, String onCommand, String offCommand)
    {
        super(context);
        mStateCommand = stateCommand;
        mOnCommand    = onCommand;
        mOffCommand   = offCommand;
    }

    /** @return where the state is kept. */
    protected abstract State state();

    /** @return true when the reply to the state command says the power is on. */
    protected abstract boolean isOn(@NonNull JSONObject reply);

    /** @return the JSON body of a command. */
    protected String body(String command)
    {
        // The command is inserted without escaping; the names passed by the subclasses contain no
        // quotes. For example, "turnPSUOn" gives {"command": "turnPSUOn"}.
        return "{\"command\": \"" + command + "\"}";
    }

    @Override
    public boolean isAvailable()
    {
        // Checking availability also refreshes the stored state, so it performs a network request.
        return refresh();
    }

    /**
     * Reads the state of the power into Memory (network call).
     *
     * @return true when the plugin answered.
     */
    public boolean refresh()
    {
        // A failed request leaves on false, so the state stored below becomes (false, false).
        final Api$Result result = send(mStateCommand);
        boolean on = false;
        if (result.success)
        {
            try
            {
                // extraMessage is parsed as the JSON reply; the subclass decides which field means
                // "on".
                on = isOn(new JSONObject(result.extraMessage));
            }
            catch (Exception e)
            {
                // A reply that can't be read counts as no plugin: the state is reset and the
                // result is false, even though the request itself succeeded.
                state().set(false, false);
                return false;
            }
        }
        // Availability is tied to request success, and "on" can only be true when the request
        // succeeded.
        state().set(result.success, on);
        return result.success;
    }

    /**
     * Switches the power on, or off after the user confirms (a print would stop).
     */
    protected void toggleSafe(@NonNull final Activity activity, @StringRes int title, @StringRes int message)
    {
        // Off, or an unknown state (which is stored as off), switches on at once without a dialog.
        if (!state().isON())
        {
            switchTo(true);
            return;
        }
        // A dialog built from the activity, so this method must run on that activity's UI thread.
        // Only the positive button switches off; "no" does nothing.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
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
        // The request and the refresh run inside the Runnable passed to CommandExecutor, not on
        // the caller's thread.
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The result of the switch is ignored; the refresh that follows is what updates
                // the stored state, for success and failure alike.
                send(on ? mOnCommand : mOffCommand);
                refresh();
            }
        });
    }

    private Api$Result send(String command)
    {
        // A POST to the plugin path, using the address and API key stored in Memory$User at call
        // time; body() lets a subclass add fields.
        return Api.sendRequest(mContext, Memory$User.getIp(), Memory$User.getApiKey(), getPluginPath(), body(command), false, false, Api$CommandType.POST);
    }

    /**
     * What the app knows of the power.
     */
    public static class State
    {
        /**
         * Both values are false until the first refresh. They are volatile so that the UI can read
         * what the background refresh wrote.
         */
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

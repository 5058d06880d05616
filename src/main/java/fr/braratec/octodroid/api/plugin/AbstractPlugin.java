/*
 * Base for features that exist only when a matching plugin is installed on the server. Subclasses
 * name the plugin's API path and check for its presence; this base only holds the Context they
 * need for requests.
 */
package fr.braratec.octodroid.api.plugin;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A plugin of the server that the app can use when it is installed there.
 */
public abstract class AbstractPlugin
{
    /**
     * Passed on to request calls by subclasses; it is never null by contract.
     */
    @NonNull
    protected final Context mContext;

    protected AbstractPlugin(@NonNull final Context context)
    {
        mContext = context;
    }

    /**
     * @return true when the server has the plugin (network call: not on the UI thread).
     */
    public abstract boolean isAvailable();

    /**
     * @return the path of the plugin's API on the server.
     */
    public abstract String getPluginPath();
}

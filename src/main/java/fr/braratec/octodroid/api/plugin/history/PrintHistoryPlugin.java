/*
 * Checks whether the print history plugin answers on the current server. isAvailable joins the
 * stored IP, the fixed path from getPluginPath and the profile's SSL flag into one URL, then asks
 * Api whether that URL is reachable.
 */
package fr.braratec.octodroid.api.plugin.history;

import android.content.Context;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.plugin.AbstractPlugin;
import fr.braratec.octodroid.config.PrinterProfile;

/**
 * Print history plugin.
 */
public class PrintHistoryPlugin extends AbstractPlugin {

    /*******************
     * Public methods. *
     *******************/

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public PrintHistoryPlugin(@NonNull final Context context) {

        super(context);
    }

    @Override
    public boolean isAvailable() {

        // The path keeps its leading slash because it goes through Api.formatPathIp, unlike the
        // stats plugin.
        return Api.isURLReachable(Api.formatPathIp(Memory$User.getIp(), getPluginPath(), PrinterProfile.isEnableSSL()), true);
    }

    @Override
    public String getPluginPath() {

        return "/plugin/printhistory/history";
    }
}

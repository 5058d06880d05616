/*
 * Runs one blocking request for the plugin's path with the stored address and key, then reports
 * the error, a parse failure or the parsed stats to the plugin's listener, on the thread that runs
 * the task.
 */
package unnamed;

import android.support.annotation.NonNull;

import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Api$HttpError;
import fr.braratec.octodroid.api.Api$Response;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.plugin.stats.PrinterStats;
import fr.braratec.octodroid.api.plugin.stats.PrinterStatsPlugin;

/**
 * Fetches the statistics of the stats plugin and hands them to the plugin's listener.
 */
public class PrinterStatsTask implements Runnable
{
    @NonNull
    private final PrinterStatsPlugin mPlugin;

    public PrinterStatsTask(@NonNull PrinterStatsPlugin plugin)
    {
        mPlugin = plugin;
    }

    @Override
    public void run()
    {
        final Api$Response response = Api.getRequest(Memory$User.getIp(), mPlugin.getPluginPath(), Memory$User.getApiKey(), false);
        // Any error other than no-error is passed on as is, and parsing is skipped.
        if (response.error != Api$HttpError.HTTP_NO_ERROR)
        {
            mPlugin.listener.onPrinterStatsError(response.error);
            return;
        }
        final PrinterStats stats = PrinterStatsPlugin.parseStats(response.body);
        // A null parse result is reported as a parsing error, so the listener gets exactly one
        // call.
        if (stats == null)
            mPlugin.listener.onPrinterStatsError(Api$HttpError.HTTP_PARSING_ERROR);
        else
            mPlugin.listener.onPrinterStatsReceived(stats);
    }
}

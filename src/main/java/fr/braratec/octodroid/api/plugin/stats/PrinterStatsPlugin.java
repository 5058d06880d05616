/*
 * Fetches and parses statistics from the server's stats plugin. getPrinterStats hands a
 * PrinterStatsTask holding this plugin to CommandExecutor, and callers get results through the
 * public listener field. parseStats turns a JSON response string into a PrinterStats with daily
 * uptakes, monthly uptakes and print counts. isAvailable probes the plugin URL.
 */
package fr.braratec.octodroid.api.plugin.stats;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.plugin.AbstractPlugin;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.Log;
import fr.braratec.printoid.wear.api.CommandExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PrinterStatsTask;

/**
 * Printer stats plugin.
 */
public class PrinterStatsPlugin extends AbstractPlugin {

    /*************
     * Members. *
     *************/

    /**
     * Printer stats listener to pass back results.
     */
    @NonNull
    public PrinterStatsPlugin$OnPrinterStatsListener listener;

    /*******************
     * Public methods. *
     *******************/

    /**
     * Constructor.
     *
     * @param context  Context.
     * @param listener The printer stats listener to pass back results.
     */
    public PrinterStatsPlugin(@NonNull final Context context, @NonNull final PrinterStatsPlugin$OnPrinterStatsListener listener) {

        super(context);

        // Store listener.
        this.listener = listener;
    }

    @Override
    public boolean isAvailable() {

        // Unlike the history plugin, the URL is built with Api.formatAPIIp, and the path has no
        // leading slash.
        return Api.isURLReachable(Api.formatAPIIp(Memory$User.getIp(), getPluginPath(), PrinterProfile.isEnableSSL()), true);
    }

    @Override
    public String getPluginPath() {

        return "plugin/stats";
    }

    /**
     * Sends no request itself; it wraps this plugin in a PrinterStatsTask and runs it through
     * CommandExecutor.
     */
    public void getPrinterStats() {

        CommandExecutor.execute(new PrinterStatsTask(this));
    }

    /**
     * Extracts an object from the given JSON string.
     *
     * @return The translated object, or null on failure.
     */
    @Nullable
    public static PrinterStats parseStats(@NonNull final String response) {

        // Any failure, such as a missing key, a short array or an unparsable number, is caught
        // below, logged, and yields null rather than a partial PrinterStats.
        try {

            final PrinterStats printerStats = new PrinterStats();

            final JSONObject parser = new JSONObject(response);

            // Get sub-objects
            final JSONObject dkwhDataset    = parser.getJSONObject("dkwhDataset");
            // The day, kwh and phour arrays are read with the same index i, so they must be
            // parallel; if kwh or phour is shorter than day, getString throws and the whole parse
            // returns null.
            final JSONArray dailyDate       = dkwhDataset.getJSONArray("day");
            final JSONArray dailyKwh        = dkwhDataset.getJSONArray("kwh");
            final JSONArray dailyHour       = dkwhDataset.getJSONArray("phour");

            // Loop daily array.
            String  day, kwh, phour;
            float   kwhNumber, phourNumber;
            for (int i = 0; i < dailyDate.length(); i++) {

                day     = dailyDate.getString(i);

                // Commas become dots so that decimal-comma values parse, for example "1,25"
                // becomes "1.25" and then 1.25f.
                kwh     = dailyKwh.getString(i).replace(",", ".");
                kwhNumber   = (float) Double.parseDouble(kwh);

                phour   = dailyHour.getString(i).replace(",", ".");
                phourNumber = (float) Double.parseDouble(phour);

                // Store date
                printerStats.addDailyUptake(day, kwhNumber, phourNumber);
            }

            // Get sub-objects
            final JSONObject mkwhDataset    = parser.getJSONObject("mkwhDataset");
            final JSONArray monthlyDate     = mkwhDataset.getJSONArray("month");
            final JSONArray monthlyKwh      = mkwhDataset.getJSONArray("kwh");
            final JSONArray monthlyHour     = mkwhDataset.getJSONArray("phour");

            // Loop monthly array.
            String  month;
            // Reuses the kwh, phour and number variables from the daily loop; as there, the length
            // of the month array drives the index.
            for (int i = 0; i < monthlyDate.length(); i++) {

                month   = monthlyDate.getString(i);

                kwh     = monthlyKwh.getString(i).replace(",", ".");
                kwhNumber = (float) Double.parseDouble(kwh);

                phour   = monthlyHour.getString(i).replace(",", ".");
                phourNumber = (float) Double.parseDouble(phour);

                // Store month
                printerStats.addMonthlyUptake(month, kwhNumber, phourNumber);
            }

            // Get sub-objects
            final JSONObject printData      = parser.getJSONObject("printDataset");
            // Only index 0 of each array is used; extra entries are ignored, and an empty array
            // throws, so the method returns null. The call passes the counts in a different order
            // from these reads.
            final JSONArray  printCancelled = printData.getJSONArray("print_cancelled");
            final JSONArray  printDone      = printData.getJSONArray("print_done");
            final JSONArray  printFailed    = printData.getJSONArray("print_failed");
            final JSONArray  printStarted   = printData.getJSONArray("print_started");
            final JSONArray  upload         = printData.getJSONArray("upload");

            // Store print data, each value being the first entry of its array.
            printerStats.setPrintDataSet(upload.getInt(0), printStarted.getInt(0), printDone.getInt(0), printFailed.getInt(0), printCancelled.getInt(0));

            return printerStats;
        }
        catch (Exception e) {
            Log.w("PrinterStatsPlugin", "parsePrinterStats.Exception: ", e);
            // Callers must check for null, because no exception leaves this method.
            return null;
        }
    }
}

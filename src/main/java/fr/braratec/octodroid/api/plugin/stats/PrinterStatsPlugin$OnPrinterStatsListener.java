/*
 * Callback pair that returns results: a parsed PrinterStats on success, or a possibly null
 * Api$HttpError on failure.
 */
package fr.braratec.octodroid.api.plugin.stats;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fr.braratec.octodroid.api.Api$HttpError;

/**
 * Receives printer stats results.
 */
public interface PrinterStatsPlugin$OnPrinterStatsListener {

    void onPrinterStatsReceived(@NonNull PrinterStats printerStats);

    void onPrinterStatsError(@Nullable Api$HttpError error);
}

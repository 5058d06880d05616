/*
 * One power-use record, made of a date label, energy and hours. PrinterStats builds it in
 * addDailyUptake or addMonthlyUptake and appends it to the matching list.
 */
package fr.braratec.octodroid.api.plugin.stats;

/**
 * Uptake statistics.
 */
public class PrinterStats$Uptake {

    /**
     * Kept as the raw label string, never parsed as a date.
     */
    public String when;

    public float uptakeKwh;
    public float uptakeHours;

    final PrinterStats printerStats;

    PrinterStats$Uptake(final PrinterStats printerStats) {

        // Register parent
        this.printerStats = printerStats;
    }

    @Override
    public String toString() {

        return "Uptake{" +
                "when='" + when + '\'' +
                ", uptakeKwh=" + uptakeKwh +
                ", uptakeHours=" + uptakeHours +
                '}';
    }
}

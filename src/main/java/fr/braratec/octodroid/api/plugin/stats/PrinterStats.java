package fr.braratec.octodroid.api.plugin.stats;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * The statistics of the connected printer.
 */
public class PrinterStats {

    /**
     * Daily uptake data array.
     */
    @NonNull
    private final ArrayList<PrinterStats$Uptake> dailyUptakes;

    /**
     * Monthly uptake data array.
     */
    @NonNull
    private final ArrayList<PrinterStats$Uptake> monthlyUptakes;

    /**
     * Print data array.
     */
    @NonNull
    private PrinterStats$PrintDataSet printDataSet;

    /**
     * Constructor.
     */
    PrinterStats() {

        // Both lists start empty, only grow, and are never cleared.
        dailyUptakes    = new ArrayList<>();
        monthlyUptakes  = new ArrayList<>();
        // All five counts start at 0 until setPrintDataSet runs.
        printDataSet    = new PrinterStats$PrintDataSet(this);
    }

    /**
     * Adds a daily uptake entry.
     *
     * @param when        The day date.
     * @param uptakeKwh   The amount of power used.
     * @param uptakeHours The time elapsed.
     */
    public void addDailyUptake(final String when, final float uptakeKwh, final float uptakeHours) {

        final PrinterStats$Uptake uptake = new PrinterStats$Uptake(this);

        uptake.when         = when;
        uptake.uptakeKwh    = uptakeKwh;
        uptake.uptakeHours  = uptakeHours;

        // Entries are kept in call order. A repeated date adds a second entry instead of replacing
        // the first.
        dailyUptakes.add(uptake);
    }

    /**
     * Adds a monthly uptake entry.
     *
     * @param when        The month date.
     * @param uptakeKwh   The amount of power used.
     * @param uptakeHours The time elapsed.
     */
    public void addMonthlyUptake(final String when, final float uptakeKwh, final float uptakeHours) {

        final PrinterStats$Uptake uptake = new PrinterStats$Uptake(this);

        uptake.when         = when;
        uptake.uptakeKwh    = uptakeKwh;
        uptake.uptakeHours  = uptakeHours;

        monthlyUptakes.add(uptake);
    }

    /**
     * Sets the print data set to the specified values.
     *
     * @param uploaded                 The amount of uploaded files.
     * @param started                  The amount of started print jobs.
     * @param done                     The amount of done print jobs.
     * @param failed                   The amount of failed print jobs.
     * @param cancelled                The amount of cancelled print jobs.
     */
    public void setPrintDataSet(final int uploaded, final int started, final int done, final int failed, final int cancelled) {

        // Each call overwrites all five counts. No relation between them, such as done not
        // exceeding started, is checked.
        printDataSet.uploaded   = uploaded;
        printDataSet.started    = started;
        printDataSet.done       = done;
        printDataSet.failed     = failed;
        printDataSet.cancelled  = cancelled;
    }

    @NonNull
    public ArrayList<PrinterStats$Uptake> getDailyUptakes() {

        return dailyUptakes;
    }

    @NonNull
    public ArrayList<PrinterStats$Uptake> getMonthlyUptakes() {

        return monthlyUptakes;
    }

    @NonNull
    public PrinterStats$PrintDataSet getPrintDataSet() {

        return printDataSet;
    }

    @Override
    public String toString() {
        // Reports only the sizes of the uptake lists, not their entries.
        return "PrinterStats{" +
                "dailyUptake=" + dailyUptakes.size() +
                ", monthlyUptake=" + monthlyUptakes.size() +
                ", printDataSet=" + printDataSet +
                '}';
    }
}

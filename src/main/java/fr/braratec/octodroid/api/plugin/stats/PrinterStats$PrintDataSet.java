/*
 * Holds five print job counts for one PrinterStats. PrinterStats.setPrintDataSet writes the public
 * fields directly, and each count stays 0 until then.
 */
package fr.braratec.octodroid.api.plugin.stats;

/**
 * Print statistics.
 */
public class PrinterStats$PrintDataSet {

    public int uploaded;
    public int started;
    public int done;
    public int failed;
    public int cancelled;

    /**
     * Parent reference, set once; the constructor is package-private, so only code in this package
     * creates these.
     */
    final PrinterStats printerStats;

    PrinterStats$PrintDataSet(final PrinterStats printerStats) {

        // Register parent
        this.printerStats = printerStats;
    }

    @Override
    public String toString() {

        return "PrintDataSet{" +
                "uploaded=" + uploaded +
                ", started=" + started +
                ", done=" + done +
                ", failed=" + failed +
                ", cancelled=" + cancelled +
                '}';
    }
}

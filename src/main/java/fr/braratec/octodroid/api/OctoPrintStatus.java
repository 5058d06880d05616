package fr.braratec.octodroid.api;

// OctoPrint printer state strings.
public interface OctoPrintStatus {

    /** The printer is offline and ready to connect. */
    String PRINTER_DISCONNECTED = "Closed";

    /** The printer is attempting to connect / disconnect. */
    String PRINTER_CONNECTING = "Connecting";
    /**
     * This has the same text as PRINTER_CONNECTING, so a state string equal to one also equals the
     * other.
     */
    String UNUSED_CONNECTING = "Connecting";

    /** The printer is connected and ready for printing. */
    String OPERATIONAL = "Operational";

    /** The printer is currently printing a job. */
    String PRINTING = "Printing";

    /** The print is paused. */
    String PAUSED = "Paused";

    /** The printer is in an Error state. */
    String ERROR = "Printer connection error";
    /**
     * Like UNUSED_DISCONNECTED_ERROR, these end with a colon, unlike the full-state constants.
     */
    String UNUSED_ERROR = "Error:";
    String UNUSED_UNKNWOWN_ERROR = "Unknown State:";

    /** The OctoPrint server is offline and not ready to use. */
    String SERVER_OFFLINE = "Disconnected";

    // ---------------- SERIAL / SD STATUSES ----------------
    String UNUSED_DETECTING_SERIAL = "Detecting serial port";
    String UNUSED_OPENING_SERIAL = "Opening serial port";
    String UNUSED_DETECTING_BAUDRATE = "Detecting baudrate";
    String UNUSED_TRANSFERING_FILE = "Transfering file to SD";
    /**
     * In this serial and SD group, this is the only constant without the UNUSED prefix.
     */
    String SENDING_FILE = "Sending file to SD";
    String UNUSED_PRINTING_FROM_SD = "Printing from SD";
    String UNUSED_DISCONNECTED_ERROR = "Offline:";
}

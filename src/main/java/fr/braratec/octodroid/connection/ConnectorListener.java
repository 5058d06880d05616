/*
 * Callbacks for the progress of connecting first to the OctoPrint server and then to the printer,
 * with int codes for the error callbacks.
 */
package fr.braratec.octodroid.connection;

import android.support.annotation.NonNull;

public interface ConnectorListener {

    /**
     * All codes are distinct negative values. -7 to -9 are not defined here, and TTY_NOT_LOADED
     * (-10) is listed before NO_TTY (-11).
     */
    public static final int API_KEY_ERROR    =  -1;
    public static final int JSON_REQUEST_ERROR = -2;
    public static final int PING_ERROR = -3;
    public static final int CANCELED = -4;
    public static final int NO_NETWORK = -5;
    public static final int NETWORK_CONNECTING = -6;
    public static final int NO_TTY = -11;
    public static final int TTY_NOT_LOADED = -10;
    public static final int COMMAND_ERROR = -12;


    void onConnectionPossible(boolean first);
    void onConnectionNotPossible(boolean first, String message);
    void onOctoPrintProfilesRequested( );
    void onOctoprintConnected( );
    void onOctoprintConnectionError(int error);
    void onPrinterConnected( );
    void onPrinterConnecting( );
    void onPrinterConnectionError(int error);
    void onPrinterConnectionMultiplePossibilities(@NonNull String[] array);
    void onPrinterDisconnected( );
}

/*
 * Reacts to system broadcasts by trying to reach the OctoPrint server again once a network
 * connection becomes available. On a connectivity-change intent with a connected active network,
 * it sets the shared static watchdog flag on Connector, loads the saved printer profile and starts
 * a connection attempt, passing itself as the listener. Of the listener callbacks, only the two
 * OctoPrint outcomes act: both clear the flag, and success also reloads the connection
 * configuration using the context saved when the attempt began.
 */
package fr.braratec.octodroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import fr.braratec.octodroid.config.PrinterProfile;

/**
 * The broadcast dispatcher to process specific actions in background
 * (ex: connectivity change).
 */
public class BroadcastDispatcher extends BroadcastReceiver implements Connector.OctoConnectorListener
{
    // ================================================================================
    // Constants
    // ================================================================================

    private static final String TAG = "BroadcastDispatcher";

    // ================================================================================
    // Attributes
    // ================================================================================

    /** The context. */
    private Context mContext;

    // ================================================================================
    // BroadcastReceiver methods implementation
    // ================================================================================

    @Override
    public void onReceive( Context context, Intent intent )
    {
        Log.i( TAG, "onReceive.intent: " + intent );

        // A null intent is only logged and ignored.
        if ( intent != null )
        {
            final String action = intent.getAction();

            Log.i( TAG, "onReceive.action: " + action );

            // Other actions are ignored, so any further intent the receiver is registered for has
            // no effect here.
            if ( ConnectivityManager.CONNECTIVITY_ACTION.equals( action ) )
            {
                onConnectivityChanged( context );
            }
        }
    }

    /**
     * Called when connectivity was changed
     *
     * @param context the context.
     */
    private void onConnectivityChanged( @NonNull Context context )
    {
        // Kept in a field because the listener callbacks receive no context of their own, and
        // onOctoprintConnected needs one to read the preferences.
        this.mContext = context;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // The active network info is null when there is no default network, so losing connectivity
        // ends here without any connection attempt.
        if ( activeNetwork != null )
        {
            Log.i( TAG, "onConnectivityChanged.isConnected: " + activeNetwork.isConnected() );

            if ( activeNetwork.isConnected() )
            {
                // Set before the attempt starts; both OctoPrint outcome callbacks below reset it
                // to false.
                Connector.sConnectivityWatchdogStarted = true;
                PrinterProfile.load( context );
                Connector connector = new Connector( context, this );
                // The profile must be loaded first, since every address and credential passed here
                // comes from the PrinterProfile getters.
                connector.connectOctoPrint( PrinterProfile.getFormattedLanIp(), PrinterProfile.getFormattedWanIp(), PrinterProfile.getApiKey(), PrinterProfile.getBasicAuthLogin(), PrinterProfile.getBasicAuthPwd(), PrinterProfile.isEnableBasicAuth(), true );
            }
        }
    }

    // ================================================================================
    // OctoConnectorListener methods implementation
    // ================================================================================

    @Override
    public void onConnectionPossible( boolean connectionWasDone )
    {
        // not necessary here
    }

    @Override
    public void onConnectionNotPossible( boolean connectionWasDone, String errorMessage )
    {
        // not necessary here
    }

    @Override
    public void onOctoprintConnected()
    {
        Log.i( TAG, "onOctoprintConnected" );
        // Cleared on success just as on error, so the flag is only true while an attempt is
        // pending.
        Connector.sConnectivityWatchdogStarted = false;

        // mContext is null only if this instance never handled a connected-network change, in
        // which case the reload is skipped.
        if ( mContext != null )
        {
            Printoid.getConnectionConfigurationFromPrefs( mContext );
        }
    }

    @Override
    public void onOctoprintConnectionError( int error )
    {
        Log.i( TAG, "onOctoprintConnectionError: " + error );
        // The error code is only logged; no retry is started from here.
        Connector.sConnectivityWatchdogStarted = false;
    }

    @Override
    public void onPrinterConnected()
    {
        // not necessary here
    }

    @Override
    public void onPrinterConnectionError( int error )
    {
        // not necessary here
    }

    @Override
    public void onPrinterConnectionMultiplePossibilities( @NonNull String[] ports )
    {
        // not necessary here
    }

    @Override
    public void onPrinterDisconnected()
    {
        // not necessary here
    }

    @Override
    public void onPrinterProfilesRequested()
    {
        // not necessary here
    }
}

/*
 * Connects the app to an OctoPrint server, and then to the printer attached to that server.
 * connectOctoPrint takes up to two addresses and decides which one to try first. It then starts a
 * chain of AsyncTasks: PingConnector runs only for a bare numeric address, then
 * HttpCheckConnector, then ApiCheckConnector. Each task's onPostExecute starts the next task, so
 * the work moves forward on the main thread one step at a time. The tasks share mIpChecking, the
 * ordered addresses, one progress dialog and the mConnectors list. A failure while mIpChecking is
 * still FIRST falls back once to the other address. Only a passed API check stores the address and
 * key in preferences and calls onOctoprintConnected. The printer methods run on CommandExecutor
 * and report their results through the listener.
 */
package fr.braratec.octodroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.ApiGet;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.StringTool;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.octodroid.ui.dialog.ProgressDialog;
import fr.braratec.octodroid.ui.dialog.Toast;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.ArrayList;

public class Connector
{
    private final static String TAG = "Connector";

    /**
     * FIRST means the other address is still available as a fallback. SECOND means the current
     * attempt is the last one before an error is reported.
     */
    private enum IpChecking { FIRST, SECOND }
    /**
     * One value is shared by every task of this Connector. The connect methods set it before the
     * first task starts, and whichever task fails first while it is FIRST flips it to SECOND.
     */
    private IpChecking mIpChecking = IpChecking.FIRST;
    /**
     * Written only by orderIP. When just one address is given, mIpChecking is set to SECOND, so no
     * fallback ever reads a value left over from an earlier call.
     */
    private String mFirstIpToCheck;
    private String mSecondIpToCheck;
    /**
     * Kept from connectOctoPrint until ApiCheckConnector succeeds, which writes them back to
     * preferences after failure paths may have cleared them.
     */
    private String mAuthLogin;
    private String mAuthPwd;
    private boolean mUseBasicAuth;

    /**
     * Each task's onPostExecute acts on its result only while at least one of these four flags is
     * true. Dialogs also require sActivityStarted. The flags are set outside this class.
     */
    public static boolean sWearHandlerServiceStarted = false;
    public static boolean sOverlayServiceStarted = false;
    static boolean sConnectivityWatchdogStarted = false;
    static boolean sActivityStarted = false;

    /**
     * One dialog is shared across the whole chain. The first non-silent onPreExecute creates it,
     * and later tasks only change its title and message, so the user sees a single dialog through
     * ping, HTTP check and API check.
     */
    private ProgressDialog mProgressDialog;
    private OctoConnectorListener mListener;
    private final Context mContext;
    private SharedPreferences mSettings;
    
    /**
     * Holds the tasks that have not finished yet. Each task removes itself at the end of
     * onPostExecute, and connectOctoPrint cancels every task listed here before starting a new
     * chain.
     */
    private ArrayList<IConnector> mConnectors;
    
    /**
     * cancel only sets a flag in the task. The background work still runs, but onPostExecute stops
     * acting on the result.
     */
    interface IConnector
    {
        void cancel();
    }
    
    public interface OctoConnectorListener
    {
        /**
         * The OctoPrint errors are -1 to -3 and the printer errors are -10 to -12. PING_ERROR
         * comes from PingConnector, JSON_REQUEST_ERROR from the HTTP and API dialogs, and
         * API_KEY_ERROR from ApiCheckConnector when no Activity is shown. TTY_NOT_LOADED means the
         * port list is null, NO_TTY means it is empty, and COMMAND_ERROR means ApiSend.connect
         * failed.
         */
        int API_KEY_ERROR      = -1;
        int JSON_REQUEST_ERROR = -2;
        int PING_ERROR         = -3;
        int TTY_NOT_LOADED     = -10;
        int NO_TTY             = -11;
        int COMMAND_ERROR      = -12;

        // octoprint events
        void onOctoprintConnected();
        /**
         * connectionDone is never read by Connector. It comes from tryOctoPrintConnection, is
         * carried through each task, and is handed back unchanged here and in
         * onConnectionNotPossible.
         */
        void onConnectionPossible(boolean connectionDone);
        void onConnectionNotPossible(boolean connectionDone, String message);
        void onOctoprintConnectionError(int errorCode);

        // used to request opened to show the printer profiles
        void onPrinterProfilesRequested();

        // printer events
        void onPrinterConnected();
        void onPrinterDisconnected();
        void onPrinterConnectionMultiplePossibilities(String[] possibilities);
        void onPrinterConnectionError(int errorCode);
    }
    
    //================================================================================
    // Constructors
    //================================================================================
    
    public Connector(@NonNull Context context)
    {
        // Uses the context itself as the listener when it implements OctoConnectorListener;
        // otherwise no listener is set.
        this(context, context instanceof OctoConnectorListener ? (OctoConnectorListener)context : null);
    }

    Connector(@NonNull Context context, @Nullable OctoConnectorListener listener)
    {
        // verify printer profiles are loaded
        PrinterProfile.load(context);

        mContext    = context;
        mSettings   = PreferencesManager.getDefault(mContext);
        mListener   = listener;

        mConnectors = new ArrayList<>();
    }

    //================================================================================
    // Public methods
    //================================================================================

    public void connectOctoPrint(@Nullable String ip1, @Nullable String ip2, @NonNull String key, @Nullable String authLogin,
                                 @Nullable String authPwd, boolean useBasicAuth, boolean silent)
    {
        // The method proceeds only if ip1 is non-empty, or if ip2 is non-empty and not made of
        // digits only. For example, ip1 "" with ip2 "8080" returns without starting anything and
        // without calling the listener.
        if(!TextUtils.isEmpty(ip1) || (!TextUtils.isEmpty(ip2) && !TextUtils.isDigitsOnly(ip2)))
        {
            mUseBasicAuth = useBasicAuth;
            mAuthLogin = authLogin;
            mAuthPwd = authPwd;
            // The given basic auth is written before any task runs. Any failing step later clears
            // it again with storeBasicAuth(null, null, false).
            storeBasicAuth(authLogin, authPwd, useBasicAuth);

            Printoid.getConnectionConfigurationFromPrefs(mContext);


            // Late results from a previous chain would otherwise still drive dialogs and writes to
            // preferences. After cancel they are ignored, and the list is emptied for the new
            // chain.
            for(IConnector con : mConnectors) {con.cancel();}

            mConnectors.clear();

            // With both addresses, orderIP picks the order and leaves mIpChecking at FIRST, so a
            // failure can fall back to the other address. With only one address, SECOND makes the
            // first failure final.
            if(!TextUtils.isEmpty(ip1) && !TextUtils.isEmpty(ip2))
            {
                // order IPs by priority
                orderIP(mContext, ip1, ip2);

                startConnectorFor(mFirstIpToCheck, key, silent);
            }
            else if(!TextUtils.isEmpty(ip1))
            {
                mIpChecking = IpChecking.SECOND;
                startConnectorFor(ip1, key, silent);
            }
            else
            {
                mIpChecking = IpChecking.SECOND;
                startConnectorFor(ip2, key, silent);
            }
        }
    }
    
    private void startConnectorFor(String ip, String key, boolean silent)
    {
        IConnector con;

        boolean hasPort = ip.contains(":");
        boolean isDns = ip.matches(".*[a-zA-Z]+.*");

        Log.i(TAG, "startConnectorFor.hasPort: " + hasPort);
        Log.i(TAG, "startConnectorFor.isDns: " + isDns);

        // An address with a port or any letter (a host name), or the fix flag, skips the ping step
        // and starts directly at the HTTP check. A bare numeric address is pinged first with
        // PingConnector.
        if(hasPort || isDns || AppConfig.isEnableFixOctoPrintConnection())
        {
            // goNext true means a passed HTTP check continues to ApiCheckConnector, and a final
            // failure shows the error dialog instead of calling onConnectionNotPossible.
            con = new HttpCheckConnector(mContext, silent, true, false);
            ((HttpCheckConnector)con).execute(ip, key);
        }
        else
        {
            con = new PingConnector(mContext, silent, true, false);
            ((PingConnector)con).execute(ip, key);
        }

        // The task is added after execute. When this runs on the main thread, the task's
        // onPostExecute, which removes it again, is posted to that thread and cannot run before
        // this method returns.
        mConnectors.add(con);
    }
    
    /**
     * Test-only path. HttpCheckConnector runs with mGoNext false, so nothing is stored as the connection.
     * Earlier tasks are not canceled here, unlike in connectOctoPrint.
     */
    void tryOctoPrintConnection(Context context, String ip1, String ip2, String key, boolean silent, boolean connectionDone)
    {
        // Nothing checks the inputs here. If both addresses are empty, the last branch hands ip2
        // to the HTTP check as it is.
        if(!TextUtils.isEmpty(ip1) && !TextUtils.isEmpty(ip2))
        {
            // order IPs by priority
            orderIP(context, ip1, ip2);

            tryOctoPrintConnectionFor(mFirstIpToCheck, key, silent, connectionDone);
        }
        else if(!TextUtils.isEmpty(ip1))
        {
            mIpChecking = IpChecking.SECOND;
            tryOctoPrintConnectionFor(ip1, key, silent, connectionDone);
        }
        else
        {
            mIpChecking = IpChecking.SECOND;
            tryOctoPrintConnectionFor(ip2, key, silent, connectionDone);
        }
    }
    
    private void tryOctoPrintConnectionFor(String ip, String key, boolean silent, boolean connectionDone)
    {
        // goNext false is test mode. On success the address is saved as the profile's last known
        // working IP and onConnectionPossible is called, with no API check and nothing stored as
        // the connection. On final failure onConnectionNotPossible receives the error text.
        HttpCheckConnector con = new HttpCheckConnector(mContext, silent, false, connectionDone);
        con.execute(ip, key);
        mConnectors.add(con);
    }

    private static boolean isConnectionTypeWiFi(Context context)
    {
        // Returns true only when the active network exists and its type is TYPE_WIFI. A missing
        // ConnectivityManager or no active network gives false.
        boolean result = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            result = (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return result;
    }

    @Nullable
    private static String getWifiSsid(Context context)
    {
        // Used both by orderIP and by ApiCheckConnector when it records the LAN SSID, so the
        // stored value and the current value come from the same call.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * Worked cases: on Wi-Fi "HomeNet" with a stored LAN SSID of "HomeNet", the LAN address goes
     * first. On any other named network, the WAN address goes first. If either SSID is empty, the
     * last known working IP decides, and LAN is the default. Off Wi-Fi, for example on mobile
     * data, WAN always goes first.
     */
    private void orderIP(@NonNull Context context, @NonNull String lan, @NonNull String wan)
    {
        // Resets the fallback for each new ordering, so every call gets exactly one retry on the
        // other address.
        mIpChecking = IpChecking.FIRST;
        String lanSsid = PrinterProfile.getLanSSID();
        String lastKnownWorkingIP = PrinterProfile.getLastKnownWorkingIp();
        String ssid = getWifiSsid(context);

        boolean connectionTypeWiFi = isConnectionTypeWiFi(context);
        if (connectionTypeWiFi)
        {
            // The stored LAN SSID is written by ApiCheckConnector from the same getWifiSsid call, so both
            // sides use one format and equals() compares like with like.
            if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(lanSsid) && ssid.equals(lanSsid))
            {
                mFirstIpToCheck  = lan;
                mSecondIpToCheck = wan;
            }
            else if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(lanSsid) && !ssid.equals(lanSsid))
            {
                mFirstIpToCheck  = wan;
                mSecondIpToCheck = lan;
            }
            else if (lan.equals(lastKnownWorkingIP))
            {
                mFirstIpToCheck  = lan;
                mSecondIpToCheck = wan;
            }
            else if (wan.equals(lastKnownWorkingIP))
            {
                mFirstIpToCheck  = wan;
                mSecondIpToCheck = lan;
            }
            else
            {
                mFirstIpToCheck  = lan;
                mSecondIpToCheck = wan;
            }
        }
        else
        {
            // Without Wi-Fi the phone is assumed to be off the printer's local network, so the
            // remote address is tried first.
            mFirstIpToCheck  = wan;
            mSecondIpToCheck = lan;
        }

        Log.i(TAG, "first ip to check: "  + mFirstIpToCheck);
        Log.i(TAG, "second ip to check: " + mSecondIpToCheck);
    }

    //================================================================================
    // Connectors
    //================================================================================
    
    private class PingConnector extends AsyncTask<String, Void, String[]> implements IConnector
    {
        private final Context   mContext;
        private final boolean   mSilent;
        /**
         * true for a real connection, which chains onward and shows dialogs on failure. false for
         * a test, which reports through onConnectionPossible or onConnectionNotPossible.
         */
        private final boolean   mGoNext;
        private final boolean   mConnectionDone;
    
        private boolean mCanceled;
        
        /**
         * Captured in onPostExecute so that the next task and the retry button reuse the same
         * address and key.
         */
        private String mIp;
        private String mKey;
        
        private PingConnector(Context context, boolean silent, boolean goNext, boolean connectionDone)
        {
            mContext        = context;
            mSilent         = silent;
            mGoNext         = goNext;
            mConnectionDone = connectionDone;
        }
        
        protected void onPreExecute()
        {
            Log.i(TAG, "PingConnector (ping server) onPreExecute");
            // The dialog appears only when the task is not silent, an Activity is started, and the
            // context really is an Activity, because a dialog needs an Activity window.
            if(!mSilent && sActivityStarted && mContext instanceof Activity)
            {
                if(mProgressDialog == null)
                {
                    mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.connector_connecting_title),
                                                                    mContext.getString(R.string.connector_connecting_msg));
                }
                else
                {
                    mProgressDialog.setTitle(mContext.getString(R.string.connector_connecting_title));
                    mProgressDialog.setMessage(mContext.getString(R.string.connector_connecting_msg));
                    if(!mProgressDialog.isShowing()) {mProgressDialog.show();}
                }
            }
        }
    
        @Override
        protected String[] doInBackground(String... params)
        {
            String    ip          = params[0];
            String    key         = params[1];
            // Each handled ping code gives {ip, status, key}. status is "true" on success, or an
            // error text that is later shown in the failure dialog or passed to
            // onConnectionNotPossible.
            String[]  returnThis  = {""};
    
            switch(Api.isPingServer(ip))
            {
                // unknown host
                case -2:
                    Log.w(TAG, "PingConnector: unknwon host");
                    returnThis = new String[] {ip, mContext.getString(R.string.connector_error_unknown_host), key};
                break;
            
                // server not reachable
                case -1:
                    Log.w(TAG, "PingConnector: server not reachable");
                    returnThis = new String[] {ip, mContext.getString(R.string.connector_error_server_not_reachable), key};
                break;
    
                // io error
                case -3:
                    Log.w(TAG, "PingConnector: io error");
                    returnThis = new String[] {ip, mContext.getString(R.string.connector_error_io_error), key};
                break;
    
                // server reachable
                case 0:
                    Log.i(TAG, "PingConnector: server is reachable");
                    returnThis = new String[] {ip, "true", key};
                break;

                default:
                break;
            }
            
            return returnThis;
        }
    
        @Override
        protected void onPostExecute(String[] result)
        {
            Log.i(TAG, "PingConnector (ping server) onPostExecute");
            // In real mode (goNext) the dialog stays up so that the next task can retitle it
            // instead of flashing a new one.
            if(mProgressDialog != null && mProgressDialog.isShowing() && !mSilent && sActivityStarted && mContext instanceof Activity && !mGoNext) {try{mProgressDialog.dismiss();} catch(Exception e){}}
            
            // so that it can be transfered to HttpCheckConnector
            mIp = result[0];
            mKey = result[2];
            
            super.onPostExecute(result);
        
            // If no Activity or service flag is set, the result is dropped and the task only
            // removes itself from mConnectors.
            if(sActivityStarted || sWearHandlerServiceStarted || sConnectivityWatchdogStarted|| sOverlayServiceStarted)
            {
                if(mGoNext && !mCanceled)
                {
                    if("true".equals(result[1]))
                    {
                        Log.i(TAG, "PingConnector (ping server) validated");
                        // A reachable host moves on to the HTTP check with goNext true, carrying
                        // connectionDone through.
                        HttpCheckConnector con = new HttpCheckConnector(mContext, mSilent, true, mConnectionDone);
                        con.execute(mIp, mKey);
                        mConnectors.add(con);
                    }
                    else
                    {
                        // The ping failed. With FIRST still set, the other address is tried once
                        // through HttpCheckConnector, not through another ping.
                        if(mIpChecking == IpChecking.FIRST)
                        {
                            Log.i(TAG, "failed to connect to first IP, try the second one");
                            mIpChecking = IpChecking.SECOND;
                            // The fallback reuses this task's goNext and starts on
                            // mSecondIpToCheck without a ping, even if that address is purely
                            // numeric.
                            HttpCheckConnector con = new HttpCheckConnector(mContext, mSilent, mGoNext, mConnectionDone);
                            con.execute(mSecondIpToCheck, mKey);
                            mConnectors.add(con);
                        }
                        else if(sActivityStarted && mContext instanceof Activity)
                        {
                            Log.i(TAG, "PingConnector (ping server) error");
                            
                            // The stored connection and basic auth are wiped before the dialog
                            // appears, so a later read of preferences never finds the failed
                            // address.
                            storeConnection(null, null);
                            storeBasicAuth(null, null, false);
        
                            if(mProgressDialog != null && mProgressDialog.isShowing() && !mSilent) {try{mProgressDialog.dismiss();} catch(Exception e){}}

                            // Edit config reports PING_ERROR and then asks for the profile list.
                            // Retry pings the same address again. Dismissing the dialog reports
                            // PING_ERROR only.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ThemeManager.getAlertDialogTheme(mContext, AppConfig.getThemeIndex()));
                            builder.setTitle(mContext.getString(R.string.connector_connecting_failed_title));
                            builder.setMessage(mContext.getString(R.string.connector_connecting_failed_msg, result[1]));
                            builder.setPositiveButton(mContext.getString(R.string.edit_config), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    if(mListener != null && !mCanceled) mListener.onOctoprintConnectionError(OctoConnectorListener.PING_ERROR);

                                    // request listener to show profiles
                                    try{if(sActivityStarted && mContext instanceof Activity) dialog.dismiss();}
                                    catch (IllegalArgumentException e){}

                                    if(mListener != null && !mCanceled) mListener.onPrinterProfilesRequested();
                                }
                            });
                            builder.setNegativeButton(mContext.getString(R.string.retry), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        // retry the connection
                                        if(sActivityStarted || sWearHandlerServiceStarted || sConnectivityWatchdogStarted || sOverlayServiceStarted)
                                        {
                                            dialog.dismiss();
    
                                            // The retry targets mIp, the address that just failed,
                                            // not the first address in the order. mIpChecking
                                            // stays SECOND, so another failure shows this dialog
                                            // again instead of falling back.
                                            PingConnector con = new PingConnector(mContext, mSilent, true, mConnectionDone);
                                            con.execute(mIp, mKey);
                                            mConnectors.add(con);
                                        }
                                    }
                                    catch (IllegalArgumentException e){}
                                }
                            });
    
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    if(mListener != null && !mCanceled) mListener.onOctoprintConnectionError(OctoConnectorListener.PING_ERROR);
                                }
                            });

                            AlertDialog dialog = builder.create();

                            if(sActivityStarted && mContext instanceof Activity) dialog.show();
                        }
                        else
                        {
                            // Without a visible Activity, for example when a service started the
                            // connection, the failure is reported only through the listener after
                            // the same wipe.
                            storeConnection(null, null);
                            storeBasicAuth(null, null, false);

                            if(mListener != null && !mCanceled) mListener.onOctoprintConnectionError(OctoConnectorListener.PING_ERROR);
                        }
                    }
                }
                else if(!mGoNext)
                {
                    if(mListener != null && !mCanceled)
                    {
                        if("true".equals(result[1]))
                        {
                            // The working address is recorded, copied into the selected profile,
                            // and persisted before the listener hears that a connection is
                            // possible.
                            PrinterProfile.setLastKnownWorkingIp(mIp);
                            PrinterProfile.updateSelectedProfile(mContext);
                            PrinterProfile.save(mContext);
                            mListener.onConnectionPossible(mConnectionDone);
                        }
                        else
                        {
                            if(mIpChecking == IpChecking.FIRST)
                            {
                                Log.i(TAG, "failed to connect to first IP, try the second one");
                                mIpChecking = IpChecking.SECOND;
                                HttpCheckConnector con = new HttpCheckConnector(mContext, mSilent, mGoNext, mConnectionDone);
                                con.execute(mSecondIpToCheck, mKey);
                                mConnectors.add(con);
                            }
                            else
                            {
                                mListener.onConnectionNotPossible(mConnectionDone, result[1]);
                            }
                        }
                    }
                }
            }
    
            // Runs on every path, including canceled and ignored results, so mConnectors only
            // holds unfinished tasks.
            mConnectors.remove(this);
        }
    
        @Override
        public void cancel() {mCanceled = true;}
    }
    
    private class HttpCheckConnector extends AsyncTask<String, Void, String[]> implements IConnector
    {
        private final Context   mContext;
        private final boolean   mSilent;
        private final boolean   mGoNext;
        private final boolean   mConnectionDone;
    
        private boolean mCanceled;
        
        private String mIp;
        private String mKey;
        
        private HttpCheckConnector(Context context, boolean silent, boolean goNext, boolean connectionDone)
        {
            mContext        = context;
            mSilent         = silent;
            mGoNext         = goNext;
            mConnectionDone = connectionDone;
        }
        
        /**
         * Same dialog rules as the ping step, with the communicating title replacing the
         * connecting one.
         */
        protected void onPreExecute()
        {
            Log.i(TAG, "HttpCheckConnector (decode connections) onPreExecute");
            if(!mSilent && sActivityStarted && mContext instanceof Activity)
            {
                if(mProgressDialog == null)
                {
                    mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.connector_communicating_title),
                                                                    mContext.getString(R.string.connector_communicating_msg));
                }
                else
                {
                    mProgressDialog.setTitle(mContext.getString(R.string.connector_communicating_title));
                    mProgressDialog.setMessage(mContext.getString(R.string.connector_communicating_msg));
                    if(!mProgressDialog.isShowing()) {mProgressDialog.show();}
                }
            }
        }
    
        @Override
        protected String[] doInBackground(String... params)
        {
            String ip = params[0];
            String key = params[1];
            // ret is either an error text or any other reply. onPostExecute classifies it by
            // substring, and ip and key travel with it in the result array.
            String ret = Api.checkIPWithServer(mContext, ip, key);

            Log.e(TAG, "checkIpWithServer returns: " + ret);
            
            return new String[] {ip, ret, key};
        }
    
        @Override
        protected void onPostExecute(String[] result)
        {
            Log.i(TAG, "HttpCheckConnector (decode connections) onPostExecute");
            
            // so that it can be transfered to ApiCheckConnector
            mIp = result[0];
            mKey = result[2];
    
            super.onPostExecute(result);
        
            // A reply counts as a failure if it contains any of these nine error texts. Any other
            // reply counts as validated. For example, a reply holding the HTTP error prefix
            // followed by a status code is a failure.
            if(result[1].contains(mContext.getString(R.string.connector_error_empty_response))
               || result[1].contains(mContext.getString(R.string.connector_error_invalid_api_key))
               || result[1].contains(mContext.getString(R.string.connector_error_missing_api_key))
               || result[1].contains(mContext.getString(R.string.connector_error_none_response))
               || result[1].contains(mContext.getString(R.string.connector_error_http_error_prefix))
               || result[1].contains(mContext.getString(R.string.connector_error_unauthorized))
               || result[1].contains(mContext.getString(R.string.connector_error_connectivity_response))
               || result[1].contains(mContext.getString(R.string.connector_error_exception_response_no_param))
               || result[1].contains(mContext.getString(R.string.connector_error_parsing_exception)))
            {
                // A canceled task with a failed check does nothing except remove itself below.
                if(!mCanceled)
                {
                    Log.i(TAG, "HttpCheckConnector (decode connections) error: " + result[1]);
    
                    // The stored address, key and basic auth are cleared before any fallback or
                    // error dialog. Only a validated ApiCheckConnector writes them back, so a failed
                    // attempt never leaves stale credentials behind. Test mode stores nothing, so
                    // it clears nothing either.
                    if(mGoNext)
                    {
                        storeConnection(null, null);
                        storeBasicAuth(null, null, false);
                    }
        
                    if(mProgressDialog != null && mProgressDialog.isShowing() && !mSilent && sActivityStarted && mContext instanceof Activity) {try{mProgressDialog.dismiss();} catch(Exception e){}}
                    
                    // FIRST means the other address has not been tried yet. The fallback always
                    // goes to HttpCheckConnector on mSecondIpToCheck and skips the ping, and switching to
                    // SECOND first ensures a second failure ends the chain instead of looping.
                    if(mIpChecking == IpChecking.FIRST)
                    {
                        Log.i(TAG, "failed to connect to first IP, try the second one");
                        mIpChecking = IpChecking.SECOND;
                        HttpCheckConnector con = new HttpCheckConnector(mContext, mSilent, mGoNext, mConnectionDone);
                        con.execute(mSecondIpToCheck, mKey);
                        mConnectors.add(con);
                    }
                    else
                    {
                        // In test mode, a second failed address ends with onConnectionNotPossible
                        // carrying the error text. In real mode, the user gets a dialog, or the
                        // listener gets JSON_REQUEST_ERROR when no Activity is shown.
                        if(!mGoNext)
                        {
                            mListener.onConnectionNotPossible(mConnectionDone, result[1]);
                        }
                        else if(sActivityStarted && mContext instanceof Activity)
                        {
                            // Edit config reports JSON_REQUEST_ERROR and then requests the profile
                            // list. Retry repeats the HTTP check on the same address. Dismissing
                            // the dialog reports JSON_REQUEST_ERROR.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ThemeManager.getAlertDialogTheme(mContext, AppConfig.getThemeIndex()));
                            builder.setTitle(mContext.getString(R.string.connector_communication_failed_title));
                            builder.setMessage(mContext.getString(R.string.connector_communication_failed_msg, result[1]));
                            builder.setPositiveButton(mContext.getString(R.string.edit_config), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    if(mListener != null) mListener.onOctoprintConnectionError(OctoConnectorListener.JSON_REQUEST_ERROR);
                                    // request listener to show profiles
                                    try{if(sActivityStarted) dialog.dismiss();}
                                    catch (IllegalArgumentException e){}
    
                                    if(mListener != null) mListener.onPrinterProfilesRequested();
                                }
                            });
                            builder.setNegativeButton(mContext.getString(R.string.retry), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        // retry the connection
                                        if(sActivityStarted)
                                        {
                                            dialog.dismiss();
    
                                            // The retry skips the ping and leaves mIpChecking at
                                            // SECOND, so a repeated failure comes straight back to
                                            // this dialog.
                                            HttpCheckConnector con = new HttpCheckConnector(mContext, mSilent, true, mConnectionDone);
                                            con.execute(mIp, mKey);
                                            mConnectors.add(con);
                                        }
                                    }
                                    catch (IllegalArgumentException e){}
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    if(mListener != null) mListener.onOctoprintConnectionError(OctoConnectorListener.JSON_REQUEST_ERROR);
                                }
                            });

                            AlertDialog dialog = builder.create();

                            if(sActivityStarted) dialog.show();
                        }
                        else if(mListener != null) {mListener.onOctoprintConnectionError(OctoConnectorListener.JSON_REQUEST_ERROR);}
    
                    }
                }
            }
            else if(!mCanceled)
            {
                Log.i(TAG, "HttpCheckConnector (decode connections) validated");
                // Only test mode ends the chain here, so only then is the dialog dismissed. Real
                // mode keeps it for ApiCheckConnector.
                if(mProgressDialog != null && mProgressDialog.isShowing() && !mSilent && sActivityStarted && mContext instanceof Activity && !mGoNext) {try{mProgressDialog.dismiss();} catch(Exception e){}}

                if(sActivityStarted || sWearHandlerServiceStarted || sConnectivityWatchdogStarted || sOverlayServiceStarted)
                {
                    if(!mGoNext)
                    {
                        // Test success records the address the same way PingConnector does, and
                        // does not touch the stored connection or auth.
                        PrinterProfile.setLastKnownWorkingIp(mIp);
                        PrinterProfile.updateSelectedProfile(mContext);
                        PrinterProfile.save(mContext);
                        mListener.onConnectionPossible(mConnectionDone);
                    }
                    else
                    {
                        // A real connection needs one more step, the API key check, before
                        // anything is stored.
                        ApiCheckConnector con = new ApiCheckConnector(mContext, mSilent);
                        con.execute(mIp, mKey);
                        mConnectors.add(con);
                    }
                }
            }
    
            mConnectors.remove(this);
        }
    
        @Override
        public void cancel() {mCanceled = true;}
    }
    
    private class ApiCheckConnector extends AsyncTask<String, Void, String[]> implements IConnector
    {
        private final Context   mContext;
        private final boolean   mSilent;
    
        private boolean mCanceled;
        
        private String mIp;
        private String mKey;
        
        /**
         * Has no goNext or connectionDone, because it only runs as the last step of a real
         * connection.
         */
        private ApiCheckConnector(Context context, boolean silent)
        {
            mContext = context;
            mSilent = silent;
        }
        
        protected void onPreExecute()
        {
            Log.i(TAG, "ApiCheckConnector (send GCODE cmd) onPreExecute");
            if(!mSilent && sActivityStarted && mContext instanceof Activity)
            {
                if(mProgressDialog == null)
                {
                    mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.connector_testing_title),
                                                                    mContext.getString(R.string.connector_testing_msg));
                }
                else
                {
                    mProgressDialog.setTitle(mContext.getString(R.string.connector_testing_title));
                    mProgressDialog.setMessage(mContext.getString(R.string.connector_testing_msg));
                    if(!mProgressDialog.isShowing()) {mProgressDialog.show();}
                }
            }
        }
    
        @Override
        protected String[] doInBackground(String... params)
        {
            String  returnThis;
            String  ip = params[0];
            String  key = params[1];
            
            // The boolean result is turned into "true" or "false" text so that it fits the same
            // {ip, status, key} shape as the other tasks.
            if(!Api.checkAPIWithServer(mContext, ip, key))
            {
                Log.i(TAG, "checkAPIWithServer returns: false");
                returnThis = "false";
            }
            else
            {
                Log.i(TAG, "checkAPIWithServer returns: true");
                returnThis = "true";
            }
        
            return new String[] {ip, returnThis, key};
        }
    
        @Override
        protected void onPostExecute(String[] result)
        {
            Log.i(TAG, "ApiCheckConnector (send GCODE cmd) onPostExecute");
            // This is always the last step, so the shared dialog is dismissed whatever the
            // outcome.
            if(mProgressDialog != null && mProgressDialog.isShowing() && !mSilent && sActivityStarted && mContext instanceof Activity) {try{mProgressDialog.dismiss();} catch(Exception e){}}
            
            mIp = result[0];
            mKey = result[2];
            
            super.onPostExecute(result);
        
            if(result[1].contains("false") && !mCanceled)
            {
                Log.i(TAG, "ApiCheckConnector (send GCODE cmd) error");
    
                // The API key check failed: the stored connection and basic auth are wiped, the
                // same as for PingConnector and HttpCheckConnector errors.
                storeConnection(null, null);
                storeBasicAuth(null, null, false);
    
                // Edit config only requests the profile list, with no error code. Retry repeats
                // just the API check. Dismissing the dialog reports JSON_REQUEST_ERROR. Without an
                // Activity, the listener gets API_KEY_ERROR instead.
                if(sActivityStarted && mContext instanceof Activity)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ThemeManager.getAlertDialogTheme(mContext, AppConfig.getThemeIndex()));
                    builder.setTitle(mContext.getString(R.string.connector_test_failed_title));
                    builder.setMessage(mContext.getString(R.string.connector_test_failed_msg));
    
                    builder.setPositiveButton(mContext.getString(R.string.edit_config), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // request listener to show profiles
                            try{if(sActivityStarted) dialog.dismiss();}
                            catch (IllegalArgumentException e){}
    
                            if(mListener != null && !mCanceled) mListener.onPrinterProfilesRequested();
                        }
                    });
                    builder.setNegativeButton(mContext.getString(R.string.retry), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            try
                            {
                                if(sActivityStarted && !mCanceled)
                                {
                                    // retry the API check
                                    dialog.dismiss();
        
                                    // The retry reuses the validated address and key, so no ping
                                    // or HTTP check is repeated.
                                    ApiCheckConnector con = new ApiCheckConnector(mContext, mSilent);
                                    con.execute(mIp, mKey);
                                    mConnectors.add(con);
                                }
                            }
                            catch (IllegalArgumentException e){}
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if(mListener != null && !mCanceled) mListener.onOctoprintConnectionError(OctoConnectorListener.JSON_REQUEST_ERROR);
                        }
                    });

                    AlertDialog dialog = builder.create();

                    if(sActivityStarted) dialog.show();
                }
                else if(mListener != null && !mCanceled) mListener.onOctoprintConnectionError(OctoConnectorListener.API_KEY_ERROR);
            }
            else if(result[1].contains("true") && !mCanceled)
            {
                Log.i(TAG, "ApiCheckConnector (send GCODE cmd) validated");

                // Learns the LAN SSID that orderIP relies on. When the address that passed is the
                // formatted LAN address and the phone is on Wi-Fi, the current SSID is saved if it
                // differs. For example, passing on the LAN while on "HomeNet" makes the next call
                // on "HomeNet" try the LAN address first.
                if(isConnectionTypeWiFi(mContext))
                {
                    if(mIp.equals(PrinterProfile.getFormattedLanIp()))
                    {
                        String ssid = getWifiSsid(mContext);
                        if(!TextUtils.isEmpty(ssid) && !ssid.equals(PrinterProfile.getLanSSID()))
                        {
                            PrinterProfile.setLanSSID(ssid);
                        }
                    }
                }

                // Saving after setLanSSID means the new SSID and the working address are persisted
                // together.
                PrinterProfile.setLastKnownWorkingIp(mIp);
                PrinterProfile.updateSelectedProfile(mContext);
                PrinterProfile.save(mContext);

                // The only place a real address and key are stored. It also restores the basic
                // auth that was kept in the fields from connectOctoPrint.
                storeConnection(mIp, mKey);
                storeBasicAuth(mAuthLogin, mAuthPwd, mUseBasicAuth);
    
                if(mListener != null) mListener.onOctoprintConnected();
    
                // The success toast needs a started, non-silent Activity context, just like the
                // dialogs.
                if(sActivityStarted && !mSilent && mContext instanceof Activity) new Toast((Activity)mContext).pop(R.string.connector_communication_established_title, 1);
            }
    
            mConnectors.remove(this);
        }
    
        @Override
        public void cancel() {mCanceled = true;}
    }

    //================================================================================
    // Preferences
    //================================================================================

    private void storeConnection(@Nullable String ip, @Nullable String key)
    {
        // A null value removes the key, as SharedPreferences.Editor does for putString(null).
        // commit writes synchronously, so a read right after sees the change.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("ip", ip);
        editor.putString("api", key);
        editor.commit();
    }

    private void storeBasicAuth(@Nullable String login, @Nullable String pwd, boolean enabled)
    {
        SharedPreferences.Editor editor = mSettings.edit();
        // The enabled flag and both credentials are written in one commit, so they never disagree
        // in preferences.
        editor.putBoolean("enable-basic-auth", enabled);
        editor.putString("basic-auth-login", login);
        editor.putString("basic-auth-pwd", pwd);
        editor.commit();
    }

    //================================================================================
    // Printer connection
    //================================================================================

    public void connectPrinter(final Context context, final int baudrate)
    {
        // The whole check runs inside the Runnable on CommandExecutor, so listener callbacks come
        // from whatever thread CommandExecutor uses.
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // An already connected printer ends the call with no callback at all.
                if(ApiGet.isConnected()) return;

                String[] ports = StringTool.jsonArraytoStringArray(ApiGet.getSerialPort());

                // Each branch also needs a listener. Without one, nothing is reported and no
                // connection is attempted, even for a single port.
                if(ports == null && mListener != null) mListener.onPrinterConnectionError(OctoConnectorListener.TTY_NOT_LOADED);
                else if(ports != null && ports.length == 0 && mListener != null) mListener.onPrinterConnectionError(OctoConnectorListener.NO_TTY);
                else if(ports != null && ports.length == 1 && mListener != null) connectPrinter(context, baudrate, ports[0]);
                else if(ports != null && ports.length > 1 && mListener != null)
                {
                    Log.d(TAG, "connectPrinter.port.length > 1");
                    String tty = PrinterProfile.getPreferredTTY();
                    boolean isPreferred = false;

                    // The preferred port is used only if the server lists it right now. With ports
                    // "/dev/ttyUSB0" and "/dev/ttyACM0" and a preferred "/dev/ttyACM0", that port
                    // is used. A preferred "/dev/ttyUSB1" is not listed, so the choice goes to the
                    // listener.
                    if(!TextUtils.isEmpty(tty))
                    {
                        for(String port : ports)
                        {
                            if(tty.equals(port))
                            {
                                isPreferred = true;
                                break;
                            }
                        }
                    }

                    if(isPreferred)
                    {
                        Log.d(TAG, "connectPrinter.use preferred tty: " + tty);
                        connectPrinter(context, baudrate, tty);
                    }
                    else
                    {
                        Log.d(TAG, "connectPrinter.ask user choose tty");
                        mListener.onPrinterConnectionMultiplePossibilities(ports);
                    }
                }
            }
        });
    }

    /**
     * Runs as its own task, so it checks the connection state again before sending the connect
     * command. Example: a baudrate of 115200 is sent as "115200" together with the chosen port.
     */
    void connectPrinter(final Context context, final int baudrate, @NonNull final String port)
    {
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if(ApiGet.isConnected()) return;

                boolean connected = ApiSend.connect(context, "true", "true", String.valueOf(baudrate), port);

                if(connected) mListener.onPrinterConnected();
                else          mListener.onPrinterConnectionError(OctoConnectorListener.COMMAND_ERROR);
            }
        });
    }

    public void disconnectPrinter(final Context context)
    {
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Disconnects only when the printer is connected, and notifies the listener after
                // ApiSend.disconnect returns, without checking its result.
                if(ApiGet.isConnected())
                {
                    ApiSend.disconnect(context);
                    if(mListener != null) mListener.onPrinterDisconnected();
                }
            }
        });
    }
}

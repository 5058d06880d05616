/*
 * Runs the watch's main screen as a remote control for a 3D-printer client on a paired phone,
 * built on the Wearable message and data APIs. onCreate connects a GoogleApiClient; onConnected
 * creates a Messenger whose ready callback sends a connect message and starts a seven-second reply
 * timeout. The phone's "/printoid/mobile_connect" reply carries the configuration that sizes the
 * page list and fills the fragments, and later messages push status, temperatures, print progress,
 * files and commands into them. Streaming frames arrive as data items, are decoded off the UI
 * thread and shown while the streaming page is selected. Any connection failure replaces the pager
 * with an error fragment.
 */
package fr.braratec.printoid.wear;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.printoid.wear.activity.FileDetailsActivity;
import fr.braratec.printoid.wear.api.FileDetails;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.printoid.wear.config.Command;
import fr.braratec.printoid.wear.fragment.FragmentCommands;
import fr.braratec.printoid.wear.fragment.FragmentError;
import fr.braratec.printoid.wear.fragment.FragmentFiles;
import fr.braratec.printoid.wear.fragment.FragmentJog;
import fr.braratec.printoid.wear.fragment.FragmentMenu;
import fr.braratec.printoid.wear.fragment.FragmentPrintInfos;
import fr.braratec.printoid.wear.fragment.FragmentStreaming;
import fr.braratec.printoid.wear.fragment.FragmentTemperatures;
import fr.braratec.printoid.wear.fragment.FragmentTemperaturesExtended1;
import fr.braratec.printoid.wear.fragment.FragmentTemperaturesExtended2;
import fr.braratec.printoid.wear.fragment.FragmentWear;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.printoid.wearlibrary.api.Messenger;
import fr.braratec.printoid.wearlibrary.specific.MobileMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessagePath;
import fr.braratec.printoid.wearlibrary.specific.WearMessageSender;
import fr.braratec.printoid.wearlibrary.tool.LocaleTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance of every page fragment for its whole life and only changes which of them are
 * listed in mFragmentList, so incoming messages can always update a fragment whether or not it is
 * currently on screen.
 */
public class MainWearActivity extends WearableActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MessageApi.MessageListener,
        DataApi.DataListener,
        Messenger.WearMessageListener,
        WearMessagePath,
        MobileMessagePath,
        GridViewPager.OnPageChangeListener,
        FragmentStreaming.OnRequestNextFrameListener {

    private static final String TAG = "MainWearActivity";

    /**
     * How long the watch waits, after announcing itself to the phone, for a "connected" reply
     * before showing the timeout error: seven seconds, that is 7000 ms.
     */
    private static final long CONNECT_TIMEOUT_DELAY_MS = TimeUnit.SECONDS.toMillis(7);

    private Handler           mHandler;
    private GoogleApiClient   mGoogleApiClient;
    private Messenger         mMessenger;
    private GridViewPager     mGridViewPager;
    private ViewGroup         mContainer;
    private SharedPreferences mSettings;

    private Vibration mVibration;

    private FrameLayout mFlErrorContainer;
    private View        mRlLoadingContainer;

    private FragmentMenu                   mMenuFragment;
    private FragmentJog                    mJogFragment;
    private FragmentPrintInfos             mPrintInfosFragment;
    private FragmentFiles                  mFilesFragment;
    private FragmentTemperatures           mTemperaturesFragment;
    private FragmentTemperaturesExtended1  mTemperaturesFragmentExt1;
    private FragmentTemperaturesExtended2  mTemperaturesFragmentExt2;
    private FragmentCommands               mCommandsFragment;
    private FragmentStreaming              mStreamingFragment;

    /**
     * Shared between buildFragmentList and the pager adapter; it is cleared and refilled in place,
     * so the same list object is reused across rebuilds.
     */
    private List<FragmentWear> mFragmentList;

    /**
     * True only while the page under the pager's current column is the streaming fragment; it
     * gates onRequestNextFrame so frames stop being requested once the user swipes away.
     */
    private boolean mStreamingSelected;

    /**
     * Makes the temperature page's warning appear the first time that page is selected and never
     * again for this activity instance.
     */
    private boolean mWarningSliderShown;

    /**
     * Armed in onWearMessageReady and cancelled by a "connected" reply; if it fires, the phone did
     * not answer in time and the error screen replaces the loading view.
     */
    private Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself here keeps the handler queue free of this runnable after it has
            // fired.
            mHandler.removeCallbacks(mConnectTimeoutRunnable);
            showError(R.string.google_api_connection_error_title,
                    R.string.google_api_connection_failed_timeout_msg);
        }
    };



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wear_activity_main);
        // Enables ambient mode, so the system calls onEnterAmbient, onUpdateAmbient and
        // onExitAmbient below.
        setAmbientEnabled();

        mHandler = new Handler();
        mVibration = new Vibration(this);

        mSettings = getSharedPreferences("settings", MODE_PRIVATE);
        mContainer = (ViewGroup) findViewById(R.id.container);

        mRlLoadingContainer = findViewById(R.id.rl_loading_container);
        mGridViewPager = (GridViewPager) findViewById(R.id.gridViewPager);
        mFlErrorContainer = (FrameLayout) findViewById(R.id.fl_error_container);

        mMenuFragment = new FragmentMenu();
        mJogFragment = new FragmentJog();
        mPrintInfosFragment = new FragmentPrintInfos();
        mTemperaturesFragment = new FragmentTemperatures();
        mTemperaturesFragmentExt1 = new FragmentTemperaturesExtended1();
        mTemperaturesFragmentExt2 = new FragmentTemperaturesExtended2();
        mFilesFragment = new FragmentFiles();
        mCommandsFragment = new FragmentCommands();
        mStreamingFragment = new FragmentStreaming();

        // The real extruder count is unknown until the phone replies; passing 1 builds only the
        // base pages, and buildFragmentList runs again with the received count.
        buildFragmentList(1);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        // Connection is asynchronous; the result arrives through onConnected, onConnectionFailed
        // or onConnectionSuspended.
        mGoogleApiClient.connect();

        // Applies the last theme index saved from a phone reply, or 0 when none has been stored
        // yet.
        ThemeManager.applyTheme(this, mContainer, getThemeIndex());
    }



    /**
     * Rebuilds the ordered page list: menu, print info, jog and temperatures always, then the
     * extended temperature pages depending on extCount, then files and commands, and streaming
     * last when the resource flag allows it. For example extCount 3 gives seven pages plus
     * streaming, and extCount 8 gives eight plus streaming.
     */
    private void buildFragmentList(int extCount) {
        if (mFragmentList == null) {
            mFragmentList = new ArrayList<>();
        }
        else {
            mFragmentList.clear();
        }

        mFragmentList.add(mMenuFragment);
        mFragmentList.add(mPrintInfosFragment);
        mFragmentList.add(mJogFragment);
        mFragmentList.add(mTemperaturesFragment);

        // The main temperature page covers extruders 0 and 1; the first extended page is added
        // once there are three or more, the second once there are seven or more.
        if (extCount > 2) {
            mFragmentList.add(mTemperaturesFragmentExt1);
        }

        if (extCount > 6) {
            mFragmentList.add(mTemperaturesFragmentExt2);
        }

        mFragmentList.add(mFilesFragment);
        mFragmentList.add(mCommandsFragment);

        // The same boolean resource gates streaming here, in onPageSelected and in onDataChanged,
        // so turning it off removes the page and ignores incoming frames.
        if (getResources().getBoolean(R.bool.config_allow_feature_streaming)) {
            mFragmentList.add(mStreamingFragment);
        }
    }



    @Override
    protected void onDestroy() {
        // Drops pending callbacks, including the connect timeout, so nothing posted runs against a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);

        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        Wearable.DataApi.removeListener(mGoogleApiClient, this);

        // Advise Mobile that we are not connected anymore
        WearMessageSender.sendConnectMessage(mMessenger, false);

        // Only disconnects a client that is still connected; a client whose connection failed or
        // never completed is left as is.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        super.onDestroy();
    }



    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);

        updateAmbiantDisplay();
    }



    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();

        updateAmbiantDisplay();
    }



    @Override
    public void onExitAmbient() {
        updateAmbiantDisplay();

        super.onExitAmbient();
    }



    private void updateAmbiantDisplay() {
        isAmbient();
    }



    public SharedPreferences getSettings() {
        return mSettings;
    }



    /**
     * 0 means no theme has been received; themes stored from the phone are saved as ordinal plus
     * one, so they are never 0.
     */
    public int getThemeIndex() {
        return getSettings().getInt("theme-index", 0);
    }





    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GOOGLE API
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");

        // The Messenger gets this activity as its WearMessageListener; its onWearMessageReady
        // callback is what starts the handshake with the phone.
        mMessenger = new Messenger(mGoogleApiClient, this);
        // Registering both listeners routes phone messages to onMessageReceived and streaming data
        // items to onDataChanged.
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }



    @Override
    public void onWearMessageReady() {
        Log.d(TAG, "onWearMessageReady");

        // Announces the watch to the phone; the phone is expected to answer on
        // "/printoid/mobile_connect" with a "connected" key.
        WearMessageSender.sendConnectMessage(mMessenger, true);

        mHandler.removeCallbacks(mConnectTimeoutRunnable);
        // Removing first ensures at most one timeout is pending even if this callback runs more
        // than once.
        mHandler.postDelayed(mConnectTimeoutRunnable, CONNECT_TIMEOUT_DELAY_MS);
    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");

        // A failed connection is final for this activity: the error fragment replaces both the
        // loading view and the pager.
        showError(R.string.google_api_connection_error_title,
                R.string.google_api_connection_failed_msg);
    }



    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended");

        // A suspension is treated like a failure and shows the error screen instead of waiting for
        // a reconnect.
        showError(R.string.google_api_connection_error_title,
                R.string.google_api_connection_suspended_msg);
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MESSAGES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public void onMessageReceived(MessageEvent messageEvent) {
        String eventPath = messageEvent.getPath();
        // Every message payload is a serialized DataMap; the path decides which keys are read from
        // it.
        DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());

        Log.d(TAG, "onMessageReceived: " + eventPath);

        switch (eventPath) {
            // This path carries two kinds of reply, told apart by key: "connected" is the initial
            // configuration reply, and "printer_connected" is the result of a printer connect or
            // disconnect request.
            case "/printoid/mobile_connect": {
                if (dataMap.containsKey("connected")) {
                    // The phone answered, so the connect timeout must not fire.
                    mHandler.removeCallbacks(mConnectTimeoutRunnable);

                    boolean connected = dataMap.getBoolean("connected");

                    // Language, sort method and theme are sent as enum ordinals and turned back
                    // with values()[n]; an ordinal outside the enum's range throws
                    // ArrayIndexOutOfBoundsException.
                    LocaleTool.Language language = LocaleTool.Language.values()[dataMap.getInt("language")];

                    int extCount = dataMap.getInt("ext_count");
                    boolean hotBed = dataMap.getBoolean("hot_bed");

                    int maxFan = dataMap.getInt("max_fan");
                    int maxExt0 = dataMap.getInt("max_ext_0");
                    int maxExt1 = dataMap.getInt("max_ext_1");
                    int maxExt2 = dataMap.getInt("max_ext_2");
                    int maxExt3 = dataMap.getInt("max_ext_3");
                    int maxExt4 = dataMap.getInt("max_ext_4");
                    int maxExt5 = dataMap.getInt("max_ext_5");
                    int maxExt6 = dataMap.getInt("max_ext_6");
                    int maxExt7 = dataMap.getInt("max_ext_7");
                    int maxExt8 = dataMap.getInt("max_ext_8");
                    int maxExt9 = dataMap.getInt("max_ext_9");
                    int maxBed = dataMap.getInt("max_bed");

                    boolean invertX = dataMap.getBoolean("invert_x");
                    boolean invertY = dataMap.getBoolean("invert_y");
                    boolean invertZ = dataMap.getBoolean("invert_z");

                    AppConfig.SortMethod sortMethod = AppConfig.SortMethod.values()[dataMap.getInt("sort_method", 0)];

                    AppConfig.Theme theme = AppConfig.Theme.values()[dataMap.getInt("theme_ordinal", 0)];
                    // Stored as ordinal plus one, so index 0 keeps meaning "no theme received";
                    // ordinal 2, for example, is stored and applied as 3. commit() writes
                    // synchronously.
                    getSettings().edit().putInt("theme-index", theme.ordinal() + 1).commit();
                    ThemeManager.applyTheme(this, mContainer, theme.ordinal() + 1);

                    // Updates the locale before the pager adapter is created below, so its pages
                    // are built under the new language.
                    LocaleTool.updateLocale(this, language.getLocale());
                    getSettings().edit().putInt("language-index", language.ordinal()).commit();
                    mMenuFragment.setExtCount(extCount);
                    mJogFragment.setInvertions(invertX, invertY, invertZ);
                    // All three temperature fragments receive the configuration even when
                    // buildFragmentList leaves the extended ones out of the pager.
                    mTemperaturesFragment.setConfiguration(extCount, hotBed, maxFan, maxExt0, maxExt1, maxBed);
                    mTemperaturesFragmentExt1.setConfiguration(extCount, maxExt2, maxExt3, maxExt4, maxExt5);
                    mTemperaturesFragmentExt2.setConfiguration(extCount, maxExt6, maxExt7, maxExt8, maxExt9);
                    mFilesFragment.setSortMethod(sortMethod);

                    Log.i(TAG, "Printoid has connected OctoPrint: " + connected);

                    mRlLoadingContainer.setVisibility(View.GONE);

                    // Rebuilt before the adapter is created so the pager shows exactly the pages
                    // for the received extruder count.
                    buildFragmentList(extCount);

                    // A new adapter is set on every "connected" reply, replacing any earlier page
                    // set; when the phone is not connected the pager stays hidden and only the
                    // error screen shows.
                    if (connected) {
                        mGridViewPager.setVisibility(View.VISIBLE);
                        mGridViewPager.setAdapter(new GridViewPagerAdapter(getFragmentManager(), mFragmentList));
                        mGridViewPager.setOnPageChangeListener(this);
                    }
                    else {
                        showError(R.string.error_octoprint_connection_title,
                                R.string.error_octoprint_connection_msg);
                    }
                }
                else if (dataMap.containsKey("printer_connected")) {
                    // Four cases from the two flags: requested and connected confirms a connect,
                    // neither confirms a disconnect, requested but not connected is a failed
                    // connect, and not requested but still connected is a failed disconnect.
                    boolean requestPrinterConnect = dataMap.getBoolean("request_printer_connect");
                    boolean printerConnected = dataMap.getBoolean("printer_connected");

                    if (requestPrinterConnect && printerConnected) {
                        mMenuFragment.onPrinterConnection(true);
                    }
                    else if (!requestPrinterConnect && !printerConnected) {
                        mMenuFragment.onPrinterConnection(false);
                    }
                    else if (requestPrinterConnect) {
                        showError(R.string.printer_connection_error_title,
                                R.string.printer_connection_error_msg);
                    }
                    else {
                        showError(R.string.printer_disconnection_error_title,
                                R.string.printer_disconnection_error_msg);
                    }
                }
            }
            break;

            case "/printoid/mobile_info": {
                if (dataMap.containsKey("server_status")) {
                    String serverStatus = dataMap.getString("server_status");

                    // Only fragments currently in the list receive the status, so a temperature
                    // page left out by buildFragmentList keeps its last state.
                    for (FragmentWear fragmentWear : mFragmentList) {
                        fragmentWear.setPrinterState(serverStatus);
                    }
                }

                // Each key in this message is optional; only values present in the DataMap are
                // pushed, so the phone can send partial updates.
                if (dataMap.containsKey("ext0_current_temp")) {
                    float currentTempExt0 = dataMap.getFloat("ext0_current_temp");
                    mTemperaturesFragment.setCurrentExt0(currentTempExt0);
                }

                if (dataMap.containsKey("ext1_current_temp")) {
                    float currentTempExt1 = dataMap.getFloat("ext1_current_temp");
                    mTemperaturesFragment.setCurrentExt1(currentTempExt1);
                }

                // Extruders 2 to 5 map to slots 0 to 3 of the first extended page, and 6 to 9 to
                // slots 0 to 3 of the second; extruder 7, for example, goes to slot 7 minus 6,
                // which is 1.
                if (dataMap.containsKey("ext2_current_temp")) {
                    float currentTempExt2 = dataMap.getFloat("ext2_current_temp");
                    mTemperaturesFragmentExt1.setCurrentExtAt(0, currentTempExt2);
                }

                if (dataMap.containsKey("ext3_current_temp")) {
                    float currentTempExt3 = dataMap.getFloat("ext3_current_temp");
                    mTemperaturesFragmentExt1.setCurrentExtAt(1, currentTempExt3);
                }

                if (dataMap.containsKey("ext4_current_temp")) {
                    float currentTempExt4 = dataMap.getFloat("ext4_current_temp");
                    mTemperaturesFragmentExt1.setCurrentExtAt(2, currentTempExt4);
                }

                if (dataMap.containsKey("ext5_current_temp")) {
                    float currentTempExt5 = dataMap.getFloat("ext5_current_temp");
                    mTemperaturesFragmentExt1.setCurrentExtAt(3, currentTempExt5);
                }

                if (dataMap.containsKey("ext6_current_temp")) {
                    float currentTempExt6 = dataMap.getFloat("ext6_current_temp");
                    mTemperaturesFragmentExt2.setCurrentExtAt(0, currentTempExt6);
                }

                if (dataMap.containsKey("ext7_current_temp")) {
                    float currentTempExt7 = dataMap.getFloat("ext7_current_temp");
                    mTemperaturesFragmentExt2.setCurrentExtAt(1, currentTempExt7);
                }

                if (dataMap.containsKey("ext8_current_temp")) {
                    float currentTempExt8 = dataMap.getFloat("ext8_current_temp");
                    mTemperaturesFragmentExt2.setCurrentExtAt(2, currentTempExt8);
                }

                if (dataMap.containsKey("ext9_current_temp")) {
                    float currentTempExt9 = dataMap.getFloat("ext9_current_temp");
                    mTemperaturesFragmentExt2.setCurrentExtAt(3, currentTempExt9);
                }

                if (dataMap.containsKey("bed_current_temp")) {
                    float currentTempBed = dataMap.getFloat("bed_current_temp");
                    mTemperaturesFragment.setCurrentBed(currentTempBed);
                }

                if (dataMap.containsKey("ext0_target_temp")) {
                    float targetTempExt0 = dataMap.getFloat("ext0_target_temp");
                    mTemperaturesFragment.setTargetExt0(targetTempExt0);
                }

                if (dataMap.containsKey("ext1_target_temp")) {
                    float targetTempExt1 = dataMap.getFloat("ext1_target_temp");
                    mTemperaturesFragment.setTargetExt1(targetTempExt1);
                }

                if (dataMap.containsKey("ext2_target_temp")) {
                    float targetTempExt2 = dataMap.getFloat("ext2_target_temp");
                    mTemperaturesFragmentExt1.setTargetExtAt(0, targetTempExt2);
                }

                if (dataMap.containsKey("ext3_target_temp")) {
                    float targetTempExt3 = dataMap.getFloat("ext3_target_temp");
                    mTemperaturesFragmentExt1.setTargetExtAt(1, targetTempExt3);
                }

                if (dataMap.containsKey("ext4_target_temp")) {
                    float targetTempExt4 = dataMap.getFloat("ext4_target_temp");
                    mTemperaturesFragmentExt1.setTargetExtAt(2, targetTempExt4);
                }

                if (dataMap.containsKey("ext5_target_temp")) {
                    float targetTempExt5 = dataMap.getFloat("ext5_target_temp");
                    mTemperaturesFragmentExt1.setTargetExtAt(3, targetTempExt5);
                }

                if (dataMap.containsKey("ext6_target_temp")) {
                    float targetTempExt6 = dataMap.getFloat("ext6_target_temp");
                    mTemperaturesFragmentExt2.setTargetExtAt(0, targetTempExt6);
                }

                if (dataMap.containsKey("ext7_target_temp")) {
                    float targetTempExt7 = dataMap.getFloat("ext7_target_temp");
                    mTemperaturesFragmentExt2.setTargetExtAt(1, targetTempExt7);
                }

                if (dataMap.containsKey("ext8_target_temp")) {
                    float targetTempExt8 = dataMap.getFloat("ext8_target_temp");
                    mTemperaturesFragmentExt2.setTargetExtAt(2, targetTempExt8);
                }

                if (dataMap.containsKey("ext9_target_temp")) {
                    float targetTempExt9 = dataMap.getFloat("ext9_target_temp");
                    mTemperaturesFragmentExt2.setTargetExtAt(3, targetTempExt9);
                }

                if (dataMap.containsKey("bed_target_temp")) {
                    float targetTempBed = dataMap.getFloat("bed_target_temp");
                    mTemperaturesFragment.setTargetBed(targetTempBed);
                }

                // Progress values arrive as doubles, while remaining time and print time arrive as
                // ints.
                if (dataMap.containsKey("print_time_progress")) {
                    double printProgressTime = dataMap.getDouble("print_time_progress");
                    mPrintInfosFragment.setTimeProgress(printProgressTime);
                }

                if (dataMap.containsKey("print_gcode_progress")) {
                    double printProgressGcode = dataMap.getDouble("print_gcode_progress");
                    mPrintInfosFragment.setGcodeProgress(printProgressGcode);
                }

                if (dataMap.containsKey("print_remaining_time")) {
                    int printRemainingTime = dataMap.getInt("print_remaining_time");
                    mPrintInfosFragment.setRemainingTime(printRemainingTime);
                }

                if (dataMap.containsKey("print_time")) {
                    int printTime = dataMap.getInt("print_time");
                    mPrintInfosFragment.setPrintTime(printTime);
                }

                if (dataMap.containsKey("print_file")) {
                    String printFile = dataMap.getString("print_file");
                    mPrintInfosFragment.setPrintFile(printFile);
                }
            }
            break;

            case "/printoid/mobile_files": {
                if (dataMap.containsKey("files")) {
                    try {
                        // The file list is a JSON array string; each object must have every field
                        // read below, since getString, getDouble, getLong, getInt and getBoolean
                        // throw JSONException when a field is missing or mistyped.
                        String filesArrayString = dataMap.getString("files");
                        ArrayList<FileDetails> files = new ArrayList<>();

                        // Parsing is all-or-nothing: any bad entry jumps to the catch and setFiles
                        // is not called, so the files page keeps its previous list.
                        JSONArray jsonArray = new JSONArray(filesArrayString);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject fileJson = jsonArray.getJSONObject(i);

                            FileDetails file = new FileDetails();
                            file.setName(fileJson.getString("name"));
                            file.setType(fileJson.getString("type"));
                            file.setPath(fileJson.getString("path"));
                            file.setOrigin(fileJson.getString("origin"));
                            // Numeric size, length and volume are read as doubles and narrowed to
                            // float for FileDetails.
                            file.setSize((float) fileJson.getDouble("size"));
                            file.setDate(fileJson.getLong("date"));
                            file.setLength((float) fileJson.getDouble("length"));
                            file.setVolume((float) fileJson.getDouble("volume"));
                            file.setEstimatedPrintTime(fileJson.getInt("estimatedPrintTime"));
                            file.setNumberFailure(fileJson.getInt("numberFailure"));
                            file.setNumberSuccess(fileJson.getInt("numberSuccess"));
                            file.setLastPrintDate(fileJson.getLong("lastPrintDate"));
                            file.setLastPrintSucceed(fileJson.getBoolean("lastPrintSucceed"));

                            files.add(file);
                        }

                        mFilesFragment.setFiles(files);
                    }
                    catch (JSONException e) {
                        // Logged only; the user sees no error for a malformed list.
                        Log.e(TAG, "onMessageReceived.MOBILE_FILES_ARRAY.JSONException:", e);
                    }
                }
            }
            break;

            case "/printoid/mobile_commands": {
                try {
                    // Unlike the files case, this branch does not check for the key first; any
                    // JSONException during parsing skips setCommands and keeps the previous
                    // commands.
                    String commandsArrayString = dataMap.getString("commands");
                    ArrayList<Command> commands = new ArrayList<>();

                    JSONArray jsonArray = new JSONArray(commandsArrayString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject commandJson = jsonArray.getJSONObject(i);

                        Command command = new Command();
                        command.name = commandJson.getString("name");
                        command.command = commandJson.getString("command");
                        // The command type travels as an enum ordinal and must be within
                        // Command.Type's range.
                        command.type = Command.Type.values()[commandJson.getInt("type")];

                        commands.add(command);
                    }
                    mCommandsFragment.setCommands(commands);
                }
                catch (JSONException e) {
                    Log.e(TAG, "onMessageReceived.MOBILE_COMMANDS_ARRAY.JSONException:", e);
                }
            }
            break;

            case "/printoid/mobile_event": {
                if (dataMap.containsKey("print_ended")) {
                    dataMap.getBoolean("print_ended");
                }
            }
            break;

            default:
                break;
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PAGES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPageScrollStateChanged(int state) {

    }



    @Override
    public void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels) {

    }



    @Override
    public void onPageSelected(int row, int column) {
        // Reset first so that landing on any page other than streaming stops the frame request
        // loop.
        mStreamingSelected = false;

        for (int i = 0; i < mFragmentList.size(); i++) {

            if (mFragmentList.get(column).equals(mStreamingFragment)) {
                mStreamingSelected = true;
                break;
            }
            else if (mFragmentList.get(column).equals(mTemperaturesFragment)) {
                if (!mWarningSliderShown) {
                    mTemperaturesFragment.showWarning();
                    mWarningSliderShown = true;
                }
                break;
            }
        }

        // Requests the first frame right after the streaming page is selected; later frames are
        // requested through the fragment's OnRequestNextFrameListener callback into this activity.
        if (getResources().getBoolean(R.bool.config_allow_feature_streaming) && mStreamingSelected) {
            onRequestNextFrame();
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // STREAMING
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "onDataChanged: " + dataEvents);

        for (DataEvent event : dataEvents) {
            // Deleted items are ignored; only changed items can carry a new frame.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                // Frames are only accepted when the streaming feature flag is on, matching whether
                // the page exists.
                if (path.equals("/printoid/image") && getResources().getBoolean(R.bool.config_allow_feature_streaming)) {
                    final Asset imageAsset = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getAsset("image");
                    // Decode the frame off the UI thread, then hand it to the streaming page
                    new Thread() {
                        @Override
                        public void run() {
                            // loadBitmapFromAsset blocks on the client connection and on the asset
                            // descriptor, so it runs on this worker thread; the result may be
                            // null.
                            final Bitmap bitmap = loadBitmapFromAsset(imageAsset);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Passing the activity lets the fragment call
                                    // onRequestNextFrame, which keeps the request, receive,
                                    // display cycle going while mStreamingSelected stays true.
                                    mStreamingFragment.setBitmap(bitmap, MainWearActivity.this);
                                }
                            });
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void onRequestNextFrame() {
        // Without this check a frame arriving after the user left the page would trigger yet
        // another request.
        if (mStreamingSelected) {
            WearMessageSender.sendRequestStreamingFrameCommand(getMessenger());
        }
    }



    /**
     * Must not be called on the UI thread, since it waits on blockingConnect and await(); returns
     * null when the client cannot connect within 3000 ms or the asset has no stream, and throws
     * for a null asset.
     */
    public Bitmap loadBitmapFromAsset(Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // Returns at once if the client is already connected; otherwise waits up to 3000 ms.
        ConnectionResult result = mGoogleApiClient.blockingConnect(3000, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                mGoogleApiClient, asset).await().getInputStream();

        if (assetInputStream == null) {
            Log.e(TAG, "Requested an unknown Asset.");
            return null;
        }
        // The stream is closed after decoding whether or not decodeStream produced a bitmap; a
        // close failure is ignored since the bitmap is already built.
        Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream);
        try {
            assetInputStream.close();
        }
        catch (IOException ignored) {
        }
        return bitmap;
    }



    /**
     * Turns any failure into a full-screen error: vibrates, hides the loading view and pager, then
     * shows a new error fragment built from the two string resources.
     */
    private void showError(@StringRes int title, @StringRes int message) {
        mVibration.error();

        mRlLoadingContainer.setVisibility(View.GONE);
        mGridViewPager.setVisibility(View.GONE);

        mFlErrorContainer.setVisibility(View.VISIBLE);

        FragmentError fragmentError = new FragmentError();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(title));
        bundle.putString("message", getString(message));
        fragmentError.setArguments(bundle);

        // commitAllowingStateLoss lets this run from connection callbacks that may arrive after
        // the activity state is saved, where commit() would throw IllegalStateException.
        getFragmentManager().beginTransaction().replace(mFlErrorContainer.getId(), fragmentError).commitAllowingStateLoss();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the file details screen go to the files fragment first; only then is the
        // page switch decided.
        if (requestCode == FileDetailsActivity.FILE_DETAILS_ACTIVITY_CODE) {
            mFilesFragment.onFileResult(resultCode, data);

            // A result without extras, or without an "action" extra, leaves the current page
            // unchanged.
            if (data != null && data.getExtras() != null) {
                Bundle extras = data.getExtras();
                String action = extras.getString("action", "");

                switch (action) {
                    case "load":
                    case "print":
                        // For "load" or "print" the pager jumps to column 1, which in the list
                        // from buildFragmentList is the print info page.
                        goToPage(1);
                        break;
                    default:
                        break;
                }
            }
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void goToPage(int pageNumber) {
        // Ignored while the pager is hidden, for example on the loading or error screen, so
        // navigation cannot reveal an unconfigured pager; pages are all in row 0.
        if (mGridViewPager.getVisibility() == View.VISIBLE) {
            mGridViewPager.setCurrentItem(0, pageNumber);
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GETTER
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public Messenger getMessenger() {
        return mMessenger;
    }
}

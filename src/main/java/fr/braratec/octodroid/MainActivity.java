/*
 * Runs the main dashboard of a 3D-printer remote-control app. It builds the window, drawers and
 * quick-access title bar, wires a set of Home* helpers and fragments, and connects the print
 * server and its background PullService to the UI. A Connector, replaced on every onResume, makes
 * the connection: connectOctoPrint is issued from onResume, resumeActivity, onConnectionPossible
 * or the profile editor, and the connector's answers mark the server up or down and post 5 s
 * retries or 10 s rechecks on the shared Handler. Listener callbacks then hop onto the UI thread
 * and pass state, progress, temperatures and lists to the fragments, title bar and shortcut icons.
 * Lifecycle flags such as mCreating, mConnectingOctoPrint, mActivityPaused, mActivityResumed and
 * mServerWasUp decide which paths may run. While the first-launch preference is true, no
 * connection starts and the printer profiles screen is forced open.
 */
package fr.braratec.octodroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.Tracker;

import fr.braratec.octodroid.activity.PasswordActivity;
import fr.braratec.octodroid.activity.TutorialActivity;
import fr.braratec.octodroid.activity.WebSiteIntroActivity;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.OctoPrintStatus;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.system.SystemCommand;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.fragment.FragmentPrinterProfiles;
import fr.braratec.octodroid.home.HomeActionHelper;
import fr.braratec.octodroid.home.HomeBackManager;
import fr.braratec.octodroid.home.HomeFragmentHelper;
import fr.braratec.octodroid.home.HomeGridHelper;
import fr.braratec.octodroid.home.HomeLicenseHelper;
import fr.braratec.octodroid.home.HomeMenuHelper;
import fr.braratec.octodroid.home.HomeRightPanelHelper;
import fr.braratec.octodroid.home.HomeTitleBarHelper;
import fr.braratec.octodroid.home.PermissionHelper;
import fr.braratec.octodroid.home.ServiceHelper;
import fr.braratec.octodroid.tool.RSSTool;
import fr.braratec.octodroid.tool.RateAppTool;
import fr.braratec.octodroid.tool.StoredFiles;
import fr.braratec.octodroid.tool.UpdateTool;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.octodroid.ui.dialog.Toast;
import fr.braratec.octodroid.ui.distant.BroadcastHelper;
import fr.braratec.octodroid.ui.distant.KeyboardHelper;
import fr.braratec.octodroid.ui.view.image.MenuIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity implements OctoPrintStatus,
                                                              PullService.OctoDroidListener,
                                                              Connector.OctoConnectorListener,
                                                              View.OnClickListener,
                                                              View.OnTouchListener,
                                                              KeyEvent.Callback
{
    private static final String TAG = "MainActivity";

    /**
     * Intent extra key under which getStartIntent stores the unlock token;
     * startPasswordLockerIfNeeded compares the extra's value with ACTIVITY_UNLOCKED_TOKEN.
     */
    private static final String ACTIVITY_UNLOCKED_EXTRA = "extra.activity_unlocked";
    /**
     * Drawn at random when the class loads, so only intents built by getStartIntent in the same
     * process can skip the password locker; after the process restarts (for example through
     * restart()), a new token is drawn and an older unlocked intent no longer matches.
     */
    private static final String ACTIVITY_UNLOCKED_TOKEN = UUID.randomUUID().toString();
    /**
     * 5000 ms: wait before another connection attempt after onConnectionNotPossible or
     * onOctoprintConnectionError; the log line divides it by 1000 to print 5.
     */
    private static final long RETRY_CONNECT_DELAY_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * 10000 ms: wait before a silent recheck of a working connection, scheduled only while the
     * check-connection option is on.
     */
    private static final long CHECK_CONNECT_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Request code for a file picker; onActivityResult passes the returned Uri to the files
     * fragment on RESULT_OK. Public so other classes can start the picker with the same code.
     */
    public static final int SELECT_FILE_REQUEST_CODE = 2004;

    /**
     * Replaced by a new Connector in every onResume, so connects, retries and rechecks issued
     * afterwards all go through the instance of the current resume.
     */
    private Connector mConnector;
    /**
     * True from the end of onCreate until the first resumeActivity that gets past the first-launch
     * check; while it is true, onResume makes the first connection and resumeActivity does not.
     */
    private boolean mCreating;
    /**
     * Main-thread handler for every delayed retry, recheck, replayed connection and dialog
     * dismissal; onStop and onLeavingAppSettings drop all its pending work at once with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler;
    /**
     * App settings from PreferencesManager, holding the tutorial-ended, first-launch, start-times,
     * screen-locked and permission-overlay values read and written in this class.
     */
    private SharedPreferences mSettings;
    /**
     * Set whenever connectOctoPrint is issued and cleared in onOctoprintConnected, or in onStop,
     * which cancels the retries. While set, resumeActivity does not start another connection.
     */
    public boolean mConnectingOctoPrint;
    /**
     * Read by switchAppIconState as one more reason to activate the app icon; no method in this
     * class writes it.
     */
    public boolean mHasFragmentFullScreen;
    /**
     * Quick-access shortcuts in the title bar; configureQuickAccess shows, activates and wires
     * them, and onPrinterStateChanged enables them by printer state.
     */
    private ImageView mIvQAConnect, mIvQAStreaming, mIvQACommands, mIvQAWebApp,
            mIvQAProfiles, mIvQAFiles, mIvQATimelapses;
    /**
     * Public so helpers can reach them; the lock icon gets no click listener in
     * configureQuickAccess and is toggled through onLockScreenClicked instead.
     */
    public MenuIcon mIvQALockScreen, mIvMenuIcon;
    private MenuIcon mIvAppIcon;
    /**
     * Short haptic feedback for the app icon, lock and menu handlers.
     */
    private Vibration mVibration;
    /**
     * True while the screen locker is shown; resumeActivity sets it from the screen-locked
     * preference, and onClick ignores every shortcut tap while it holds.
     */
    public boolean mScreenLocked;
    /**
     * Flavor switches read once in onCreate: the keyboard switch gates key handling in onKeyUp and
     * the broadcast receiver, the rate-app switch gates RateAppTool.
     */
    private boolean mAllowKeyboard, mAllowRateApp;
    /**
     * Public flavor feature switches read once in onCreate; the right panel starts enabled only
     * when streaming, command and visualizer are all allowed.
     */
    public boolean mAllowCommand;
    public boolean mAllowOctoprintWebInterface;
    public boolean mAllowStreaming;
    public boolean mAllowVisualizer;
    private HomeMenuHelper mMenu;
    private HomeRightPanelHelper mRightPanel;
    private HomeFragmentHelper mFragments;
    private HomeLicenseHelper mLicense;
    private HomeActionHelper mActions;
    private HomeTitleBarHelper mTitleBar;
    private HomeGridHelper mHomeGridHelper;
    private HomeBackManager mBack;
    private BroadcastHelper mBroadcast;
    private PermissionHelper mPermissions;
    private ServiceHelper mServices;
    /**
     * Set in onPause, cleared in onResume; the connector callbacks ignore their events while it is
     * true, which also stops the retry and recheck loop from posting more work.
     */
    private boolean mActivityPaused;
    /**
     * Keeps resumeActivity from running twice per resume: set at its end, cleared only in
     * onSaveInstanceState, and checked by onResume and onPostResume before they call it.
     */
    private boolean mActivityResumed;
    private Tracker mTracker;
    private KeyboardHelper mKeyboard;
    private Toast mToast;
    private RSSTool mRSS;
    /**
     * Last state handed to onPrinterStateChanged and compared with the next one to decide on a
     * temperature historic fetch; starting at Disconnected makes the first Operational, Printing
     * or Paused state fetch it.
     */
    public String mPrinterState = "Disconnected";

    /**
     * Accessors let the helpers reach each other through this activity. Fields are null before
     * onCreate assigns them, mConnector until the first onResume, and those assigned after the
     * tutorial, screen or password exits stay null when onCreate finishes early.
     */
    public HomeFragmentHelper getFragments()            { return mFragments; }
    public HomeActionHelper   getActions()              { return mActions; }
    public ServiceHelper      getServices()             { return mServices; }
    public PermissionHelper   getPermissions()          { return mPermissions; }
    public Connector          getConnector()            { return mConnector; }
    public HomeMenuHelper     getMenu()                 { return mMenu; }
    public HomeRightPanelHelper     getRightPanel()     { return mRightPanel; }
    public RSSTool            getRSS()                  { return mRSS; }

    /**
     * Get the start intent.
     */
    public static Intent getStartIntent(Context context, boolean unlocked) {
        // NEW_TASK lets callers without an activity context start it. With unlocked true the
        // per-process token goes into the extras and onCreate skips the locker; with false the
        // intent has no extras, so the locker starts whenever it is enabled.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (unlocked) {
            intent.putExtra(ACTIVITY_UNLOCKED_EXTRA, ACTIVITY_UNLOCKED_TOKEN);
        }
        return intent;
    }

    /**
     * Activity lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in a fixed order: the objects onDestroy needs come first, then three exits
        // that finish early (tutorial, screen off, password), then window flags before
        // setContentView, and the drawers and theme after it, then helpers, views and flavor
        // switches. mCreating is set only when setup reaches its end.
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Analytics tracker from the application object, shared with the helpers that record
        // screens and events.
        mTracker = ((Printoid) getApplication()).getDefaultTracker();
        Resources res = getResources();
        mSettings = PreferencesManager.getSettings(this);
        mHandler = new Handler();
        // mBack, mServices and mLicense are built before any early finish, because the screen-off
        // exit stops the pull service and onDestroy calls into mLicense even when setup stopped
        // part way.
        mBack = new HomeBackManager(this);
        mServices = new ServiceHelper(this);
        mLicense = new HomeLicenseHelper(this, mHandler, mTracker);

        // The tutorial replaces this activity until tutorial-ended is stored as true, and only for
        // flavors that show it; the activity finishes without building its UI.
        boolean showTutorial = res.getBoolean(R.bool.flavor_show_tutorial);
        boolean tutorialEnded = mSettings.getBoolean("tutorial-ended", false);
        if (showTutorial && !tutorialEnded) {
            Intent config = new Intent(MainActivity.this, TutorialActivity.class);
            config.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(config);
            finish();

        } else {
            @SuppressWarnings("deprecation")
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isScreenOn is the only choice below API 20 (KITKAT_WATCH); isInteractive replaces it
            // from there on.
            boolean isSceenAwake = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH? powerManager.isScreenOn() : powerManager.isInteractive());
            // Created while the screen is off: background polling is stopped if it runs, and the
            // activity closes instead of building the dashboard.
            if (!isSceenAwake) {
                if (PullService.mIsRunning) {
                    mServices.stopPullService();
                }
                finish();
            } else {
                // Flavor-forced orientation; inverted landscape wins when both flags are set.
                // onResume may request another orientation from the app config afterwards.
                if (res.getBoolean(R.bool.flavor_config_force_inverted_landscape)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else if (res.getBoolean(R.bool.flavor_config_force_landscape)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                // Keep screen on
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Load
                PrinterProfile.load(this);
                // Both configs must be loaded here, since adjustWindowFormat, the drawer sizing,
                // the theme and the quick-access setup below all read AppConfig.
                AppConfig.load(this);

                Log.d(TAG, PrinterProfile.string());
                Log.d(TAG, AppConfig.string());

                // Check if password need
                if (AppConfig.isEnablePasswordLocker()) {
                    // When the locker starts, finish and return skip the layout, helpers and
                    // views, so every field assigned after this point stays unset for this
                    // instance.
                    boolean shouldFinish = startPasswordLockerIfNeeded(getIntent());
                    if (shouldFinish) {
                        finish();
                        return;
                    }
                }

                // Adjust window
                adjustWindowFormat();

                // Inflate layout
                setContentView(R.layout.octo_main_layout);

                // Adjust ActionBar and navigation bar space
                adjustLeftDrawerLayoutFormat();
                // Drawer sizing looks the drawers up with findViewById, so both adjust calls must
                // follow setContentView.
                adjustRightDrawerLayoutFormat();

                // Init theme
                View rootView = findViewById(R.id.drawer_layout);
                // The theme is applied once to the root view here; a theme chosen later in
                // settings only shows after restart() runs onCreate again.
                ThemeManager.applyTheme(this, rootView, AppConfig.getThemeIndex());

                // Init helpers
                mPermissions = new PermissionHelper(this);
                mFragments = new HomeFragmentHelper(this, savedInstanceState,
                                                    getSupportFragmentManager(), mTracker);
                mActions = new HomeActionHelper(this, mTracker);
                mTitleBar = new HomeTitleBarHelper(this);
                mServices = new ServiceHelper(this);

                // Add fragments if needed
                if (savedInstanceState == null) {
                    // Fragments are appended only on a fresh start; after recreation the fragment
                    // manager restores them and HomeFragmentHelper receives the saved state
                    // instead.
                    mFragments.appendFragments(getSupportFragmentManager());
                }

                // Find views
                mIvAppIcon      = (MenuIcon) findViewById(R.id.iv_app_icon);
                mIvMenuIcon     = (MenuIcon) findViewById(R.id.iv_app_menu);
                mIvQALockScreen = (MenuIcon) findViewById(R.id.iv_lock_screen);
                mIvQAConnect    = (ImageView) findViewById(R.id.iv_connect);
                mIvQAStreaming  = (ImageView) findViewById(R.id.iv_streaming);
                mIvQACommands   = (ImageView) findViewById(R.id.iv_commands);
                mIvQAWebApp     = (ImageView) findViewById(R.id.iv_web_app);
                mIvQAProfiles   = (ImageView) findViewById(R.id.iv_profiles);
                mIvQAFiles      = (ImageView) findViewById(R.id.iv_files);
                mIvQATimelapses = (ImageView) findViewById(R.id.iv_timelapses);

                // Configure shortcuts
                configureQuickAccess();

                // Init grid helper once the grid is laid out
                View gridLayout = findViewById(R.id.grid_layout);
                // Grid size and screen offset are known only after layout, so the helper is built
                // on the first global layout pass; until then mHomeGridHelper is null and onTouch
                // returns false.
                if (gridLayout instanceof FrameLayout) {
                    final FrameLayout grid = (FrameLayout) gridLayout;
                    ViewTreeObserver viewTreeObserver = grid.getViewTreeObserver();
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // The listener removes itself so the grid helper is built once;
                                // below API 16 only the older method name exists.
                                grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            int[] locations = new int[2];
                            grid.getLocationOnScreen(locations);
                            // locations[1] is the grid's top edge on screen, for example 180 when
                            // 180 px of status and title bar sit above it.
                            mHomeGridHelper = new HomeGridHelper(MainActivity.this, grid.getWidth(), grid.getHeight(), locations[1]);
                        }
                    });
                }

                // Get flavor
                mAllowStreaming = res.getBoolean(R.bool.flavor_allow_feature_camera);
                mAllowVisualizer = res.getBoolean(R.bool.flavor_allow_feature_render);
                mAllowCommand = res.getBoolean(R.bool.flavor_allow_feature_command);
                mAllowOctoprintWebInterface = res.getBoolean(R.bool.flavor_allow_feature_octoprint_web_interface);
                mAllowKeyboard = res.getBoolean(R.bool.flavor_allow_feature_keyboard);
                mAllowRateApp = res.getBoolean(R.bool.flavor_allow_rate_app);
                // Init menu
                mMenu = new HomeMenuHelper(this);

                // The right panel starts enabled only if streaming, command and visualizer are all
                // allowed; onPostResume and onLeavingProfilesSettings call setEnabled on it again
                // later.
                mRightPanel = new HomeRightPanelHelper(this, mAllowStreaming && mAllowCommand && mAllowVisualizer);

                // Menu icon visibility follows the app config; onLeavingAppSettings repeats this
                // after a settings change.
                if (AppConfig.isEnableMenuButton()) {
                    mIvMenuIcon.setVisibility(View.VISIBLE);
                } else {
                    mIvMenuIcon.setVisibility(View.GONE);
                }

                // Vibration
                mVibration = new Vibration(this);

                // Toast
                mToast = new Toast(this);

                // Keyboard
                mKeyboard = new KeyboardHelper(this, mToast);

                // Broadcast
                mBroadcast = new BroadcastHelper(this, mToast);

                // RSS Helper
                mRSS = new RSSTool(this);

                // RateAppTool is initialised only for flavors that allow rating, the same guard
                // that protects requestRateApp in onOctoprintConnected.
                if (mAllowRateApp) {
                    // init rate app
                    RateAppTool.init(this);
                }

                // Check license
                mLicense.checkLicense();

                // start-times counts created dashboards; onOctoprintConnected increments it again,
                // so one start followed by one connection moves it from 0 to 2.
                int startTimes = mSettings.getInt("start-times", 0);
                startTimes++;
                mSettings.edit().putInt("start-times", startTimes).apply();

                // Marks the first onResume as the creation pass, which owns the first connection
                // attempt.
                mCreating = true;
            }
        }
    }

    /**
     * Returns true, after starting the password screen, unless the launching intent's extras carry
     * this process's token. Example: an intent from getStartIntent(ctx, true) in the same process
     * matches and returns false; a launcher intent without extras returns true.
     */
    private boolean startPasswordLockerIfNeeded(Intent intent) {
        // Check password
        boolean startLocker = false;
        if (intent != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Calling equals on the constant makes a missing extra, read as null, compare as
                // false instead of throwing.
                boolean validated = ACTIVITY_UNLOCKED_TOKEN.equals(extras.getString(ACTIVITY_UNLOCKED_EXTRA));
                if (!validated) {
                    // If also not from intent : start lock
                    startLocker = true;
                }
            } else {
                // No bundle, start lock
                startLocker = true;
            }
        } else {
            // No intent, start lock
            startLocker = true;
        }

        // Start if needed
        if (startLocker) {
            startActivity(PasswordActivity.getStartIntent(this, true));
        }

        return startLocker;
    }

    /**
     * Must run before setContentView: the platform throws AndroidRuntimeException when a window
     * feature is requested after content is added, and that exception is caught and ignored here.
     */
    private void adjustWindowFormat() {
        // Hide app title bar
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (AndroidRuntimeException ex) {
        }

        // Force fullscreen
        if (AppConfig.isEnableFullScreen()) {
            // Fullscreen hides the status bar; otherwise FORCE_NOT_FULLSCREEN keeps it shown, and
            // getActionBarHeight returns 0 for the fullscreen case to match.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * The left drawer is placed between the status bar and the soft-key bar, and its width is a
     * share of the height left between them.
     */
    private void adjustLeftDrawerLayoutFormat() {
        // Action bar size
        int actionBarHeight = getActionBarHeight();
        int softKeyBarHeight = getSoftButtonsBarHeight();

        // Adjust margins
        LinearLayout navDrawer = (LinearLayout) findViewById(R.id.navigation_drawer);
        adjustDrawerMargins(navDrawer, actionBarHeight, softKeyBarHeight);

        // Adjust width
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) navDrawer.getLayoutParams();
        // Width comes from the usable height by integer division. Example: 1080 px screen, 63 px
        // status bar, no soft keys gives 1017; landscape (1017*2)/6 = 339 px, portrait 1017/9 =
        // 113 px.
        int navDrawerHeight = getResources().getDisplayMetrics().heightPixels - actionBarHeight - softKeyBarHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = (navDrawerHeight * 2) / 6;
        } else {
            lp.width = navDrawerHeight / 9;
        }
        navDrawer.setLayoutParams(lp);
    }

    /**
     * Same margins as the left drawer, with a wider panel.
     */
    private void adjustRightDrawerLayoutFormat() {
        // Action bar size
        int actionBarHeight = getActionBarHeight();
        int softKeyBarHeight = getSoftButtonsBarHeight();

        // Adjust margins
        LinearLayout navDrawer = (LinearLayout) findViewById(R.id.right_navigation_drawer);
        adjustDrawerMargins(navDrawer, actionBarHeight, softKeyBarHeight);

        // Adjust width
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) navDrawer.getLayoutParams();
        // Landscape: as wide as the usable height; portrait: three quarters of the screen width,
        // for example 1080 px wide gives 810 px.
        int navDrawerHeight = getResources().getDisplayMetrics().heightPixels - actionBarHeight - softKeyBarHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = navDrawerHeight;
        } else {
            lp.width = (getResources().getDisplayMetrics().widthPixels * 3) / 4;
        }
        navDrawer.setLayoutParams(lp);
    }

    /**
     * Returns the platform status_bar_height dimension in pixels, or 0 in fullscreen mode or when
     * the resource does not exist.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        if (!AppConfig.isEnableFullScreen()) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when no such dimen exists, so the height stays 0.
            if (resourceId > 0) {
                actionBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return actionBarHeight;
    }

    /**
     * Height of on-screen navigation keys, computed as real display height minus usable height,
     * for example 1920 - 1794 = 126 px; 0 when they are equal, and always 0 below API 17, where
     * getRealMetrics does not exist.
     */
    @SuppressLint("NewApi")
    private int getSoftButtonsBarHeight() {
        // Exit if < API 17
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0;
        }

        // Get metrics
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the area left after system decorations, getRealMetrics the whole
        // panel; the same metrics object is reused, so usableHeight is copied out before the
        // second call overwrites it.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Get remaining height after adjustment
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * Layout params are left as they are when both bars measure 0, for example fullscreen on a
     * device with hardware keys.
     */
    private void adjustDrawerMargins(LinearLayout navDrawer, int actionBarHeight, int softKeyBarHeight) {
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) navDrawer.getLayoutParams();
        if (actionBarHeight > 0 || softKeyBarHeight > 0) {
            lp.topMargin = actionBarHeight;
            lp.bottomMargin = softKeyBarHeight;
            navDrawer.setLayoutParams(lp);
        }
    }

    /**
     * Re-run after every settings change: each shortcut is shown and activated by its own flag,
     * three icons switch to an invalid variant when the license or flavor forbids the feature, and
     * the count of enabled shortcuts sizes the title bar. Example: lock, connect and files enabled
     * gives adjustSize(3).
     */
    public void configureQuickAccess() {
        // Compute number of views
        int howManySeleted = 0;
        if (AppConfig.isEnableQALockScreen()) {  howManySeleted++; }
        if (AppConfig.isEnableQAConnect()) {     howManySeleted++; }
        if (AppConfig.isEnableQAStreaming()) {   howManySeleted++; }
        if (AppConfig.isEnableQACommands()) {    howManySeleted++; }
        if (AppConfig.isEnableQAWebApp()) {      howManySeleted++; }
        if (AppConfig.isEnableQAProfiles()) {    howManySeleted++; }
        if (AppConfig.isEnableQAFiles()) {       howManySeleted++; }
        if (AppConfig.isEnableQATimelapses()) {  howManySeleted++; }

        // Visibility
        mIvQALockScreen.setVisibility(AppConfig.isEnableQALockScreen() ? View.VISIBLE : View.GONE);
        mIvQAConnect   .setVisibility(AppConfig.isEnableQAConnect() ? View.VISIBLE : View.GONE);
        mIvQAStreaming .setVisibility(AppConfig.isEnableQAStreaming() ? View.VISIBLE : View.GONE);
        mIvQACommands  .setVisibility(AppConfig.isEnableQACommands() ? View.VISIBLE : View.GONE);
        mIvQAWebApp    .setVisibility(AppConfig.isEnableQAWebApp() ? View.VISIBLE : View.GONE);
        mIvQAProfiles  .setVisibility(AppConfig.isEnableQAProfiles() ? View.VISIBLE : View.GONE);
        mIvQAFiles     .setVisibility(AppConfig.isEnableQAFiles() ? View.VISIBLE : View.GONE);
        mIvQATimelapses.setVisibility(AppConfig.isEnableQATimelapses() ? View.VISIBLE : View.GONE);

        // Selected
        mIvQALockScreen.setActivated(AppConfig.isEnableQALockScreen());
        mIvQAConnect   .setActivated(AppConfig.isEnableQAConnect());
        mIvQAStreaming .setActivated(AppConfig.isEnableQAStreaming());
        mIvQACommands  .setActivated(AppConfig.isEnableQACommands());
        mIvQAWebApp    .setActivated(AppConfig.isEnableQAWebApp());
        mIvQAProfiles  .setActivated(AppConfig.isEnableQAProfiles());
        mIvQAFiles     .setActivated(AppConfig.isEnableQAFiles());
        mIvQATimelapses.setActivated(AppConfig.isEnableQATimelapses());

        // Specific configurations
        mIvQAStreaming.setImageDrawable(ThemeManager.getIconSelector(this, AppConfig.getThemeIndex(),
                                        Printoid.isLicenseValid()
                                        && getResources().getBoolean(R.bool.flavor_allow_feature_camera)?
                                           R.drawable.camera :
                                           R.drawable.camera_invalid,
                                           true, false));
        // Each of these three icons uses its normal drawable only when the license is valid and
        // the flavor allows the feature, else the invalid drawable; the click listener is set
        // either way, so taps still reach the helper.
        mIvQACommands.setImageDrawable(ThemeManager.getIconSelector(this, AppConfig.getThemeIndex(),
                                       Printoid.isLicenseValid()
                                       && getResources().getBoolean(R.bool.flavor_allow_feature_command)?
                                          R.drawable.command :
                                          R.drawable.command_invalid,
                                          true, false));
        mIvQAWebApp.setImageDrawable(ThemeManager.getIconSelector(this, AppConfig.getThemeIndex(),
                                     Printoid.isLicenseValid()
                                     && getResources().getBoolean(R.bool.flavor_allow_feature_octoprint_web_interface)?
                                        R.drawable.octoprint :
                                        R.drawable.octoprint_invalid,
                                        true, false));

        // Listeners
        mIvQAConnect   .setOnClickListener(this);
        // Listeners are set on hidden shortcuts too, which cannot be tapped while GONE; running
        // this method again only replaces the same listener.
        mIvQAStreaming .setOnClickListener(this);
        mIvQACommands  .setOnClickListener(this);
        mIvQAWebApp    .setOnClickListener(this);
        mIvQAProfiles  .setOnClickListener(this);
        mIvQAFiles     .setOnClickListener(this);
        mIvQATimelapses.setOnClickListener(this);

        // Adjust size to fit parent
        mTitleBar.adjustSize(howManySeleted);
    }

    /**
     * Connector.sActivityStarted is a static flag read elsewhere; it is cleared again in
     * onDestroy, not in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        // Notify the activity is started
        Connector.sActivityStarted = true;
    }

    /**
     * Runs between onStart and onResume only when there is saved state, so mServerWasUp is ready
     * before onResume makes its first connection decision.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");

        if (savedInstanceState != null) {
            // Restore server state
            mServerWasUp = savedInstanceState.getBoolean("octoprint-server-connected", false);
        }

        // Restore value if still up
        Printoid.getConnectionConfigurationFromPrefs(this);

        // Restore fragments
        mFragments.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a fresh Connector, lets the creation pass either connect or replay a connection that
     * was up before recreation, applies the configured orientation, and resumes the activity when
     * the print fragment is already attached.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        Printoid.trackScreen(mTracker, MainActivity.class.getName());

        // Starting / Resuming communication
        mActivityPaused = false;
        // The field is replaced on each resume, so every later connect and retry in this class
        // goes to this instance.
        mConnector = new Connector(this);

        // On first launch, do nothing, we need to display the profiles activity to fill system settings
        if (!mSettings.getBoolean("first-launch", true)) {
            // Try connection only while the activity is being created
            if (mCreating) {
                // mServerWasUp comes only from restored state; when it is false the normal first
                // connection runs with silent false, so an incomplete profile shows its dialog.
                if (!mServerWasUp) {
                    if (checkCurrentProfile(false)) {
                        // try to connect to online or local printer
                        mConnector.connectOctoPrint(
                            PrinterProfile.getFormattedLanIp(),
                            PrinterProfile.getFormattedWanIp(),
                            PrinterProfile.getApiKey(),
                            PrinterProfile.getBasicAuthLogin(),
                            PrinterProfile.getBasicAuthPwd(),
                            PrinterProfile.isEnableBasicAuth(),
                            false
                        );
                        // store state
                        mConnectingOctoPrint = true;
                    }
                } else {
                    // was up
                    // Manage resuming here
                    resumeActivity();

                    // Cleared so later resumes of this instance take the normal path; instead of
                    // reconnecting, onOctoprintConnected is replayed 500 ms later, and it does
                    // nothing if the activity paused in between.
                    mServerWasUp = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onOctoprintConnected();
                        }
                    }, 500);
                }
            }
        }

        // Screen orientation
        switch (AppConfig.getScreenOrientation()) {
        // Orientation from the app config; any other value keeps what was requested before, such
        // as the flavor-forced landscape from onCreate.
        case PORTRAIT:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case REVERSE_PORTRAIT:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            break;
        case LANDSCAPE:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case REVERSE_LANDSCAPE:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
        default:
            break;
        }

        // Manage resuming here (case when no save instance from fragment)
        if (mFragments.getPrint().isAdded() && !mActivityResumed) {
            // Handles recreation where the print fragment is already attached; mActivityResumed
            // then keeps onPostResume from running it a second time.
            Log.d(TAG, "onResume.resumeActivity");
            resumeActivity();
        }
    }

    /**
     * Resume the activity
     */
    private void resumeActivity() {
        // Shared resume work for onResume, onPostResume and the first profile save. During first
        // launch it does nothing. Otherwise it registers for service updates, refreshes the
        // timers, may connect, applies system UI flags, restores the locker and the broadcast
        // receiver, and sets mActivityResumed.
        Log.i(TAG, "resumeActivity.creating: " + mCreating);

        // On first launch, do nothing, we need to display the profiles activity to fill system settings
        if (!mSettings.getBoolean("first-launch", true)) {
            // Add service receiver
            PullService.mActivityShowing = true;
            // Registered under the class name; onPause removes it using getName, which gives the
            // same string as getCanonicalName for this top-level class.
            PullService.addInfoReceiver(MainActivity.class.getCanonicalName(), this);

            // Update timer rates
            Intent updateTimers = new Intent(this, PullService.class);
            // The same update-timers intent is also sent from onStop and onLeavingAppSettings
            // through startService.
            updateTimers.putExtra("update-timers", true);
            startService(updateTimers);

            if (!mCreating && !mConnectingOctoPrint) {
                // Try connection only when not creating and not already connecting,
                // silently if the server was up
                boolean silent = Memory.isServerUp();
                // With silent true, checkCurrentProfile returns the same completeness result but
                // shows no dialog.
                if (checkCurrentProfile(silent)) {
                    // try to connect to online or local printer
                    mConnector.connectOctoPrint(
                        PrinterProfile.getFormattedLanIp(),
                        PrinterProfile.getFormattedWanIp(),
                        PrinterProfile.getApiKey(),
                        PrinterProfile.getBasicAuthLogin(),
                        PrinterProfile.getBasicAuthPwd(),
                        PrinterProfile.isEnableBasicAuth(),
                        silent
                    );

                    // store state
                    mConnectingOctoPrint = true;
                }
            }

            // Cleared only here, so the creation pass in onResume happens at most once per
            // activity instance.
            mCreating = false;

            // Restore in immersive mode
            if (getResources().getBoolean(R.bool.flavor_disable_full_screen_immersive)) {
                // With flavor_disable_full_screen_immersive true, the status bar is hidden over a
                // stable layout but the navigation bar stays; otherwise navigation is hidden too,
                // with sticky immersive from API 19 so a swipe shows the bars only for a moment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    View decorView = getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            } else {
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                       | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                       | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(uiOptions);
            }

            // Screen Locker
            if (mSettings.getBoolean("screen-locked", false)) {
                // The locker state survives restarts through the screen-locked preference.
                mScreenLocked = true;
                mActions.startScreenLocker();
            }

            // Broadcast if needed
            if (mAllowKeyboard) {
                // Registered on every resume and unregistered in onPause, both only for keyboard
                // flavors, so the two calls stay paired.
                mBroadcast.register();
            }

            // Finally, always clear old historic to avoid plot errors
            PullService.clearHistoric();

            mActivityResumed = true;
        }
    }

    /**
     * Last safety net: resumeActivity runs here if neither onResume path ran. During first launch,
     * menus, icons and lock are disabled and the printer profiles screen opens, so a profile must
     * be saved; onLeavingProfilesSettings re-enables them when firstProfile is true.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        Log.d(TAG, "onPostResume.mActivityResumed: " + mActivityResumed);

        // Manage resuming here (case when no save instance from the current activity only)
        if (!mActivityResumed) {
            resumeActivity();
        }

        // First launch special handling : simulate user action
        if (mSettings.getBoolean("first-launch", true)) {
            mMenu.setEnabled(false);
            mRightPanel.setEnabled(false);
            mIvMenuIcon.setEnabled(false);
            mIvAppIcon.setEnabled(false);
            mIvQALockScreen.setEnabled(false);
            mActions.startPrinterProfiles();
        } else {
            mRightPanel.setEnabled(true);
        }
    }

    /**
     * Service callbacks are removed before super.onPause; mActivityPaused then makes connector
     * callbacks that arrive later do nothing.
     */
    @Override
    protected void onPause() {
        // Avoid remote callback
        PullService.removeInfoReceiver(MainActivity.class.getName());
        PullService.mActivityShowing = false;

        // Unregister the broadcast
        if (mAllowKeyboard) {
            mBroadcast.unregister();
        }

        mActivityPaused = true;

        Log.d(TAG, "onPause");

        super.onPause();
    }

    private boolean mServerWasUp;

    /**
     * Saves the server-up flag for onRestoreInstanceState and clears mActivityResumed, so the next
     * onResume or onPostResume runs resumeActivity again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        outState.putBoolean("octoprint-server-connected", Memory.isServerUp());

        // Save fragments state
        mFragments.onSaveInstanceState(outState);

        mActivityResumed = false;

        super.onSaveInstanceState(outState);
    }

    /**
     * The pull service keeps running only for a Printing or Paused job with notifications on,
     * where it receives the update-timers intent instead; in every other state it is stopped.
     */
    @Override
    protected void onStop() {
        if ("Printing".equals(Memory.Connection.Current.getState()) ||
            "Paused".equals(Memory.Connection.Current.getState())) {
            if (AppConfig.isEnableNotifs()) {
                // Update timer rates
                Intent updateTimers = new Intent(this, PullService.class);
                updateTimers.putExtra("update-timers", true);
                startService(updateTimers);
            } else {
                mServices.stopPullService();
            }
        } else {
            mServices.stopPullService();
        }

        // Stop timelapse
        mFragments.getTimelapse().stopVideoInner();

        // Cancels every pending retry, recheck and delayed dismissal. The connection loop restarts
        // from the next onResume, as no attempt is counted as running any more.
        mHandler.removeCallbacksAndMessages(null);
        mConnectingOctoPrint = false;

        Log.d(TAG, "onStop");

        super.onStop();
    }

    /**
     * Clears the static started flag and stops the license checker. Pending handler work is
     * dropped here too, because an activity finished inside onCreate never passes through onStop.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        Connector.sActivityStarted = false;

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mLicense.getLicenseChecker() != null) {
            mLicense.getLicenseChecker().onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Routes results by request code; unknown codes are ignored after super has seen them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the Uri from data.getData() goes to the files fragment; other result codes,
        // such as a cancel, are ignored.
        if (requestCode == SELECT_FILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mFragments.getFiles().onFileSelected(MainActivity.this, data.getData());
            }
        } else if (requestCode == 1994) {
            // Request code 1994: the key string extra goes to the printer profiles fragment on the
            // UI thread; a null result intent is skipped.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        mFragments.getPrinterProfiles().onQrCodeScanned(data.getStringExtra("key"));
                    }
                }
            });
        } else if (requestCode == PermissionHelper.OVERLAY_REQUEST_CODE) {
            // The overlay service is started whatever result code comes back.
            mServices.startOverlayService();
        }
        else if(requestCode == WebSiteIntroActivity.REQUEST_CODE){
            // The news screen opens only when the intro screen returns RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                mActions.startPrintoidWebSiteNews();
            }
        }
    }
    
    /**
     * Only the camera request is handled, and only its first grant result is checked; a denial or
     * an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == FragmentPrinterProfiles.CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mFragments.getPrinterProfiles().onCameraPermission(this);
            }
        }
    }

    /**
     * This method will be called when user press "OK" on
     * printer profile activity. (Leave and save printer profile)
     */
    public void onLeavingProfilesSettings(boolean hasChanged, boolean firstProfile) {
        // Closes the profiles screen and, for a complete profile, stops polling, optionally wipes
        // data tied to the previous host, reapplies the app settings and reconnects. A first
        // profile also re-enables the controls that onPostResume disabled and hands orientation
        // back to the sensor.
        mActions.stopPrinterProfiles();

        mTitleBar.setPrinterName(PrinterProfile.getPrinterName());

        // If first profile, we must start activity
        if (firstProfile) {
            // first profile, restore all
            mMenu.setEnabled(true);
            // Here the right panel is enabled when streaming and command are both allowed.
            mRightPanel.setEnabled(mAllowStreaming && mAllowCommand);
            mIvMenuIcon.setEnabled(true);
            mIvAppIcon.setEnabled(true);
            mIvQALockScreen.setEnabled(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // Runs resumeActivity, which still does nothing while the first-launch preference is
            // true.
            resumeActivity();
        }

        // Try to connect if the profile is complete
        if (checkCurrentProfile(false)) {
            // in any case, stop the pull service
            mServices.stopPullService();

            // In case of host changes, clear stored data
            if (hasChanged) {
                // Historic, stored server data and four fragments are cleared together so nothing
                // from the old host stays on screen; mForceRetrieveHistoric makes the next state
                // change fetch a new temperature historic whatever the previous state was.
                PullService.clearHistoric();
                Memory.clearInformations();

                // Clear print fragment
                mFragments.getPrint().clearInformations();

                // Clear temperature fragment
                mFragments.getTemperature().clearInformations();

                // Clear timelapse fragment
                mFragments.getTimelapse().clearInformations();

                // Clear file fragment
                mFragments.getFiles().clearInformations();

                // Force retrieve temperature historic
                mForceRetrieveHistoric = true;
            }

            // Treated as a settings change without a new theme: AppConfig is reloaded and the UI
            // reapplied, and every pending handler task, including retries for the old profile, is
            // cancelled before the connection below.
            onLeavingAppSettings(true, false);

            // Start connection
            mConnector.connectOctoPrint(
                    PrinterProfile.getFormattedLanIp(),
                    PrinterProfile.getFormattedWanIp(),
                    PrinterProfile.getApiKey(),
                    PrinterProfile.getBasicAuthLogin(),
                    PrinterProfile.getBasicAuthPwd(),
                    PrinterProfile.isEnableBasicAuth(),
                    false
            );
            // Blocks resumeActivity from starting a second connection until onOctoprintConnected
            // or onStop clears it.
            mConnectingOctoPrint = true;
        }
    }

    /**
     * This method will be called when user press "OK" on
     * app settings activity.
     * @param hasChanged true if new settings can apply
     */
    public void onLeavingAppSettings(boolean hasChanged, boolean newTheme) {
        // With hasChanged false only the settings screen closes. Otherwise each option is
        // reapplied in place without recreating the activity, the selected profile is saved with
        // the new config, polling timers and the overlay follow the new options, and a new theme
        // asks for a restart.
        mActions.stopAppSettings();

        if (hasChanged) {
            // Update App Config
            AppConfig.load(this);

            // Force fullscreen
            if (AppConfig.isEnableFullScreen()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }

            // Handle menu button
            if (AppConfig.isEnableMenuButton()) {
                mIvMenuIcon.setVisibility(View.VISIBLE);
            } else {
                mIvMenuIcon.setVisibility(View.GONE);
            }

            // Update right panel
            mRightPanel.initPanels();

            // Don't forget to upadte shared preferences
            SharedPreferences prefs = PreferencesManager.getDefault(this);
            SharedPreferences.Editor edit = prefs.edit();
            // Basic auth values of the current profile are written synchronously with commit
            // before getConnectionConfigurationFromPrefs reloads the connection settings.
            edit.putBoolean("enable-basic-auth", PrinterProfile.isEnableBasicAuth());
            edit.putString("basic-auth-login", PrinterProfile.getBasicAuthLogin());
            edit.putString("basic-auth-pwd", PrinterProfile.getBasicAuthPwd());
            edit.commit();

            // Reset preferences values
            Printoid.getConnectionConfigurationFromPrefs(this);

            // Don't forget to update current profile
            String configJson = AppConfig.toJson();
            // An empty JSON leaves the profile as it is; otherwise the JSON is stored in the
            // selected profile, which is then saved.
            if (!TextUtils.isEmpty(configJson)) {
                PrinterProfile.setConfigJson(configJson);
                PrinterProfile.updateSelectedProfile(this);
                PrinterProfile.save(this);
            }

            // Update temperature sliders background color
            mFragments.getControl().initTemperatureSlidersViewColors();

            // Update temperature fragment
            mFragments.getTemperature().initViewColors();

            // Configure shortcuts
            configureQuickAccess();

            // Configure Hot Bed Dual Ext
            configureHotBedDualExt();

            // Update timer rates
            Intent updateTimers = new Intent(this, PullService.class);
            updateTimers.putExtra("update-timers", true);
            startService(updateTimers);

            // Start service if needed
            if (AppConfig.isEnableOverlay()) {
                // Start the overlay service
                mServices.startOverlayService();
            } else {
                // Stop it
                mSettings.edit().remove("permission-overlay").apply();
                // With the overlay off, the stored permission-overlay entry is removed as well as
                // the service stopped.
                mServices.stopOverlayService();
            }

            // Recheck Connection handling
            mHandler.removeCallbacksAndMessages(null);
            // Clearing the handler first cancels every earlier retry or recheck, so at most this
            // one recheck, 10 s later, remains; without the check-connection option nothing is
            // rescheduled. Its last argument is read from Memory when the task runs.
            if (AppConfig.isEnableCheckConnection()) {
                Log.i(TAG, "onLeavingAppSettings.recheck connection later");

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConnector.tryOctoPrintConnection(MainActivity.this,
                                PrinterProfile.getFormattedLanIp(),
                                PrinterProfile.getFormattedWanIp(),
                                PrinterProfile.getApiKey(),
                                true,
                                Memory.isServerUp());
                    }
                }, CHECK_CONNECT_DELAY_MS);
            }

            // Restart if theme changed
            if (newTheme) {
                // Yes calls restart(); the other button only closes the dialog, and the new theme
                // then waits for the next onCreate.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeManager.getAlertDialogTheme(this, AppConfig.getThemeIndex()));
                builder.setTitle(getString(R.string.alert_theme_changed_title));
                builder.setMessage(R.string.alert_theme_changed_msg);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                restart();
                            }
                        })
                        .setNegativeButton(R.string.rate_app_button_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Pushes ten head maxima (indices 0 to 9), the bed maximum, bed presence and extruder count to
     * the control fragment, then the same tool set and limits to the temperature fragment.
     */
    private void configureHotBedDualExt() {
        mFragments.getControl().setMaxPrinterHead(0, AppConfig.getMaxPrinterHead0());
        mFragments.getControl().setMaxPrinterHead(1, AppConfig.getMaxPrinterHead1());
        mFragments.getControl().setMaxPrinterHead(2, AppConfig.getMaxPrinterHead2());
        mFragments.getControl().setMaxPrinterHead(3, AppConfig.getMaxPrinterHead3());
        mFragments.getControl().setMaxPrinterHead(4, AppConfig.getMaxPrinterHead4());
        mFragments.getControl().setMaxPrinterHead(5, AppConfig.getMaxPrinterHead5());
        mFragments.getControl().setMaxPrinterHead(6, AppConfig.getMaxPrinterHead6());
        mFragments.getControl().setMaxPrinterHead(7, AppConfig.getMaxPrinterHead7());
        mFragments.getControl().setMaxPrinterHead(8, AppConfig.getMaxPrinterHead8());
        mFragments.getControl().setMaxPrinterHead(9, AppConfig.getMaxPrinterHead9());

        mFragments.getControl().setMaxHotBed(AppConfig.getMaxHotBed());

        mFragments.getControl().enableHotBed(AppConfig.isEnableHotBed());
        mFragments.getControl().setExtruderCounts(AppConfig.getExtrudersCount());

        mFragments.getTemperature().setToolsEnabled(AppConfig.getExtrudersCount(), AppConfig.isEnableHotBed(), false);
        mFragments.getTemperature().setMaxTemperatures();
    }

    /**
     * Manage back button.
     */
    @Override
    public void onBackPressed() {
        // On first launch, do nothing, we need to display the profiles activity to fill system settings
        if (!mSettings.getBoolean("first-launch", true)) {
            // During first launch back does nothing, so the profile screen cannot be dismissed.
            // Otherwise the soft keyboard is hidden before HomeBackManager handles the press;
            // getCurrentFocus is null when no view has focus, and then nothing is hidden.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(getCurrentFocus()!=null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            // Manage back
            mBack.onBackPressed();
        }
    }

    /**
     * User click on app icon -> hide keyboard or back to dashboard.
     */
    public void onAppIconClicked(View view) {
        // Has no first-launch check of its own; onPostResume disables the app icon during first
        // launch instead. The keyboard is hidden the same way as in onBackPressed.
        Printoid.trackEvent(mTracker, "ui", "button", "app_icon");

        // Always feedback
        mVibration.normal();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        mBack.onAppIconClicked(mIvAppIcon);
    }

    @Override
    public void onClick(View v) {
        // Dispatch for the quick-access shortcuts that get this listener in configureQuickAccess.
        // Under the screen locker they do nothing, as the drawer, panel and menu.
        if (mScreenLocked) {
            return;
        }
        if (v.equals(mIvQACommands)) {
            mActions.onSwitchCommandsClicked();
        } else if (v.equals(mIvQAConnect)) {
            // Connect shortcut: while the server is down it connects to the server, once the
            // server is up it connects the printer.
            if (Memory.isServerUp() == false) {
                mActions.onConnectOctoPrintServerClicked();
            } else {
                mActions.onConnectPrinterClicked();
            }
        } else if (v.equals(mIvQAProfiles)) {
            // With two or more configured profiles the selector opens; with one or none the
            // profile editor opens.
            if (PrinterProfile.getNumberOfConfiguredProfiles() > 1) {
                mActions.onPrinterProfileSelectorClicked();
            } else {
                mActions.onPrinterProfilesClicked();
            }
        } else if (v.equals(mIvQAStreaming)) {
            mActions.onSwitchStreamingClicked();
        } else if (v.equals(mIvQAWebApp)) {
            mActions.onOctoprintWebInterfaceClicked();
        } else if (v.equals(mIvQAFiles)) {
            mActions.onSwitchFilesClicked();
        } else if (v.equals(mIvQATimelapses)) {
            mActions.onTimelapseClicked();
        }
    }

    /**
     * Touch goes to the grid helper once it exists; before the first layout pass the event is left
     * unhandled.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mHomeGridHelper != null) {
            return mHomeGridHelper.onTouch(view, motionEvent);
        } else {
            return false;
        }
    }

    /**
     * Start or stop is chosen from mScreenLocked, which resumeActivity also sets from the
     * screen-locked preference.
     */
    public void onLockScreenClicked(View view) {
        Printoid.trackEvent(mTracker, "ui", "button", "lock_screen");

        // Always feedback
        mVibration.normal();

        // Get state
        if (mScreenLocked == false) {
            mActions.startScreenLocker();
        } else {
            // Unlock screen
            mActions.stopScreenLocker();
        }
    }

    /**
     * The right panel is closed first so this path never leaves both panels open. When the menu is
     * opening, an active full-screen selection is left first, and adjustMenu(null) refreshes the
     * menu without passing a printer state.
     */
    public void onMenuClicked(View view) {
        Printoid.trackEvent(mTracker, "ui", "button", "menu");

        // Always feedback
        mVibration.normal();

        // Stop right panel if needed
        if (mActions.mRightPanelShowing) {
            mActions.stopRightPanel();
        }

        // Get state
        if (mActions.mMenuShowing) {
            mActions.stopMenu();
        } else {
            // Exit full screen mode on selected view
            if (mFragments.getSwitcher().isSelecting()) {
                mActions.onFullScreenModeClicked();
            }

            // Adjust the menu
            mActions.adjustMenu(null);

            // Start menu
            mActions.startMenu();
        }
    }

    /**
     * Slides a view down from one screen height above into place in 200 ms, for example from y
     * -1920 to 0 on a 1920 px screen; visibility is set first so the slide is drawn.
     */
    public void appearView(@NonNull View view) {
        view.setVisibility(View.VISIBLE);

        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                -getResources().getDisplayMetrics().heightPixels,
                0);
        animate.setDuration(200);
        view.startAnimation(animate);
    }

    /**
     * Reverse of appearView: the view stays VISIBLE during the 200 ms slide and becomes GONE only
     * in onAnimationEnd, so it is seen moving out.
     */
    public void disappearView(@NonNull final View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                -getResources().getDisplayMetrics().heightPixels);
        animate.setDuration(200);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animate);
    }

    /**
     * An inactive icon is activated only when at least one overlay screen or full-screen fragment
     * is showing; an active icon is deactivated on any call, and an inactive icon with nothing
     * showing stays as it is.
     */
    public void switchAppIconState() {
        if (!mIvAppIcon.isActivated() &&
                (mActions.mStreamingShowing ||
                 mActions.mWebBrowserShowing ||
                 mActions.mCommandShowing ||
                 mActions.mSlicerShowing ||
                 mActions.mSlicerEditProfileShowing ||
                 mActions.mTTYChooserShowing ||
                 mActions.mMoreToolsShowing ||
                 mActions.mAppSettingsShowing ||
                 mActions.mPrinterProfileSelectorShowing ||
                 mActions.mPrinterProfilesShowing ||
                 mActions.mFullScreenHelperShowing ||
                 mHasFragmentFullScreen ||
                 mActions.mRealTimeVisualizerShowing ||
                 mActions.mTimelapseShowing)) {
            mIvAppIcon.activate();
        } else {
            if (mIvAppIcon.isActivated()) {
                mIvAppIcon.deactivate();
            }
        }
    }

    /**
     * Callback: printer profiles are requested.
     */
    @Override
    public void onPrinterProfilesRequested() {
        // Ignored while paused; otherwise the printer profiles screen opens.
        Printoid.trackEvent(mTracker, "connection", "callback", "connection_profiles_requested");

        if (!mActivityPaused) {
            Log.i(TAG, "onPrinterProfilesRequested");
            // Show printer profiles activity
            mActions.startPrinterProfiles();
        }
    }

    /**
     * Printer profiles requested by a command that needs a complete profile.
     */
    public void onOctoPrintProfilesRequested() {
        // Handled exactly like the connector's profiles request.
        onPrinterProfilesRequested();
    }

    /**
     * Restart the MainActivity.
     */
    public void restart() {
        // Schedules this activity 100 ms ahead with AlarmManager, then ends the process with
        // System.exit(0), so the alarm starts it in a new process. There onCreate applies the
        // theme again, and because the intent has no token the password locker runs when it is
        // enabled.
        Intent startIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123456, startIntent,  Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    /**
     * Do present some checks to verify current profile usability.
     * @param silent if silent, don't show any dialog
     * @return true if according to the profile, connection is possible
     */
    public boolean checkCurrentProfile(boolean silent) {
        // The result is PrinterProfile.isComplete() alone; the dialog is a side effect.
        // runOnUiThread runs at once on the main thread and posts otherwise, so callbacks on other
        // threads can call this method. The dialog's only button opens the profile editor.
        boolean result = PrinterProfile.isComplete();
        if (!result && !silent) {
            // config not complete
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,
                            ThemeManager.getAlertDialogTheme(MainActivity.this, AppConfig.getThemeIndex()));
                    builder.setTitle(getString(R.string.connector_profile_not_completed_title));
                    builder.setMessage(R.string.connector_profile_not_completed_message);
                    builder.setPositiveButton(R.string.edit_config,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        mActions.startPrinterProfiles();
                                        dialog.dismiss();
                                    }
                                });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        return result;
    }

    /**
     * Connector callback from OctoPrint: connection is possible.
     */
    @Override
    public void onConnectionPossible(boolean connectionWasDone) {
        // Ignored while paused or while the profile editor is open. A first possible answer
        // (connectionWasDone false) restores the UI from the last known state and starts a full
        // connect; a later answer only schedules the next silent recheck 10 s on, when rechecks
        // are enabled.
        Printoid.trackEvent(mTracker, "connection", "callback", "possible");

        if (!mActivityPaused && !mActions.mPrinterProfilesShowing) {
            if (!connectionWasDone) {
                // connection possible at first shoot -> try connecting, that will raise
                // either not possible, either possible callback
                Log.i(TAG, "onConnectionPossible.try connect");

                // Try to recover previous printer state
                onPrinterStateChanged(Memory.Connection.Current.getState());

                if (checkCurrentProfile(false)) {
                    mConnector.connectOctoPrint(
                            PrinterProfile.getFormattedLanIp(),
                            PrinterProfile.getFormattedWanIp(),
                            PrinterProfile.getApiKey(),
                            PrinterProfile.getBasicAuthLogin(),
                            PrinterProfile.getBasicAuthPwd(),
                            PrinterProfile.isEnableBasicAuth(),
                            false
                    );
                    mConnectingOctoPrint = true;
                }
            } else {
                // already connected -> recheck connection later
                if (AppConfig.isEnableCheckConnection()) {
                    Log.i(TAG, "onConnectionPossible.recheck later");

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mConnector.tryOctoPrintConnection(MainActivity.this,
                                    PrinterProfile.getFormattedLanIp(),
                                    PrinterProfile.getFormattedWanIp(),
                                    PrinterProfile.getApiKey(),
                                    true,
                                    true);
                        }
                    }, CHECK_CONNECT_DELAY_MS);
                }
            }
        }
    }

    /**
     * Same gate as onConnectionPossible. If a connection existed it is marked lost: server down,
     * Disconnected state and a toast. In both cases another attempt follows after 5 s whatever the
     * recheck option, so failures keep retrying until the activity pauses or onStop clears the
     * handler.
     */
    @Override
    public void onConnectionNotPossible(boolean connectionWasDone, String errorMessage) {
        Printoid.trackEvent(mTracker, "connection", "callback", "not_possible: " + errorMessage);

        if (!mActivityPaused && !mActions.mPrinterProfilesShowing) {
            Log.i(TAG, "onConnectionNotPossible: " + errorMessage + ", retry in " + RETRY_CONNECT_DELAY_MS / 1000 + "s");

            if (connectionWasDone) {
                // connection was performed
                Memory.setServerUp(false);
                onPrinterStateChanged("Disconnected");
                mToast.pop(R.string.octoprint_connection_lost, 1);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mConnector.tryOctoPrintConnection(MainActivity.this,
                            PrinterProfile.getFormattedLanIp(),
                            PrinterProfile.getFormattedWanIp(),
                            PrinterProfile.getApiKey(),
                            true,
                            false);
                }
            }, RETRY_CONNECT_DELAY_MS);
        }
    }

    @Override
    public void onOctoprintConnected() {
        // Also replayed from onResume when the server was up before recreation. Marks the server
        // up and ends the connecting state so resumeActivity may connect again later, restarts
        // polling from an empty historic, and refreshes the UI from the state held in Memory.
        Printoid.trackEvent(mTracker, "connection", "callback", "connected");

        if (!mActivityPaused && !mActions.mPrinterProfilesShowing) {
            Log.i(TAG, "onOctoprintConnected");

            // Update preferences informations
            Memory.setServerUp(true);

            // Connection already ended
            mConnectingOctoPrint = false;

            // Restore value!
            Printoid.getConnectionConfigurationFromPrefs(this);

            // Clear historic
            PullService.clearHistoric();

            // Update UI and communication
            mServices.startPullService();

            // Update UI with the current printer state
            onPrinterStateChanged(Memory.Connection.Current.getState());

            // Request app rating
            if (mAllowRateApp)
                RateAppTool.requestRateApp(this);

            // Start rechecking connection
            if (AppConfig.isEnableCheckConnection()) {
                // The first silent recheck comes 10 s after connecting; onConnectionPossible
                // schedules the following ones.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConnector.tryOctoPrintConnection(MainActivity.this,
                                PrinterProfile.getFormattedLanIp(),
                                PrinterProfile.getFormattedWanIp(),
                                PrinterProfile.getApiKey(),
                                true,
                                true);
                    }
                }, CHECK_CONNECT_DELAY_MS);
            }

            // Start the overlay service
            if (mActivityResumed) {
                // The overlay starts only when resumeActivity has already completed for this
                // resume.
                mServices.startOverlayService();
            }

            // Webintroscreen
            int startTimes = mSettings.getInt("start-times", 0);
            // Counted again for each connection; the new count goes to
            // WebSiteIntroActivity.startIfNeeded, and the update check runs only when the intro
            // screen does not start.
            startTimes++;
            mSettings.edit().putInt("start-times", startTimes).apply();

            // Update tool
            if (!WebSiteIntroActivity.startIfNeeded(this, startTimes)) {
                UpdateTool.checkForUpdate(this);
            }
        }
    }

    /**
     * Same gate as the other connection callbacks: the server is marked down, the UI shows
     * Disconnected, polling stops, and a new attempt follows after 5 s.
     */
    @Override
    public void onOctoprintConnectionError(int error) {
        Printoid.trackEvent(mTracker, "connection", "callback", "connection_error", error);

        if (!mActivityPaused && !mActions.mPrinterProfilesShowing) {
            Log.i(TAG, "onOctoprintConnectionError : error");

            Memory.setServerUp(false);
            onPrinterStateChanged("Disconnected");

            // Server down -> retry
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mConnector.tryOctoPrintConnection(MainActivity.this,
                            PrinterProfile.getFormattedLanIp(),
                            PrinterProfile.getFormattedWanIp(),
                            PrinterProfile.getApiKey(),
                            true,
                            false);
                }
            }, RETRY_CONNECT_DELAY_MS);

            // Concerning service
            mServices.stopPullService();
        }
    }

    /**
     * Not gated by mActivityPaused. Shows a dialog whose set-home button sends the home command
     * through CommandExecutor, off the main thread; the dialog closes itself after 3000 ms through
     * mHandler, and onStop cancels that pending dismissal.
     */
    @Override
    public void onPrinterConnected() {
        Printoid.trackEvent(mTracker, "printer", "callback", "connected");
        Log.i(TAG, "onPrinterConnected");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // alert dialog builder init
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, ThemeManager.getAlertDialogTheme(MainActivity.this, AppConfig.getThemeIndex()));
                builder.setTitle(getString(R.string.main_printer_connected_title));
                builder.setMessage(R.string.main_printer_connected_msg);

                // Buttons
                builder.setNegativeButton(getString(R.string.set_home),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CommandExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ApiSend.goHome(MainActivity.this);
                                    }
                                });
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                final AlertDialog dialog = builder.create();
                dialog.show();

                // Force close in 3s
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 3000);
            }
        });
    }

    @Override
    public void onPrinterConnectionMultiplePossibilities(@NonNull final String[] ports) {
        Printoid.trackEvent(mTracker, "printer", "callback", "multiple_tty");
        Log.i(TAG, "onPrinterConnectionMultiplePossibilities.ports: " + Arrays.toString(ports));

        // Show chooser, on the UI thread: the connector calls back on a worker thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActions.startTTYChooser(ports);
            }
        });
    }

    /**
     * Closes the chooser, then connects the printer on the chosen port at the profile baud rate.
     */
    public void onTTYSelected(@NonNull String tty) {
        Printoid.trackEvent(mTracker, "printer", "callback", "tty_selected");
        Log.i(TAG, "onTTYSelected: " + tty);

        // Remove chooser
        mActions.stopTTYChooser();

        // Re-connect with tty
        mConnector.connectPrinter(this, PrinterProfile.getBaudrate(), tty);
    }

    /**
     * Port chosen in the chooser; a null port lets the connector pick it as at start-up. The chooser
     * has already stored the choice when asked to remember it.
     */
    public void onPrinterConnectionSettings(@Nullable String port, @Nullable String profileId, boolean save, boolean autoConnect) {
        // Both branches close the chooser, onTTYSelected doing it itself before connecting.
        if (port != null) {
            onTTYSelected(port);
        } else {
            mActions.stopTTYChooser();
            mConnector.connectPrinter(this, PrinterProfile.getBaudrate());
        }
    }

    /**
     * Shows an error dialog with a single OK button; the printer state is left unchanged.
     */
    @Override
    public void onPrinterConnectionError(int error) {
        Printoid.trackEvent(mTracker, "printer", "callback", "printer_connection_error", error);
        Log.i(TAG, "onPrinterConnectionError: " + error);

        // Notify on UI side
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // alert dialog builder init
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, ThemeManager.getAlertDialogTheme(MainActivity.this, AppConfig.getThemeIndex()));
                builder.setTitle(R.string.main_printer_connection_error_title);
                builder.setMessage(R.string.main_printer_connection_error_msg);

                // Buttons
                builder.setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The toast and the Closed state are applied on the UI thread; Closed keeps streaming and
     * commands enabled but clears the print information.
     */
    @Override
    public void onPrinterDisconnected() {
        Printoid.trackEvent(mTracker, "printer", "callback", "printer_disconnected");
        Log.i(TAG, "onPrinterDisconnected");

        // Notify on UI side
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pop toast
                mToast.pop(R.string.printer_disconnected, 1);

                // Update state
                onPrinterStateChanged("Closed");
            }
        });
    }

    /**
     * Not gated by mActivityPaused, so every state reaches the UI task. Tracking and the historic
     * decision run on the calling thread, the view changes on the UI thread.
     */
    @Override
    public void onPrinterStateChanged(@NonNull final String printerState) {
        Printoid.trackEvent(mTracker, "printer", "state", printerState);
        // The historic need must be computed against the previous state before mPrinterState is
        // overwritten at the end. It is kept for this change's own UI task, so a quick next change
        // cannot overwrite it before that task runs.
        Log.d(TAG, "onPrinterStateChanged: " + printerState + " (previous: " + mPrinterState + ")");

        // Check if we should retrieve historic
        final boolean hasRetrieveHistoric = !shouldRetrieveHistoric(printerState, mPrinterState);

        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean retrieveHistoric = false;
                // Every fragment, helper and bar receives the new state before the shortcut icons
                // are switched below.
                mFragments.getStreaming().setPrinterState(printerState);
                mFragments.getPrint().setPrinterState(printerState);
                mFragments.getControl().setPrinterState(printerState);
                mFragments.getFiles().setPrinterState(printerState);
                mFragments.getCommands().setPrinterState(printerState);
                mFragments.getSlicer().setPrinterState(printerState);
                mFragments.getSlicerEditProfile().setPrinterState(printerState);
                mFragments.getPrinterProfileSelector().setPrinterState(printerState);
                mFragments.getMoreTools().setPrinterState(printerState);
                mFragments.getTimelapse().setPrinterState(printerState);
                mFragments.getTTYChooser().setPrinterState(printerState);
                mServices.startAutoOverlayServiceIfNeeded(printerState);
                mActions.adjustMenu(printerState);
                mTitleBar.setPrinterState(printerState);
                mRightPanel.setPrinterState(printerState);

                // Operational, Printing and Paused show the connected icon and allow a historic
                // fetch, with Printing and Paused also disabling connect. Sending file to SD shows
                // connected without a fetch. Closed and Disconnected show the disconnected icon.
                // Any other state disables all three shortcuts and clears print, temperature and
                // timelapse data.
                switch (printerState) {
                    case "Operational":
                        mIvQAStreaming.setEnabled(true);
                        mIvQACommands.setEnabled(true);
                        mIvQAConnect.setEnabled(true);
                        mIvQAConnect.setImageDrawable(ThemeManager.getIconSelector(MainActivity.this, AppConfig.getThemeIndex(), R.drawable.connected, true, false));
                        retrieveHistoric = true;
                        break;
                    case "Sending file to SD":
                        mIvQAStreaming.setEnabled(true);
                        mIvQACommands.setEnabled(true);
                        mIvQAConnect.setEnabled(true);
                        mIvQAConnect.setImageDrawable(ThemeManager.getIconSelector(MainActivity.this, AppConfig.getThemeIndex(), R.drawable.connected, true, false));
                        break;
                    case "Printing":
                        // Ensure no more tools dialog is present
                        if (mActions.mMoreToolsShowing) {
                            // The more-tools screen is closed as soon as a print starts.
                            mActions.stopMoreTools();
                        }
                        mIvQAStreaming.setEnabled(true);
                        mIvQACommands.setEnabled(true);
                        mIvQAConnect.setEnabled(false);
                        mIvQAConnect.setImageDrawable(ThemeManager.getIconSelector(MainActivity.this, AppConfig.getThemeIndex(), R.drawable.connected, true, false));
                        retrieveHistoric = true;
                        break;
                    case "Paused":
                        mIvQAStreaming.setEnabled(true);
                        mIvQACommands.setEnabled(true);
                        mIvQAConnect.setEnabled(false);
                        mIvQAConnect.setImageDrawable(ThemeManager.getIconSelector(MainActivity.this, AppConfig.getThemeIndex(), R.drawable.connected, true, false));
                        retrieveHistoric = true;
                        break;
                    case "Closed":
                        mFragments.getPrint().clearInformations();
                        mIvQAStreaming.setEnabled(true);
                        mIvQACommands.setEnabled(true);
                        mIvQAConnect.setEnabled(true);
                        mIvQAConnect.setImageDrawable(ThemeManager.getIconSelector(MainActivity.this, AppConfig.getThemeIndex(), R.drawable.disconnected, true, false));
                        break;
                    case "Disconnected":
                        mFragments.getPrint().clearInformations();
                        mFragments.getTemperature().clearInformations();
                        mIvQAStreaming.setEnabled(false);
                        mIvQACommands.setEnabled(true);
                        mIvQAConnect.setEnabled(true);
                        mIvQAConnect.setImageDrawable(ThemeManager.getIconSelector(MainActivity.this, AppConfig.getThemeIndex(), R.drawable.disconnected, true, false));
                        break;
                    default:
                        mFragments.getPrint().clearInformations();
                        mFragments.getTemperature().clearInformations();
                        mFragments.getTimelapse().clearInformations();
                        mIvQAStreaming.setEnabled(false);
                        mIvQACommands.setEnabled(false);
                        mIvQAConnect.setEnabled(false);
                        mIvQAConnect.setImageDrawable(ThemeManager.getIconSelector(MainActivity.this, AppConfig.getThemeIndex(), R.drawable.disconnected, true, false));
                        break;
                }

                // Historic retrieval
                if (retrieveHistoric) {
                    // Runs only when onPrinterStateChanged found a retrieval needed.
                    if (!hasRetrieveHistoric) {
                        // Example: previous Disconnected, new Operational: shouldRetrieveHistoric
                        // is true, so hasRetrieveHistoric is false, and the case set
                        // retrieveHistoric, so the fetch runs. Previous Printing, new Paused: no
                        // fetch.
                        retrieveHistoric();
                    }
                }
            }
        });

        // Updated on the calling thread right after the task is posted; the task works from its
        // own printerState and hasRetrieveHistoric copies.
        mPrinterState = printerState;
    }

    /**
     * This boolean is used to :
     * - retrieve historic if something change
     * - force retrieve historic is somewhere is wrong
     */
    private boolean mHasRetrieveHistoric, mForceRetrieveHistoric;

    /**
     * Indicates whether we should retrieve historic temperature.
     *
     * @param newState New received state
     * @param oldState Previous known state
     * @return true if we should
     */
    private boolean shouldRetrieveHistoric(@NonNull String newState, @Nullable String oldState) {
        // A forced request wins and is used up by the next state change of any kind, even one such
        // as Closed whose case does not fetch. Otherwise true only when moving into Operational,
        // Printing or Paused from Disconnected or Closed; a null or empty old state gives false.
        if (mForceRetrieveHistoric) {
            // Always consume manual flag
            mForceRetrieveHistoric = false;
            return true;
        } else {
            // Check if we should retrieve historic
            switch (newState) {
                case "Operational":
                case "Printing":
                case "Paused":
                    if (!TextUtils.isEmpty(oldState)) {
                        if (oldState.equals("Disconnected") ||
                            oldState.equals("Closed")) {
                            // Synchronize historic from Octoprint server
                            return true;
                        }
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Retrieve the last temperature historic.
     */
    private void retrieveHistoric() {
        // Exec
        CommandExecutor.execute(new Runnable() {
            // Runs on the command executor. Only a success hands the historic to the temperature
            // screen; each state change decides for itself whether to retrieve it.
            @Override
            public void run() {
                // retrieve
                mHasRetrieveHistoric = ApiDecode.decodeTempHistoric(
                            getResources().getInteger(R.integer.max_temperature_historic_entries));

                // check result
                if (mHasRetrieveHistoric) {
                    // The decode keeps at most max_temperature_historic_entries entries; the tool
                    // arrays are read at indices 0 to 9, so Memory has to hold ten tool series
                    // when the task runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFragments.getTemperature().setTemperatureHistoric(
                                        Memory.TemperatureHistoric.getToolsTimestamp(),
                                        Memory.TemperatureHistoric.getBedTimestamp(),

                                        Memory.TemperatureHistoric.Tool.getActual()[0],
                                        Memory.TemperatureHistoric.Tool.getTarget()[0],
                                        Memory.TemperatureHistoric.Tool.getActual()[1],
                                        Memory.TemperatureHistoric.Tool.getTarget()[1],
                                        Memory.TemperatureHistoric.Tool.getActual()[2],
                                        Memory.TemperatureHistoric.Tool.getTarget()[2],
                                        Memory.TemperatureHistoric.Tool.getActual()[3],
                                        Memory.TemperatureHistoric.Tool.getTarget()[3],
                                        Memory.TemperatureHistoric.Tool.getActual()[4],
                                        Memory.TemperatureHistoric.Tool.getTarget()[4],
                                        Memory.TemperatureHistoric.Tool.getActual()[5],
                                        Memory.TemperatureHistoric.Tool.getTarget()[5],
                                        Memory.TemperatureHistoric.Tool.getActual()[6],
                                        Memory.TemperatureHistoric.Tool.getTarget()[6],
                                        Memory.TemperatureHistoric.Tool.getActual()[7],
                                        Memory.TemperatureHistoric.Tool.getTarget()[7],
                                        Memory.TemperatureHistoric.Tool.getActual()[8],
                                        Memory.TemperatureHistoric.Tool.getTarget()[8],
                                        Memory.TemperatureHistoric.Tool.getActual()[9],
                                        Memory.TemperatureHistoric.Tool.getTarget()[9],
                                        Memory.TemperatureHistoric.Bed.getActual(),
                                        Memory.TemperatureHistoric.Bed.getTarget()
                            );
                        }
                    });
                }
            }
        });
    }

    /**
     * Gcode progress goes to the print fragment, streaming fragment and title bar inside a
     * UI-thread task.
     */
    @Override
    public void onPrintGcodeProgress(final double progress) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getPrint().setPrintGcodeProgress(progress);
                mFragments.getStreaming().setPrintGcodeProgress(progress);
                mTitleBar.setPrintGcodeProgress(progress);
            }
        });
    }

    /**
     * Same three targets as the gcode progress, for time-based progress.
     */
    @Override
    public void onPrintTimeProgress(final double progress) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getPrint().setPrintTimeProgress(progress);
                mFragments.getStreaming().setPrintTimeProgress(progress);
                mTitleBar.setPrintTimeProgress(progress);
            }
        });
    }

    @Override
    public void onPrintCompleted() {
        // Only the print fragment's two progress values are reset to 0; the streaming fragment and
        // title bar keep their last values until the next update.
        Printoid.trackEvent(mTracker, "printer", "print", "completed");

        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getPrint().setPrintGcodeProgress(0.0);
                mFragments.getPrint().setPrintTimeProgress(0.0);
            }
        });
    }

    /**
     * The visualizer gets file position and size from Memory as they are when the task runs, and
     * only while it is shown.
     */
    @Override
    public void onPrintRemainingTime(final int remainingTime) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getPrint().setRemainingTime(remainingTime);
                mFragments.getStreaming().setRemainingTime(remainingTime);
                mTitleBar.setRemainingTime(remainingTime);

                if (mActions.mRealTimeVisualizerShowing) {
                    mFragments.getRealTimeVisualizer().setPrintInformationPosition(
                                        Memory.Job.Progress.getFilePosition(),
                                        Memory.Job.File.getSize(),
                                        remainingTime);
                }
            }
        });
    }

    @Override
    public void onPrintFileChanged(final String file) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getPrint().setPrintInformationFile(file);
                mTitleBar.setPrintInformationFile(file);
            }
        });
    }

    /**
     * The right-panel visualizer is updated on every call; the main visualizer only while shown,
     * with time left read from Memory.
     */
    @Override
    public void onFilePositionChanged(final int filePos, final int fileSize) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getPrint().setPrintInformationPosition(filePos, fileSize);

                if (mActions.mRealTimeVisualizerShowing) {
                    mFragments.getRealTimeVisualizer().setPrintInformationPosition(
                                        filePos,
                                        fileSize,
                                        Memory.Job.Progress.getPrintTimeLeft());
                }

                mFragments.getRightPanelRealTimeVizualizerFragment().setPrintInformationPosition(filePos, fileSize);
            }
        });
    }

    /**
     * Elapsed print time is shown only by the print fragment.
     */
    @Override
    public void onPrintTimeChanged(final int printTime) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getPrint().setPrintInformationPrintTime(printTime);
            }
        });
    }

    /**
     * Ten tool pairs plus the bed: the full sample goes to the temperature chart, targets to the
     * control sliders, current values alone to the title bar, and both to the streaming view.
     */
    @Override
    public void onTemperatureChanged(final long timestamp,
                                     final float ext0Current, final float ext0Target,
                                     final float ext1Current, final float ext1Target,
                                     final float ext2Current, final float ext2Target,
                                     final float ext3Current, final float ext3Target,
                                     final float ext4Current, final float ext4Target,
                                     final float ext5Current, final float ext5Target,
                                     final float ext6Current, final float ext6Target,
                                     final float ext7Current, final float ext7Target,
                                     final float ext8Current, final float ext8Target,
                                     final float ext9Current, final float ext9Target,
                                     final float bedCurrent, final float bedTarget) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getTemperature().addTemperatureSample(timestamp,
                                    ext0Current, ext0Target,
                                    ext1Current, ext1Target,
                                    ext2Current, ext2Target,
                                    ext3Current, ext3Target,
                                    ext4Current, ext4Target,
                                    ext5Current, ext5Target,
                                    ext6Current, ext6Target,
                                    ext7Current, ext7Target,
                                    ext8Current, ext8Target,
                                    ext9Current, ext9Target,
                                    bedCurrent, bedTarget);
                mFragments.getControl().setTargetPrinterHead(0, ext0Target, true);
                mFragments.getControl().setTargetPrinterHead(1, ext1Target, true);
                mFragments.getControl().setTargetPrinterHead(2, ext2Target, true);
                mFragments.getControl().setTargetPrinterHead(3, ext3Target, true);
                mFragments.getControl().setTargetPrinterHead(4, ext4Target, true);
                mFragments.getControl().setTargetPrinterHead(5, ext5Target, true);
                mFragments.getControl().setTargetPrinterHead(6, ext6Target, true);
                mFragments.getControl().setTargetPrinterHead(7, ext7Target, true);
                mFragments.getControl().setTargetPrinterHead(8, ext8Target, true);
                mFragments.getControl().setTargetPrinterHead(9, ext9Target, true);
                mFragments.getControl().setTargetHotBed(bedTarget, true);
                mTitleBar.setTemperatures(ext0Current,
                                          ext1Current,
                                          ext2Current,
                                          ext3Current,
                                          ext4Current,
                                          ext5Current,
                                          ext6Current,
                                          ext7Current,
                                          ext8Current,
                                          ext9Current,
                                          bedCurrent);
                mFragments.getStreaming().setTemperatures(ext0Current, ext0Target,
                                                          ext1Current, ext1Target,
                                                          ext2Current, ext2Target,
                                                          ext3Current, ext3Target,
                                                          ext4Current, ext4Target,
                                                          ext5Current, ext5Target,
                                                          ext6Current, ext6Target,
                                                          ext7Current, ext7Target,
                                                          ext8Current, ext8Target,
                                                          ext9Current, ext9Target,
                                                          bedCurrent, bedTarget);
            }
        });
    }

    /**
     * Cached files are cleaned against the new list only when it is not null; a SecurityException
     * there is ignored so the list, null included, still reaches the files fragment.
     */
    @Override
    public void onFileListChanged(final List<FileObject> files) {
        if (files != null) {
            try {
                // Clean files agains cache directory
                StoredFiles.cleanFiles(files);
            } catch (SecurityException ex) {
            }
        }

        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getFiles().setFiles(files);
            }
        });
    }

    /**
     * Both slicing screens receive the same list.
     */
    @Override
    public void onSlicerListChanged(final List<Memory.Slicing.Slicer> slicers) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getSlicer().setSlicers(slicers);
                mFragments.getSlicerEditProfile().setSlicers(slicers);
            }
        });
    }

    /**
     * The list is set before fillConfiguration, both in one UI task.
     */
    @Override
    public void onTimelapseChanged(final List<TimelapseObject> timelapses) {
        // Update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getTimelapse().setTimelapses(timelapses);
                mFragments.getTimelapse().fillConfiguration();
            }
        });
    }

    /**
     * System commands go to the commands fragment on the UI thread.
     */
    @Override
    public void onSystemCommandsChanged(final List<SystemCommand> commands) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragments.getCommands().setSystemCommands(commands);
            }
        });
    }

    /**
     * Uses the current profile from Memory. With auto-config on, the stored hot bed flag and
     * extruder count are matched to it; only when AppConfig reports a change is it saved and the
     * UI refreshed. Example: a heated bed and 2 extruders against a config with no bed and 1
     * extruder changes both, saves, and calls configureHotBedDualExt.
     */
    @Override
    public void onPrinterProfilesFromOctoPrintReady(@NonNull ArrayList<Memory.Printer.Profile> profiles) {
        Memory.Printer.Profile selectedProfile = Memory.Printer.getCurrentProfile();

        // Get current config
        AppConfig.load(MainActivity.this);

        // Read if we must configure hot bed and  ext
        if (selectedProfile != null && AppConfig.isEnableAutoConfig()) {
            boolean hasHotBed = selectedProfile.isHeatedBed();
            int extrudersCount = selectedProfile.getExtrudersCount();

            // Compare
            if (!hasHotBed && AppConfig.isEnableHotBed()) {
                AppConfig.setEnableHotBed(false);
            }
            else if (hasHotBed && !AppConfig.isEnableHotBed()) {
                AppConfig.setEnableHotBed(true);
            }

            if (extrudersCount != AppConfig.getExtrudersCount()) {
                // Modify
                AppConfig.setExtrudersCount(extrudersCount);
            }

            // Trigger modification if any
            if (AppConfig.hasChanged()) {
                //Store
                AppConfig.save(MainActivity.this);

                // Must update UI
                runOnUiThread(new Runnable() {
                    // configureHotBedDualExt changes fragment views, so it is posted to the UI
                    // thread.
                    @Override
                    public void run() {
                        configureHotBedDualExt();
                    }
                });
            }
        }
    }

    /**
     * Records the event, then opens the app's store listing through ACTION_VIEW; static, so any
     * screen that has a context and a tracker can call it.
     */
    public static void downloadProVersion(Context context, Tracker tracker) {
        Printoid.trackEvent(tracker, "message", "trial_feature", "download_pro");

        // Use the URI directly
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.printoid.phones.pro"));
        context.startActivity(intent);
    }

    /**
     * Keyboard flavors offer the key to KeyboardHelper first; the default handling runs only when
     * the helper returns false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keyboard
        if (mAllowKeyboard) {
            return mKeyboard.handleKey(keyCode, event) || super.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Thin forwards to the control fragment for callers that hold only this activity.
     */
    public void incrementFan(int value) {
        mFragments.getControl().incrementFan(value);
    }

    public void incrementExtTemperature(int tool, int value) {
        mFragments.getControl().incrementExtTemperature(tool, value);
    }

    public void incrementBedTemperature(int value) {
        mFragments.getControl().incrementBedTemperature(value);
    }

    /**
     * Tool selection is sent through ApiSend on CommandExecutor, not on the main thread.
     */
    public void selectTool(final int tool) {
        CommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ApiSend.selectTool(MainActivity.this, tool);
            }
        });
    }
}

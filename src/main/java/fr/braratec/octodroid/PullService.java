/*
 * A background Service runs one poller thread. While a server address is set, each round reads the
 * connection state and, once the printer is connected, the temperatures and the job. It writes the
 * decoded values into Memory and pushes changes to the listeners held in sReceivers. The static
 * sLast* fields remember what was last reported, so unchanged data is not sent twice;
 * clearHistoric and refreshLists reset them from outside. updateTimers switches the period between
 * FAST_PERIOD and SLOW_PERIOD and wakes the waiting thread, so a new period takes effect at once.
 */
package fr.braratec.octodroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.api.file.FileObject;
import fr.braratec.octodroid.api.plugin.powersupply.PSUPlugin;
import fr.braratec.octodroid.api.plugin.powersupply.TPLinkPlugin;
import fr.braratec.octodroid.api.system.SystemCommand;
import fr.braratec.octodroid.api.timelapse.TimelapseObject;
import fr.braratec.octodroid.tool.ListTool;
import fr.braratec.octodroid.tool.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Polls the server while the app or the watch needs it, keeps Memory up to date and tells the
 * registered listeners what changed. The state, the temperatures and the job are read at every
 * round; the files, timelapses, commands, slicers, profiles and plugins every few rounds. Callbacks
 * run on the polling thread.
 */
public class PullService extends Service
{
    private static final String TAG = "PullService";

    /**
     * Boolean intent extra. When it is true, onStartCommand recomputes the period, for example
     * after another component changed mActivityShowing.
     */
    public static final String EXTRA_UPDATE_TIMERS = "update-timers";

    /** Period of a round while the app is shown or a print runs, and otherwise (ms). */
    static final long FAST_PERIOD = 1000L;
    static final long SLOW_PERIOD = 5000L;
    /** Time between two reads of the slowly changing lists (ms). */
    static final long LISTS_PERIOD = 10000L;

    /**
     * Static flags that other components and the poller thread both read and write, hence
     * volatile. Only mActivityShowing and mPrinting feed the period, and poll sets mPrinting
     * itself.
     */
    public static volatile boolean mIsRunning        = false;
    public static volatile boolean mActivityShowing  = false;
    public static volatile boolean mActivityNeeds    = false;
    public static volatile boolean mPrinting         = false;
    public static volatile boolean mWearHandlerNeeds = false;

    /**
     * Keyed by caller-chosen strings, so adding under an existing key replaces the earlier
     * listener. The concurrent map lets the poller iterate while other threads add or remove
     * listeners.
     */
    private static final Map<String, OctoDroidListener> sReceivers = new ConcurrentHashMap<>();

    /** Values last reported; null means "report at the next round". */
    private static volatile String                 sLastState;
    private static volatile String                 sLastFile;
    private static volatile List<FileObject>       sLastFiles;
    private static volatile List<TimelapseObject>  sLastTimelapses;
    private static volatile List<SystemCommand>    sLastCommands;
    private static volatile List<String>           sLastSlicers;
    private static volatile List<String>           sLastProfiles;
    /**
     * Epoch milliseconds of the last list read. A value of 0 forces a read at the next round,
     * because now minus 0 always exceeds LISTS_PERIOD.
     */
    private static volatile long                   sLastListsRead;

    /**
     * Guards mPeriod and is the monitor the poller waits on, so notifyAll in updateTimers cuts the
     * current wait short.
     */
    private final Object mLock = new Object();
    /**
     * Set in onCreate and nulled in onDestroy. loop keeps running only while this field still
     * points at its own thread.
     */
    private Thread       mPoller;
    /**
     * Written by updateTimers and read by the wait in loop, both under mLock.
     */
    private long         mPeriod = SLOW_PERIOD;

    // ------------------------------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------------------------------

    public static void addInfoReceiver(@NonNull String key, @NonNull OctoDroidListener listener)
    {
        sReceivers.put(key, listener);
    }

    public static void removeInfoReceiver(@NonNull String key)
    {
        sReceivers.remove(key);
    }

    /**
     * Forgets what was reported, so the next round reports everything again (another server, a
     * listener that came back).
     */
    public static void clearHistoric()
    {
        // A null never equals a real value in the comparisons of poll and pollLists, so every
        // state, file and list is reported again.
        sLastState      = null;
        sLastFile       = null;
        sLastFiles      = null;
        sLastTimelapses = null;
        sLastCommands   = null;
        sLastSlicers    = null;
        sLastProfiles   = null;
        sLastListsRead  = 0;
    }

    /**
     * The next round reads the lists (files, slicers...) again: the app changed them on the server.
     */
    public static void refreshLists()
    {
        // Only the time stamp is reset. The lists are read again at the next round, but listeners
        // are told only if the content differs.
        sLastListsRead = 0;
    }

    // ------------------------------------------------------------------------------------------
    // Service
    // ------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The period is set before the thread starts, so the first wait already uses it.
        mIsRunning = true;
        updateTimers();
        mPoller = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                loop();
            }
        }, TAG);
        // One thread per service instance; it runs until onDestroy swaps mPoller out or interrupts
        // it.
        mPoller.start();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId)
    {
        // The flag is set again on every start as well, not only in onCreate.
        mIsRunning = true;
        if (intent != null && intent.getBooleanExtra(EXTRA_UPDATE_TIMERS, false))
            updateTimers();
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which the check above allows.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        mIsRunning = false;
        // mPoller is copied and nulled before the interrupt, so loop sees the change and leaves
        // even if the interrupt arrives outside the wait.
        final Thread poller = mPoller;
        mPoller = null;
        if (poller != null)
            poller.interrupt();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Recomputes the polling period from who needs the data, and polls at once.
     */
    private void updateTimers()
    {
        synchronized (mLock)
        {
            // Example: with the app hidden and no print the period is 5000 ms; with a print
            // running it is 1000 ms, even while the app is hidden.
            mPeriod = (mActivityShowing || mPrinting) ? FAST_PERIOD : SLOW_PERIOD;
            // Wakes the poller, which then polls right away instead of waiting out the old period.
            mLock.notifyAll();
        }
    }

    private void loop()
    {
        // The comparison with the current thread also stops a thread left over after mPoller has
        // been replaced.
        while (mPoller == Thread.currentThread())
        {
            try
            {
                // Without an address in Memory$User there is nothing to poll, so the thread just
                // waits another period.
                if (!TextUtils.isEmpty(Memory$User.getIp()))
                    poll();
            }
            catch (RuntimeException e)
            {
                // A RuntimeException from a round is logged and the loop goes on, so one bad reply
                // does not end polling.
                Log.e(TAG, "poll", e);
            }
            synchronized (mLock)
            {
                try
                {
                    // Returns after mPeriod ms, or earlier on notifyAll. An interrupt from
                    // onDestroy ends the thread.
                    mLock.wait(mPeriod);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Polling
    // ------------------------------------------------------------------------------------------

    /**
     * One round: reads the server and reports the changes.
     */
    void poll()
    {
        // A null result ends the round with no listener called and nothing recorded in the sLast*
        // fields.
        final JSONObject connection = ApiDecode.fetchJson("connection");
        if (connection == null)
            return;
        try
        {
            // A failed decode ends the round before the printing flag or any listener is touched.
            ApiDecode.decodeConnection(connection);
        }
        catch (Exception e)
        {
            Log.w(TAG, "connection", e);
            return;
        }

        final String state         = Memory.Connection.Current.getState();
        final String previousState = sLastState;
        // Read from the last reported state, before sLastState is overwritten below.
        final boolean wasPrinting  = "Printing".equals(previousState);
        // "Paused" counts as printing for the period, so a paused job is still polled every
        // FAST_PERIOD.
        final boolean printing     = "Printing".equals(state) || "Paused".equals(state);
        if (printing != mPrinting)
        {
            mPrinting = printing;
            updateTimers();
        }
        // The first round after clearHistoric always takes this branch, because sLastState is then
        // null.
        if (!state.equals(previousState))
        {
            sLastState = state;
            // The activity clears the file name on some states: the next job read sends it again.
            sLastFile = null;
            for (OctoDroidListener l : sReceivers.values())
                l.onPrinterStateChanged(state);
        }

        // The lists first: a new job file shows the estimate the file list gives.
        final long now = System.currentTimeMillis();
        // Example: if the lists were read at 12000 ms, a round at 21500 skips them (9500 < 10000)
        // and a round at 22100 reads them.
        if (now - sLastListsRead >= LISTS_PERIOD)
        {
            // The time is stamped before the read, so a failing read is not retried until a full
            // LISTS_PERIOD has passed.
            sLastListsRead = now;
            pollLists();
        }

        // Temperatures and job are read only while a printer is connected; the state and the lists
        // are read regardless.
        if (Memory.Connection.Current.isPrinterConnected())
        {
            pollTemperatures();
            // printEnded is true only when the last reported state was "Printing" and the new one
            // is neither Printing nor Paused, for example Printing to Operational.
            pollJob(wasPrinting && !"Printing".equals(state) && !"Paused".equals(state));
        }
    }

    private void pollTemperatures()
    {
        // A reply without a "temperature" object sends nothing, so listeners keep their last
        // values.
        final JSONObject printer = ApiDecode.fetchJson("printer");
        if (printer == null || printer.optJSONObject("temperature") == null)
            return;
        // The array is read at indices 0 to 21 as current/target pairs: ten extruders, then the
        // bed, in the order of onTemperatureChanged.
        final float[] t = ApiDecode.decodeTemperatures(printer.optJSONObject("temperature"));
        // Epoch seconds, shared by every listener for this round.
        final long time = System.currentTimeMillis() / 1000L;
        for (OctoDroidListener l : sReceivers.values())
        {
            l.onTemperatureChanged(time, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], t[9], t[10], t[11],
                    t[12], t[13], t[14], t[15], t[16], t[17], t[18], t[19], t[20], t[21]);
        }
    }

    /**
     * @param printEnded the state just left "Printing" for another one
     */
    private void pollJob(boolean printEnded)
    {
        final JSONObject job = ApiDecode.fetchJson("job");
        if (job == null)
            return;
        ApiDecode.decodeJob(job);

        final String name     = Memory.Job.File.getName();
        final double progress = Memory.Job.Progress.getCompletion();
        final int    time     = Memory.Job.Progress.getPrintTime();
        final int    left     = Memory.Job.Progress.getPrintTimeLeft();
        // Example: 600 s elapsed and 1800 s left give 100*600/2400 = 25 %. If either time is
        // negative or both are 0, the G-code completion is used instead.
        final double timeProgress = time >= 0 && left >= 0 && time + left > 0 ? 100.0 * time / (time + left) : progress;
        // Only the file name is deduplicated. Progress and times go out every round, whether or
        // not they changed.
        final boolean fileChanged = !name.equals(sLastFile);
        sLastFile = name;

        for (OctoDroidListener l : sReceivers.values())
        {
            if (fileChanged)
                l.onPrintFileChanged(name);
            // The listeners take tenths of a percent.
            l.onPrintGcodeProgress(progress * 10);
            // Same scale as the G-code progress: 25 % is sent as 250.
            l.onPrintTimeProgress(timeProgress * 10);
            // Without a time left from the server, the estimate the file gives stays.
            if (left >= 0)
                l.onPrintRemainingTime(left);
            // The elapsed time is sent even when it is negative.
            l.onPrintTimeChanged(time);
            l.onFilePositionChanged(Memory.Job.Progress.getFilePosition(), Memory.Job.File.getSize());
            // Completion needs both a just-ended print and progress of at least 100, so a job
            // cancelled at 40 % never reports it.
            if (printEnded && progress >= 100.0)
                l.onPrintCompleted();
        }
    }

    private void pollLists()
    {
        try
        {
            // Each read here may return null and is then skipped while the next read still runs.
            // An exception skips the remaining lists until the next list period.
            final JSONObject version = ApiDecode.fetchJson("version");
            if (version != null)
                ApiDecode.decodeVersion(version);

            final JSONObject files = ApiDecode.fetchJson("files?recursive=true");
            if (files != null)
            {
                final List<FileObject> list = ApiDecode.decodeFiles(files);
                // Memory always gets the newest list, even when the listeners are not told.
                Memory.Files.setFiles(list);
                // Compared with ListTool.isSameList against the last list that was reported.
                if (!ListTool.isSameList(list, sLastFiles))
                {
                    sLastFiles = list;
                    for (OctoDroidListener l : sReceivers.values())
                        l.onFileListChanged(list);
                }
            }

            final JSONObject timelapse = ApiDecode.fetchJson("timelapse?unrendered=true");
            if (timelapse != null)
            {
                final List<TimelapseObject> list = ApiDecode.decodeTimelapses(timelapse);
                // Timelapse and command lists rely on List.equals, so the element types decide
                // what counts as a change.
                if (!list.equals(sLastTimelapses))
                {
                    sLastTimelapses = list;
                    for (OctoDroidListener l : sReceivers.values())
                        l.onTimelapseChanged(list);
                }
            }

            final JSONObject commands = ApiDecode.fetchJson("system/commands");
            if (commands != null)
            {
                final List<SystemCommand> list = ApiDecode.decodeSystemCommands(commands);
                if (!list.equals(sLastCommands))
                {
                    sLastCommands = list;
                    for (OctoDroidListener l : sReceivers.values())
                        l.onSystemCommandsChanged(list);
                }
            }

            final JSONObject slicing = ApiDecode.fetchJson("slicing");
            if (slicing != null)
            {
                final List<Memory.Slicing.Slicer> slicers = ApiDecode.decodeSlicers(slicing);
                // Each slicer is reduced to its key joined with the text of its profiles. A change
                // in any other slicer field is therefore not reported.
                final List<String> keys = new ArrayList<>();
                for (Memory.Slicing.Slicer s : slicers)
                    keys.add(s.key + s.profiles);
                if (!keys.equals(sLastSlicers))
                {
                    sLastSlicers = keys;
                    for (OctoDroidListener l : sReceivers.values())
                        l.onSlicerListChanged(slicers);
                }
            }

            final JSONObject profiles = ApiDecode.fetchJson("printerprofiles");
            if (profiles != null)
            {
                final ArrayList<Memory.Printer.Profile> list = ApiDecode.decodePrinterProfiles(profiles);
                // Five strings per profile are compared: id, name, current flag, heated bed and
                // extruder count. Changes to other profile fields do not trigger the callback.
                final List<String> keys = new ArrayList<>();
                for (Memory.Printer.Profile p : list)
                    keys.addAll(Arrays.asList(p.getId(), p.getName(), String.valueOf(p.isCurrent()), String.valueOf(p.isHeatedBed()), String.valueOf(p.getExtrudersCount())));
                if (!keys.equals(sLastProfiles))
                {
                    sLastProfiles = keys;
                    for (OctoDroidListener l : sReceivers.values())
                        l.onPrinterProfilesFromOctoPrintReady(list);
                }
            }

            // Availability is captured before the refresh, so a plugin that appears or disappears
            // can be detected by comparing afterwards.
            final boolean psu = Memory.PSUPlugin.psu.isAvailable(), plug = Memory.TPLinkPlugin.tpLink.isAvailable();
            new PSUPlugin(this).refresh();
            new TPLinkPlugin(this).refresh();
            // The drawer's rows depend on the power plugins: the state, reported again, rebuilds them.
            if (psu != Memory.PSUPlugin.psu.isAvailable() || plug != Memory.TPLinkPlugin.tpLink.isAvailable())
                for (OctoDroidListener l : sReceivers.values())
                    l.onPrinterStateChanged(Memory.Connection.Current.getState());
        }
        catch (Exception e)
        {
            // Logged only; the next attempt waits for the following list period.
            Log.w(TAG, "lists", e);
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * What the service reports.
     */
    public interface OctoDroidListener
    {
        void onPrinterStateChanged(@NonNull String printerState);

        /**
         * Tenths of a percent: pollJob multiplies the completion by 10.
         */
        void onPrintGcodeProgress(double progress);

        /**
         * Tenths of a percent of elapsed over elapsed plus remaining time, or the G-code
         * completion when those times are unusable.
         */
        void onPrintTimeProgress(double progress);

        void onPrintCompleted();

        /**
         * Seconds left as given by the server. Only called when that value is not negative.
         */
        void onPrintRemainingTime(int remainingTime);

        void onPrintFileChanged(String file);

        /**
         * File position and file size, both as Memory reports them for the current job.
         */
        void onFilePositionChanged(int filePos, int fileSize);

        void onPrintTimeChanged(int printTime);

        /**
         * The parameter order matches the indices of the array from decodeTemperatures, with the
         * time in epoch seconds first.
         */
        void onTemperatureChanged(long timestamp,
                                  float ext0Current, float ext0Target,
                                  float ext1Current, float ext1Target,
                                  float ext2Current, float ext2Target,
                                  float ext3Current, float ext3Target,
                                  float ext4Current, float ext4Target,
                                  float ext5Current, float ext5Target,
                                  float ext6Current, float ext6Target,
                                  float ext7Current, float ext7Target,
                                  float ext8Current, float ext8Target,
                                  float ext9Current, float ext9Target,
                                  float bedCurrent, float bedTarget);

        void onFileListChanged(List<FileObject> files);

        void onSlicerListChanged(List<Memory.Slicing.Slicer> slicers);

        void onTimelapseChanged(List<TimelapseObject> timelapses);

        void onSystemCommandsChanged(List<SystemCommand> commands);

        void onPrinterProfilesFromOctoPrintReady(@NonNull ArrayList<Memory.Printer.Profile> profiles);
    }
}

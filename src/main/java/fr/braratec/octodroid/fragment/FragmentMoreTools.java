/*
 * Builds on the state screen by adding a layout with two text views, then asks the stats and
 * history plugins on a background executor once the view exists. The stats plugin answers through
 * this fragment's listener callbacks, which can arrive at any later time. The history check only
 * produces a fixed text, which carries the plugin path when the plugin is present. Every text
 * update goes through show, which posts the change to the text view so it runs on the UI thread
 * and is dropped once the fragment is no longer available.
 */
package fr.braratec.octodroid.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api$HttpError;
import fr.braratec.octodroid.api.plugin.history.PrintHistoryPlugin;
import fr.braratec.octodroid.api.plugin.stats.PrinterStats;
import fr.braratec.octodroid.api.plugin.stats.PrinterStats$PrintDataSet;
import fr.braratec.octodroid.api.plugin.stats.PrinterStats$Uptake;
import fr.braratec.octodroid.api.plugin.stats.PrinterStatsPlugin;
import fr.braratec.octodroid.api.plugin.stats.PrinterStatsPlugin$OnPrinterStatsListener;
import fr.braratec.printoid.wear.api.CommandExecutor;

/**
 * Overlay screen for the more-tools screen: the printer state, the printer statistics of the stats
 * plugin and the print history plugin, each asked when the screen opens, or a text where the
 * server lacks the plugin.
 */
public class FragmentMoreTools extends FragmentStateScreen implements PrinterStatsPlugin$OnPrinterStatsListener
{
    /**
     * Both views are set in onCreateView and are written only through the runnables that show
     * posts.
     */
    private TextView mTvStats;
    private TextView mTvHistory;

    public FragmentMoreTools()
    {
        // Only the title is given, so the plain state layout is inflated and then extended in
        // onCreateView.
        super(R.string.screens_title_more_tools);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The parent's root view is cast to ViewGroup so that the tools layout can be added as its
        // last child; a root that is not a ViewGroup would throw here.
        final ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        v.addView(inflater.inflate(R.layout.fragment_more_tools, v, false));
        mTvStats = (TextView) v.findViewById(R.id.tv_more_tools_stats);
        mTvHistory = (TextView) v.findViewById(R.id.tv_more_tools_history);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The plugins get the application context, which stays valid even if the screen closes
        // while they run.
        final Context context = getContext().getApplicationContext();
        final PrinterStatsPlugin stats = new PrinterStatsPlugin(context, this);
        final PrintHistoryPlugin history = new PrintHistoryPlugin(context);

        // The plugins are asked over the network, off the UI thread.
        CommandExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if(stats.isAvailable())
                {
                    // Nothing is returned here; the answer comes back through
                    // onPrinterStatsReceived or onPrinterStatsError, because this fragment was
                    // given to the plugin as its listener.
                    stats.getPrinterStats();
                }
                else
                {
                    show(mTvStats, null, R.string.tools_stats_missing);
                }
                if(history.isAvailable())
                {
                    // The plugin path fills the format argument of the available text.
                    show(mTvHistory, null, R.string.tools_history_available, history.getPluginPath());
                }
                else
                {
                    show(mTvHistory, null, R.string.tools_history_missing);
                }
            }
        });
    }

    @Override
    public void onPrinterStatsReceived(@NonNull PrinterStats printerStats)
    {
        final PrinterStats$PrintDataSet prints = printerStats.getPrintDataSet();
        // Five counters fill the prints format in this order: uploaded, started, done, failed,
        // cancelled. The stats object is passed along so that the uptake lists are appended after
        // them.
        show(mTvStats, printerStats, R.string.tools_stats_prints, prints.uploaded, prints.started, prints.done, prints.failed, prints.cancelled);
    }

    @Override
    public void onPrinterStatsError(@Nullable Api$HttpError error)
    {
        // String.valueOf turns a null error into the text "null" instead of throwing.
        show(mTvStats, null, R.string.tools_stats_error, String.valueOf(error));
    }

    /**
     * Puts the text in the view on the UI thread while the screen shows, followed by the uptakes
     * per day and per month of the statistics, if given.
     */
    private void show(final TextView view, final @Nullable PrinterStats stats, final @StringRes int text, final Object... args)
    {
        // view.post moves the update onto the UI thread, whichever thread calls show, including
        // the background runnable and the plugin callbacks.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The check runs when the post executes, not when show is called, because the
                // screen may have closed between the request and the answer.
                if(!isAvailable())
                {
                    return;
                }
                // The arguments fill the format placeholders of the string resource.
                final StringBuilder shown = new StringBuilder(getString(text, args));
                if(stats != null)
                {
                    appendUptakes(shown, R.string.tools_stats_daily, stats.getDailyUptakes());
                    appendUptakes(shown, R.string.tools_stats_monthly, stats.getMonthlyUptakes());
                }
                view.setText(shown);
            }
        });
    }

    private void appendUptakes(StringBuilder shown, @StringRes int title, List<PrinterStats$Uptake> uptakes)
    {
        // Each list starts on a new line with its title, and an empty list leaves only the title.
        // Each uptake then adds one line built from its date, kWh and hours.
        shown.append('\n').append(getString(title));
        for(PrinterStats$Uptake uptake : uptakes)
        {
            shown.append('\n').append(getString(R.string.tools_stats_uptake, uptake.when, uptake.uptakeKwh, uptake.uptakeHours));
        }
    }
}

package fr.braratec.octodroid.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.tool.ListTool;
import fr.braratec.octodroid.tool.data.DataBackupAgent;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Commands class.
 * <p/>
 * This class manages the commands (favorites or recents) list of the app.
 */
@SuppressWarnings("WeakerAccess")
public class Commands {

    /**
     * Filter default settings
     */
    private static final boolean DEFAULT_SHOW_ONLY_FAVS = false;
    private static final boolean DEFAULT_FILTER_TEMPERATURES = false;

    /**
     * Maximum commands to show on home.
     */
    public static final int MAX_COMMANDS_ON_HOME = 4;

    /**
     * Maximum history size.
     */
    public static final int MAX_HISTORY = 30;

    /**
     * Commands list.
     */
    private static ArrayList<Command> mCommands = new ArrayList<>();
    /**
     * Commands history list.
     */
    private static ArrayList<Command> mHistory = new ArrayList<>();
    /**
     * Show only favorites state.
     */
    private static boolean showOnlyFavs;
    /**
     * Filter temperatures state.
     */
    private static boolean filterTemperatures;

    /**
     * Has Changed flag.
     */
    private static boolean hasChanged;

    /**
     * Default constructor.
     */
    private Commands() {

    }

    /**
     * Load the commands list and the commands history.
     *
     * @param context Context
     */
    public static void load(final Context context) {
        // History ...
        final SharedPreferences sharedPreferences = PreferencesManager.getCommands(context);
        final String serializedHistory = sharedPreferences.getString("gcode-history-list", null);

        // Only a stored history is parsed: the parse of none would give null.
        if (TextUtils.isEmpty(serializedHistory)) {
            mHistory = new ArrayList<>();
            hasChanged = false;
        } else {
            try {
                //noinspection unchecked
                mHistory = new Gson().fromJson(serializedHistory, new TypeToken<ArrayList<Command>>() {
                }.getType());
            } catch (Exception exception) {
                mHistory = new ArrayList<>();
            }
        }

        // Missing keys fall back to the defaults (both false).
        showOnlyFavs = sharedPreferences.getBoolean("show-only-favorites", DEFAULT_SHOW_ONLY_FAVS);
        filterTemperatures = sharedPreferences.getBoolean("filter-temperatures", DEFAULT_FILTER_TEMPERATURES);

        // Commands ...
        final String serializedData = sharedPreferences.getString("ssh-commands-list", null);

        if (TextUtils.isEmpty(serializedData)) {
            mCommands = new ArrayList<>();
            hasChanged = false;
            return;
        }

        try {
            //noinspection unchecked
            mCommands = new Gson().fromJson(serializedData, new TypeToken<ArrayList<Command>>() {
            }.getType());
            // Runs inside the try, so an exception thrown by a compatibility step also leaves the
            // command list empty.
            checkVersion(context, sharedPreferences);
        } catch (Exception exception) {
            mCommands = new ArrayList<>();
        }

        // Values were just read from storage, so there is nothing to write back yet.
        hasChanged = false;
    }

    /**
     * Applies specifics compatibility tweaks between different supported versions.
     *
     * @param context Context.
     * @param prefs   Commands preferences.
     */
    private static void checkVersion(Context context, SharedPreferences prefs) {
        /*
         * Compatibility step 5.18: commands still using the default icon (-1)
         * get an explicit icon index matching their type.
         */
        if (!prefs.contains("compat-5.18")) {

            for (final Command command : mCommands) {
                if (command != null && command.type != null) {
                    // Only commands still on the default icon (-1) change: SSH commands get index
                    // 1 and all other types get 0.
                    if (command.iconIndex == -1) {
                        if (command.type == Command$Type.SSH) {
                            command.setIconIndexValue(1);
                        } else {
                            command.setIconIndexValue(0);
                        }
                    }
                }
            }

            prefs.edit().putBoolean("compat-5.18", true).apply();
            hasChanged = true;
            save(context);
        }

        /*
         * Compatibility step 5.19: drop a null command found at the head of the list.
         */
        if (!prefs.contains("compat-5.19")) {
            // Only index 0 is checked; a null anywhere else stays in the list.
            if (mCommands.size() > 0 && mCommands.get(0) == null) {
                mCommands.remove(0);
            }
            prefs.edit().putBoolean("compat-5.19", true).apply();
            hasChanged = true;
            save(context);
        }

        /*
         * Compatibility step 6.17: store each command's position in the list.
         */
        if (!prefs.contains("compat-6.17")) {
            // Positions become 0..n-1 in list order, e.g. a list of three gets 0, 1 and 2.
            for (int i = 0; i < mCommands.size(); i++) {
                mCommands.get(i).setPosition(i);
            }
            prefs.edit().putBoolean("compat-6.17", true).apply();
            hasChanged = true;
            save(context);
        }
    }

    /**
     * Save the commands list and the commands history.
     *
     * @param context Context
     */
    public static void save(final Context context) {
        // Does nothing unless a mutator set hasChanged, so every change must set the flag before
        // this is called.
        if (hasChanged) {
            final SharedPreferences.Editor editor = PreferencesManager.getCommands(context).edit();
            final Gson gson = new Gson();

            final Type commandsType = new TypeToken<ArrayList<Command>>() {
            }.getType();
            // Both lists and both filter flags are always written together, even when only one of
            // them changed.
            editor.putString("ssh-commands-list", gson.toJson(mCommands, commandsType));

            final Type historyType = new TypeToken<ArrayList<Command>>() {
            }.getType();
            editor.putString("gcode-history-list", gson.toJson(mHistory, historyType));

            editor.putBoolean("show-only-favorites", showOnlyFavs);
            editor.putBoolean("filter-temperatures", filterTemperatures);
            // commit writes synchronously, so the data is stored before the backup is requested.
            editor.commit();

            DataBackupAgent.requestBackup(context);
            // Cleared only after a write, so a skipped save keeps pending changes for the next
            // call.
            hasChanged = false;
        }
    }

    /**
     * Get a copy of the entire local commands list.
     *
     * @return Local commands list.
     */
    @NonNull
    public static ArrayList<Command> getCommandsList() {
        if (mCommands != null) {
            // Shallow copy: the list can be changed freely, but the Command objects are shared
            // with the stored list.
            return new ArrayList<>(mCommands);
        }
        return new ArrayList<>();
    }

    /**
     * Get a copy of filtered commands list with favorites only.
     *
     * @return Favorites commands list.
     */
    @NonNull
    public static ArrayList<Command> getFavoriteCommandsList() {
        if (mCommands != null) {
            final ArrayList<Command> commands = new ArrayList<>();

            for (final Command command : mCommands) {
                // Keeps list order; the result holds the same Command instances as the stored
                // list.
                if (command.favorite) {
                    commands.add(command);
                }
            }

            return commands;
        }
        return new ArrayList<>();
    }

    /**
     * Get a copy of filtered commands list with home favorites only.
     *
     * @return Favorites commands list.
     */
    @NonNull
    public static ArrayList<Command> getHomeCommandsList(@NonNull final Context context) {
        // Make sure data is loaded
        load(context);

        // Get data
        if (context.getResources().getBoolean(R.bool.app_support_commands) && mCommands != null) {
            final ArrayList<Command> commands = new ArrayList<>();

            // Null entries are skipped. Only the first MAX_COMMANDS_ON_HOME (4) commands marked
            // for home are returned, in list order.
            for (final Command command : mCommands) {
                if (command != null) {
                    if (command.showOnHome) {
                        commands.add(command);

                        if (commands.size() == Commands.MAX_COMMANDS_ON_HOME) {
                            return commands;
                        }
                    }
                }
            }

            return commands;
        }

        // Returned when commands support is turned off in resources.
        return new ArrayList<>(0);
    }

    /**
     * Get the number of available home commands.
     *
     * @return Home dashboard count.
     */
    @IntRange(from = 0, to = MAX_COMMANDS_ON_HOME)
    public static int getHomeCommandsListCount(@NonNull final Context context) {
        // Make sure data is loaded
        load(context);

        // Get data
        if (context.getResources().getBoolean(R.bool.app_support_commands) && mCommands != null) {
            int count = 0;

            for (final Command command : mCommands) {
                if (command != null) {
                    if (command.showOnHome) {
                        ++count;
                    }
                }
            }

            // The home list holds at most MAX_COMMANDS_ON_HOME commands.
            return Math.min(count, MAX_COMMANDS_ON_HOME);
        }

        return 0;
    }

    /**
     * Set the commands list. <b>Must be used with save()</b>
     *
     * @param commands Commands list.
     */
    public static void setCommandsList(@NonNull final ArrayList<Command> commands) {
        // The caller's list is copied, so later changes to it do not reach this class. Nothing is
        // persisted until save() is called.
        mCommands = new ArrayList<>(commands);
        hasChanged = true;
    }

    /**
     * Reorder commands position.
     *
     * @param context       Context.
     * @param fromPosition  From position.
     * @param toPosition    To position.
     */
    public static void moveAndSave(@NonNull final Context context, final int fromPosition,
                                   final int toPosition) {
        ListTool.moveItem(mCommands, fromPosition, toPosition);
        hasChanged = true;

        // Positions are rewritten after the move so each stored position matches its new index.
        for (int i = 0 ; i < mCommands.size() ; i++) {
            mCommands.get(i).setPosition(i);
        }

        save(context);
    }

    /**
     * Replace the command at the specified position.
     *
     * @param context   Context.
     * @param position  Position.
     * @param command   Command.
     */
    public static void replaceAndSave(@NonNull final Context context, final int position,
                                      @NonNull final Command command) {
        // The index must be inside the current list, or ArrayList throws
        // IndexOutOfBoundsException.
        mCommands.set(position, command);
        hasChanged = true;
        save(context);
    }

    /**
     * Add a command to the commands list.
     *
     * @param context Context.
     * @param command Command.
     */
    public static void addAndSave(@NonNull final Context context, @NonNull final Command command) {
        mCommands.add(command);
        hasChanged = true;
        save(context);
    }

    /**
     * Remove a command from the commands list.
     *
     * @param context       Context.
     * @param commandIndex  Command index.
     */
    public static void removeAndSave(@NonNull final Context context, final int commandIndex) {
        // An index past the end is ignored. save still runs, so any pending changes from the
        // setters are written as well.
        if (mCommands.size() > commandIndex) {
            mCommands.remove(commandIndex);
            hasChanged = true;
        }
        save(context);
    }

    /**
     * Get "show only favorites" state.
     *
     * @return true if favs are on, false otherwise.
     */
    public static boolean isShowOnlyFavorites() {
        return showOnlyFavs;
    }

    /**
     * Set "show only favorites" state.
     *
     * @param favorites Show favs state.
     */
    public static void setShowOnlyFavorites(boolean favorites) {
        // hasChanged is set only when the value really changes, which avoids a write on a no-op.
        if (showOnlyFavs != favorites) {
            showOnlyFavs = favorites;
            hasChanged = true;
        }
    }

    /**
     * Get "Filter temperatures" state.
     *
     * @return true if filter is on, false otherwise.
     */
    public static boolean isFilterTemperatures() {
        return filterTemperatures;
    }

    /**
     * Set "Filter temperatures" state.
     *
     * @param shouldFilter Filter temperatures state.
     */
    public static void setFilterTemperatures(boolean shouldFilter) {
        if (filterTemperatures != shouldFilter) {
            filterTemperatures = shouldFilter;
            hasChanged = true;
        }
    }

    /**
     * Has changed.
     *
     * @return true if changed, false otherwise.
     */
    public static boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Get a copy of the commands history list.
     *
     * @return Local commands list.
     */
    public static ArrayList<Command> getHistoryList() {
        if (mHistory != null) {
            return new ArrayList<>(mHistory);
        }
        return new ArrayList<>(0);
    }

    /**
     * Set the history list.
     *
     * @param list Commands list.
     */
    public static void setHistoryList(@NonNull final ArrayList<Command> list) {
        // The caller's list is copied; it is persisted only when save() runs.
        mHistory = new ArrayList<>(list);
        hasChanged = true;
    }

    /**
     * Get the size of the history list.
     *
     * @return History size.
     */
    public static int getHistorySize() {
        if (mHistory != null) {
            return mHistory.size();
        }
        return 0;
    }

    /**
     * Remove a command from the command history.
     *
     * @param context   Context.
     * @param position  Command index.
     */
    public static void removeFromHistoryAndSave(@NonNull final Context context, final int position) {
        // A position past the end is ignored, but save still writes any pending changes.
        if (mHistory.size() > position) {
            mHistory.remove(position);
            hasChanged = true;
        }
        save(context);
    }
}

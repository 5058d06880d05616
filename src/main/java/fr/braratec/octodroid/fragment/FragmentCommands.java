/*
 * Runs the commands screen by rebuilding every section in fill() from the Commands store, which
 * onResume loads again each time. Stored commands go into a drag-and-drop grid; history and system
 * commands are inflated as plain rows into a linear container. Every change made on the screen
 * saves through Commands right away and then calls fill() again: editing, deleting, dragging,
 * ticking a filter box or sending a line. Rows keep their Command objects, and edits, deletes and
 * moves find the store index with indexOf on the current full list. The printer state and the
 * system commands are set from outside and only cause a rebuild once the views exist.
 */
package fr.braratec.octodroid.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api$CommandType;
import fr.braratec.octodroid.api.system.SystemCommand;
import fr.braratec.octodroid.command.Command;
import fr.braratec.octodroid.command.Command$Type;
import fr.braratec.octodroid.command.CommandTool;
import fr.braratec.octodroid.command.Commands;
import fr.braratec.octodroid.command.base.CommandBase;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;
import fr.braratec.octodroid.ui.dialog.Toast;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropAdapter;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropHolder;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropItem;
import fr.braratec.octodroid.ui.dragndrop.DragAndDropListener;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The commands screen: the stored commands (with the favourites and temperature filters Commands
 * keeps), the command history and the server's system commands. A tap runs a command through
 * {@link CommandTool#executeCommand}; a G-code command offers its help from the G-code reference.
 * Stored commands are added, edited, deleted and reordered by dragging their handle; a G-code line
 * typed on the screen is sent and kept at the top of the history, whose rows can be removed.
 */
public class FragmentCommands extends OctoFragmentImpl {

    /**
     * G-codes that set or report temperatures, hidden by the temperature filter.
     */
    private static final String[] TEMPERATURE_GCODES = {"M104", "M105", "M109", "M140", "M190"};

    private LinearLayout mLlContainer;
    private TextView mTvEmpty;
    private CheckBox mCbFavorites;
    private CheckBox mCbTemperatures;
    private EditText mEtGcode;
    private View mBtnSend;
    private View mTvStored;
    private GridView mGvStored;

    /**
     * Replaced by a copy on each setSystemCommands; while it is empty the system section is not
     * shown.
     */
    private List<SystemCommand> mSystemCommands = new ArrayList<>();
    /**
     * Null until the first state arrives, which isPrinterConnected treats as connected.
     */
    private String mPrinterState;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commands, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.applyTheme(getContext(), view, AppConfig.getThemeIndex());

        mLlContainer    = view.findViewById(R.id.ll_commands_container);
        mTvEmpty        = view.findViewById(R.id.tv_commands_empty);
        mCbFavorites    = view.findViewById(R.id.cb_commands_favorites);
        mCbTemperatures = view.findViewById(R.id.cb_commands_temperatures);
        mEtGcode        = view.findViewById(R.id.et_commands_gcode);
        mBtnSend        = view.findViewById(R.id.button_commands_send);
        mTvStored       = view.findViewById(R.id.tv_commands_stored);
        mGvStored       = view.findViewById(R.id.gv_commands);

        mBtnSend.setOnClickListener(v -> sendGcodeLine());
        // Index -1 opens the form for a new command.
        view.findViewById(R.id.button_commands_add).setOnClickListener(v -> editCommand(-1));
        mGvStored.setOnTouchListener(new DragAndDropListener<StoredItem, DragAndDropAdapter<StoredItem>, DragAndDropHolder<StoredItem>>(getContext()) {
            @Override
            protected void onItemClicked(int position) {
                // Only the drag handle reaches the grid: the row itself runs the command.
            }

            @Override
            protected void onItemDragged(ArrayList<StoredItem> items) {
                // The listener has already moved the item in its own list; moveDragged repeats
                // that move in the store.
                moveDragged(items);
            }
        });

        // Each filter box saves its flag at once and rebuilds. setChecked in onResume fires these
        // listeners too whenever the loaded flag differs from the box.
        mCbFavorites.setOnCheckedChangeListener((button, checked) -> {
            Commands.setShowOnlyFavorites(checked);
            Commands.save(button.getContext());
            fill();
        });
        mCbTemperatures.setOnCheckedChangeListener((button, checked) -> {
            Commands.setFilterTemperatures(checked);
            Commands.save(button.getContext());
            fill();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the store whenever the screen comes back, so the rows match what is saved.
        Commands.load(getContext());
        mCbFavorites.setChecked(Commands.isShowOnlyFavorites());
        mCbTemperatures.setChecked(Commands.isFilterTemperatures());
        fill();
    }

    /**
     * Called by MainActivity when the printer state changes: G-code commands need a connected
     * printer.
     */
    @Override
    public void setPrinterState(String state) {
        mPrinterState = state;
        // Before the views exist the state is only kept, and the next fill() uses it.
        if (isAvailable()) {
            fill();
        }
    }

    /**
     * Called by MainActivity with the system commands the server offers.
     */
    public void setSystemCommands(List<SystemCommand> commands) {
        mSystemCommands = new ArrayList<>(commands);
        if (isAvailable()) {
            fill();
        }
    }

    @Override
    public boolean isAvailable() {
        // mLlContainer is set in onViewCreated, so this also makes sure the views exist before
        // fill() touches them.
        return super.isAvailable() && mLlContainer != null;
    }

    /**
     * Rebuilds the three sections from Commands and the system commands.
     */
    private void fill() {
        // Only the history and system rows live in this container; the grid gets a new adapter
        // below.
        mLlContainer.removeAllViews();

        final List<Command> stored = new ArrayList<>();
        // The favourites switch chooses the source list, and the temperature filter applies to
        // either one.
        for (Command command : Commands.isShowOnlyFavorites() ? Commands.getFavoriteCommandsList() : Commands.getCommandsList()) {
            if (!isFilteredOut(command)) {
                stored.add(command);
            }
        }
        final List<Command> history = new ArrayList<>();
        for (Command command : Commands.getHistoryList()) {
            if (!isFilteredOut(command)) {
                history.add(command);
            }
        }
        final List<Command> system = new ArrayList<>();
        // System commands are wrapped in Command objects and are never filtered.
        for (SystemCommand systemCommand : mSystemCommands) {
            system.add(new Command(systemCommand));
        }

        final ArrayList<StoredItem> items = new ArrayList<>();
        for (Command command : stored) {
            // items.size() before the add gives each item its 0-based grid place, which
            // moveDragged later compares with.
            items.add(new StoredItem(command, items.size()));
        }
        mGvStored.setAdapter(new DragAndDropAdapter<StoredItem>(items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final StoredItem item = getItem(position);
                final View row = newRow(parent, item.command);
                final DragAndDropHolder<StoredItem> holder = new DragAndDropHolder<>();
                holder.item = item;
                row.setTag(holder);
                row.findViewById(R.id.tv_command_drag).setVisibility(View.VISIBLE);
                // The index comes from the full list, not the grid place, because the filters may
                // hide commands. With the first command hidden, grid place 0 is store index 1.
                showButton(row, R.id.button_command_edit, v -> editCommand(Commands.getCommandsList().indexOf(item.command)));
                showButton(row, R.id.button_command_delete, v -> {
                    // This delete removes from the stored list, while the delete in addSection
                    // removes from the history.
                    Commands.removeAndSave(v.getContext(), Commands.getCommandsList().indexOf(item.command));
                    fill();
                });
                return row;
            }
        });
        mTvStored.setVisibility(stored.isEmpty() ? View.GONE : View.VISIBLE);
        mGvStored.setVisibility(stored.isEmpty() ? View.GONE : View.VISIBLE);
        // Sending a typed line needs a connected printer.
        mBtnSend.setEnabled(isPrinterConnected());

        addSection(R.string.commands_section_history, history, true);
        addSection(R.string.commands_section_system, system, false);

        // The empty text shows only when all three sections are empty.
        mTvEmpty.setVisibility(stored.isEmpty() && history.isEmpty() && system.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean isFilteredOut(@NonNull Command command) {
        // Only G-code commands are checked, and only while the filter is on; every other command
        // is kept.
        if (!Commands.isFilterTemperatures() || command.type != Command$Type.GCODE) {
            return false;
        }
        // Only the first code counts. "M104 S200,G28" is hidden, but "G28,M104 S200" is kept.
        final String code = firstGcode(command.command);
        for (String temperatureCode : TEMPERATURE_GCODES) {
            if (temperatureCode.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param removable true for the history, whose rows can be removed
     */
    private void addSection(int titleId, @NonNull List<Command> commands, boolean removable) {
        // An empty section gets no header either.
        if (commands.isEmpty()) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        final TextView header = (TextView) inflater.inflate(R.layout.fragment_commands_header, mLlContainer, false);
        header.setText(titleId);
        ThemeManager.applyTheme(getContext(), header, AppConfig.getThemeIndex());
        mLlContainer.addView(header);

        for (final Command command : commands) {
            final View row = newRow(mLlContainer, command);
            if (removable) {
                showButton(row, R.id.button_command_delete, v -> {
                    // The history index is looked up again at click time, because the filtered
                    // rows do not match history positions.
                    Commands.removeFromHistoryAndSave(v.getContext(), Commands.getHistoryList().indexOf(command));
                    fill();
                });
            }
            mLlContainer.addView(row);
        }
    }

    /**
     * A row that runs the command on a tap and, for a G-code, offers its help.
     */
    @NonNull
    private View newRow(@NonNull ViewGroup parent, @NonNull final Command command) {
        final View row = LayoutInflater.from(getContext()).inflate(R.layout.fragment_commands_row, parent, false);
        ThemeManager.applyTheme(getContext(), row, AppConfig.getThemeIndex());
        final TextView name = row.findViewById(R.id.tv_command_name);
        final TextView text = row.findViewById(R.id.tv_command_text);
        final View run = row.findViewById(R.id.ll_command_run);

        // A command with no name shows its text as the name.
        name.setText(TextUtils.isEmpty(command.name) ? command.command : command.name);
        text.setText(command.command);

        final boolean isGcode = command.type == Command$Type.GCODE;
        // A G-code row is disabled while the printer is disconnected or closed; other command
        // types stay enabled.
        run.setEnabled(!isGcode || isPrinterConnected());
        run.setOnClickListener(v -> runCommand(command));

        if (isGcode) {
            showButton(row, R.id.button_command_help, v -> showGcodeHelp(firstGcode(command.command)));
        }
        return row;
    }

    private static void showButton(@NonNull View row, int id, @NonNull View.OnClickListener listener) {
        final View button = row.findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /**
     * Sends the typed G-code line and puts it at the top of the history (at most
     * {@link Commands#MAX_HISTORY} entries). An empty line is refused.
     */
    private void sendGcodeLine() {
        // The text is trimmed, so a line of spaces counts as empty.
        final String gcode = mEtGcode.getText().toString().trim();
        if (gcode.isEmpty()) {
            mEtGcode.setError(getString(R.string.commands_error_empty));
            return;
        }
        final Command command = new Command(gcode);
        final ArrayList<Command> history = Commands.getHistoryList();
        // The newest entry goes first. When the history already holds MAX_HISTORY entries, the one
        // pushed to index MAX_HISTORY is cut by the subList clear below.
        history.add(0, command);
        if (history.size() > Commands.MAX_HISTORY) {
            history.subList(Commands.MAX_HISTORY, history.size()).clear();
        }
        Commands.setHistoryList(history);
        Commands.save(getContext());

        mEtGcode.setText(null);
        runCommand(command);
        // Rebuilds so the new line shows at the top of the history section.
        fill();
    }

    /**
     * Adds a stored command (index -1) or replaces the one at the index with the form's values.
     * The form stays open while the command is empty.
     */
    private void editCommand(final int index) {
        // The index refers to the full stored list, as the callers compute it with indexOf.
        final Command old = index < 0 ? null : Commands.getCommandsList().get(index);
        final View form = LayoutInflater.from(getContext()).inflate(R.layout.fragment_commands_editor, null);
        ThemeManager.applyTheme(getContext(), form, AppConfig.getThemeIndex());
        final EditText name = form.findViewById(R.id.et_command_name);
        final EditText text = form.findViewById(R.id.et_command_text);
        final Spinner type = form.findViewById(R.id.sp_command_type);
        final Spinner method = form.findViewById(R.id.sp_command_method);
        final CheckBox favorite = form.findViewById(R.id.cb_command_favorite);
        final CheckBox showOnHome = form.findViewById(R.id.cb_command_show_on_home);
        final CheckBox confirmation = form.findViewById(R.id.cb_command_confirmation);
        final CheckBox waitResult = form.findViewById(R.id.cb_command_wait_result);

        type.setAdapter(new TextSpinnerAdapter<>(getContext(), Command$Type.values()));
        method.setAdapter(new TextSpinnerAdapter<>(getContext(), Api$CommandType.values()));
        if (old != null) {
            name.setText(old.name);
            text.setText(old.command);
            // Both spinners hold values() in declaration order, so an ordinal is also the spinner
            // position.
            type.setSelection(old.type.ordinal());
            // With no method set, the spinner stays on the first method.
            if (old.curlType != null) {
                method.setSelection(old.curlType.ordinal());
            }
            favorite.setChecked(old.favorite);
            showOnHome.setChecked(old.showOnHome);
            confirmation.setChecked(old.confirmation);
            waitResult.setChecked(old.waitResult);
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), ThemeManager.getAlertDialogTheme(getActivity(), AppConfig.getThemeIndex()))
                .setTitle(R.string.commands_title)
                .setView(form)
                .setPositiveButton(R.string.buttons_ok, null)
                .setNegativeButton(R.string.buttons_cancel, null)
                .create();
        dialog.show();
        // The button is wired after show(), because getButton only returns it once the dialog is
        // shown. This listener replaces the default one, which would close the dialog even with an
        // empty command.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            final String commandText = text.getText().toString().trim();
            if (commandText.isEmpty()) {
                text.setError(getString(R.string.commands_error_empty));
                return;
            }
            // Fields the form does not edit are kept from the old command: argument, icon index,
            // colour and position. A new command gets "", 0, 0 and the current list size as its
            // position.
            final Command command = new Command(name.getText().toString().trim(), commandText,
                    old != null ? old.argument : "", (Command$Type) type.getSelectedItem(),
                    (Api$CommandType) method.getSelectedItem(), old != null ? old.getIconIndexValue() : 0,
                    old != null ? old.color : 0, showOnHome.isChecked(), favorite.isChecked(),
                    confirmation.isChecked(), waitResult.isChecked(),
                    old != null ? old.position : Commands.getCommandsList().size());
            if (old == null) {
                Commands.addAndSave(v.getContext(), command);
            } else {
                Commands.replaceAndSave(v.getContext(), index, command);
            }
            dialog.dismiss();
            fill();
        });
    }

    /**
     * The listener moved one grid item in its list (the positions are the former grid places);
     * the store makes the same move, from the dragged command to the place of the command it was
     * dropped on.
     */
    private void moveDragged(@NonNull ArrayList<StoredItem> items) {
        // Example: the grid held places 0 to 4 and the item at place 1 was dragged to place 3,
        // giving positions [0,2,3,1,4]. first stops at 1 and last stops at 3. The item at last has
        // position 1, which equals first, so the move went down. The dragged item is at 3, and the
        // target at 2 is the one formerly at place 3.
        int first = 0;
        while (items.get(first).getPosition() == first) {
            first++;
        }
        int last = items.size() - 1;
        while (items.get(last).getPosition() == last) {
            last--;
        }
        // Moved down: the dragged item is last and its target just above; moved up: it is first
        // and its target just below.
        final boolean down = items.get(last).getPosition() == first;
        final Command dragged = items.get(down ? last : first).command;
        final Command target = items.get(down ? last - 1 : first + 1).command;
        final List<Command> all = Commands.getCommandsList();
        // Indexes come from the full list, because the grid may show only part of it.
        Commands.moveAndSave(getContext(), all.indexOf(dragged), all.indexOf(target));
        fill();
    }

    private boolean isPrinterConnected() {
        // Any other state, null included, counts as connected.
        return !"Disconnected".equals(mPrinterState) && !"Closed".equals(mPrinterState);
    }

    private void runCommand(@NonNull Command command) {
        final Toast toast = new Toast(getActivity());
        toast.pop(R.string.commands_sending, 0);
        // The toast already showing the sending message is handed on to executeCommand.
        CommandTool.executeCommand(getActivity(), toast, command);
    }

    /**
     * Shows the G-code reference entry of the command.
     */
    private void showGcodeHelp(@NonNull String gcode) {
        final CommandBase base = new CommandBase(getContext());
        final CharSequence help = base.getCommand(gcode).getSpannableResume();
        // The reference base is closed right after the lookup; the help text has already been read
        // into help.
        base.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.getAlertDialogTheme(getActivity(), AppConfig.getThemeIndex()));
        builder.setMessage(help);
        builder.setPositiveButton(R.string.buttons_ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * A stored command in the grid; its position is its place in the grid.
     */
    private static class StoredItem extends DragAndDropItem {

        final Command command;

        StoredItem(@NonNull Command command, int position) {
            super(command.name, position);
            this.command = command;
        }
    }

    /**
     * The first G-code of a command text ("m104 s200,M140 S60" gives "M104").
     */
    @NonNull
    private static String firstGcode(@NonNull String commandText) {
        // Splits once on runs of spaces, commas or newlines and keeps the head. A blank text gives
        // "".
        final String first = commandText.trim().split("[\\s,\\n]+", 2)[0];
        // Locale.ROOT makes "m104" always become "M104", whatever the device language.
        return first.toUpperCase(Locale.ROOT);
    }
}

package fr.braratec.octodroid.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.system.SystemCommand;
import fr.braratec.octodroid.command.Command;
import fr.braratec.octodroid.command.Command$Type;
import fr.braratec.octodroid.command.CommandTool;
import fr.braratec.octodroid.command.Commands;
import fr.braratec.octodroid.command.base.CommandBase;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.ui.dialog.Toast;
import fr.braratec.printoid.wear.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The commands screen: the stored commands (with the favourites and temperature filters Commands
 * keeps), the command history and the server's system commands. A tap runs a command through
 * {@link CommandTool#executeCommand}; a G-code command offers its help from the G-code reference.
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

    private List<SystemCommand> mSystemCommands = new ArrayList<>();
    private String mPrinterState;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commands, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLlContainer    = view.findViewById(R.id.ll_commands_container);
        mTvEmpty        = view.findViewById(R.id.tv_commands_empty);
        mCbFavorites    = view.findViewById(R.id.cb_commands_favorites);
        mCbTemperatures = view.findViewById(R.id.cb_commands_temperatures);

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
        return super.isAvailable() && mLlContainer != null;
    }

    /**
     * Rebuilds the three sections from Commands and the system commands.
     */
    private void fill() {
        mLlContainer.removeAllViews();

        final List<Command> stored = new ArrayList<>();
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
        for (SystemCommand systemCommand : mSystemCommands) {
            system.add(new Command(systemCommand));
        }

        addSection(R.string.commands_section_stored, stored);
        addSection(R.string.commands_section_history, history);
        addSection(R.string.commands_section_system, system);

        mTvEmpty.setVisibility(stored.isEmpty() && history.isEmpty() && system.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean isFilteredOut(@NonNull Command command) {
        if (!Commands.isFilterTemperatures() || command.type != Command$Type.GCODE) {
            return false;
        }
        final String code = firstGcode(command.command);
        for (String temperatureCode : TEMPERATURE_GCODES) {
            if (temperatureCode.equals(code)) {
                return true;
            }
        }
        return false;
    }

    private void addSection(int titleId, @NonNull List<Command> commands) {
        if (commands.isEmpty()) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        final TextView header = (TextView) inflater.inflate(R.layout.fragment_commands_header, mLlContainer, false);
        header.setText(titleId);
        mLlContainer.addView(header);

        for (final Command command : commands) {
            final View row = inflater.inflate(R.layout.fragment_commands_row, mLlContainer, false);
            final TextView name = row.findViewById(R.id.tv_command_name);
            final TextView text = row.findViewById(R.id.tv_command_text);
            final View run = row.findViewById(R.id.ll_command_run);
            final View help = row.findViewById(R.id.button_command_help);

            name.setText(TextUtils.isEmpty(command.name) ? command.command : command.name);
            text.setText(command.command);

            final boolean isGcode = command.type == Command$Type.GCODE;
            run.setEnabled(!isGcode || isPrinterConnected());
            run.setOnClickListener(v -> runCommand(command));

            if (isGcode) {
                help.setVisibility(View.VISIBLE);
                help.setOnClickListener(v -> showGcodeHelp(firstGcode(command.command)));
            }
            mLlContainer.addView(row);
        }
    }

    private boolean isPrinterConnected() {
        return !"Disconnected".equals(mPrinterState) && !"Closed".equals(mPrinterState);
    }

    private void runCommand(@NonNull Command command) {
        final Toast toast = new Toast(getActivity());
        toast.pop(R.string.commands_sending, 0);
        CommandTool.executeCommand(getActivity(), toast, command);
    }

    /**
     * Shows the G-code reference entry of the command.
     */
    private void showGcodeHelp(@NonNull String gcode) {
        final CommandBase base = new CommandBase(getContext());
        final CharSequence help = base.getCommand(gcode).getSpannableResume();
        base.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.getAlertDialogTheme(getActivity(), AppConfig.getThemeIndex()));
        builder.setMessage(help);
        builder.setPositiveButton(R.string.buttons_ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * The first G-code of a command text ("m104 s200,M140 S60" gives "M104").
     */
    @NonNull
    private static String firstGcode(@NonNull String commandText) {
        final String first = commandText.trim().split("[\\s,\\n]+", 2)[0];
        return first.toUpperCase(Locale.ROOT);
    }
}

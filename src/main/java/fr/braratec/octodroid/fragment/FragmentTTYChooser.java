/*
 * Screen for choosing the serial port and the printer profile to connect with, then passing that
 * choice to MainActivity. On each resume it reads the port list on a CommandExecutor worker and
 * posts the result back to the view, where setFields fills both spinners. The spinners are filled
 * from the fragment's own copies of the ports and the profiles. onClick maps the selected
 * positions back through those same copies and can store the choice as the saved connection first.
 */
package fr.braratec.octodroid.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiGet;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.StringTool;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.printoid.wear.tool.Vibration;
import fr.braratec.printoid.wear.ui.ThemeManager;
import fr.braratec.octodroid.ui.adapter.TextSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTTYChooser extends OctoFragmentImpl implements View.OnClickListener {

    private View                        layoutRoot;
    private Spinner                     serialPortSpinner;
    private Spinner                     profileSpinner;
    private SwitchCompat                rememberSwitch;
    private SwitchCompat                autoConnectSwitch;

    private ImageView                   connectButton;

    private String[]                    serialPorts;
    private List<Memory.Printer.Profile> profiles;

    private Vibration                   vibration;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibration = new Vibration( getContext() );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_tty_chooser, container, false);

        layoutRoot         = root.findViewById( R.id.layout_root );
        serialPortSpinner  = root.findViewById( R.id.spinnerSerialPort );
        profileSpinner     = root.findViewById( R.id.spinnerProfiles );
        rememberSwitch     = root.findViewById( R.id.switch_save );
        autoConnectSwitch  = root.findViewById( R.id.switch_auto_connect );
        connectButton      = root.findViewById( R.id.button_connect );

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        connectButton.setOnClickListener( this );
        ThemeManager.applyTheme( getContext(), layoutRoot, AppConfig.getThemeIndex() );
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ports are read from the server on a worker thread, then shown on the UI thread.
        final View root = getView();
        // The port lookup through ApiGet runs off the UI thread; root is captured here so the
        // result can be posted back to it.
        CommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String[] ports = StringTool.jsonArraytoStringArray(ApiGet.getSerialPort());

                // When no port list comes back, nothing is posted, and the spinners keep what they
                // showed before, possibly nothing.
                if( ports != null ) {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            setFields(    ports,
                                          Memory.Printer.getProfiles()      );
                        }
                    });
                }
            }
        });
    }

    public void setFields(@NonNull String[] ports,
                          @Nullable List<Memory.Printer.Profile> profiles   ) {

        // Returns before changing anything once the fragment is detached, because the posted call
        // can arrive later than that.
        if( !isAvailable() )
            return;

        // Position 0 is always the extra "AUTO" entry, so spinner position i maps to ports[i - 1].
        // For ports {"/dev/ttyUSB0", "/dev/ttyACM0"}, serialPorts is {"AUTO", "/dev/ttyUSB0",
        // "/dev/ttyACM0"}, and position 2 picks "/dev/ttyACM0". Each fill resets the selection to
        // 0, which is AUTO.
        serialPorts = new String[ports.length + 1];
        serialPorts[0] = "AUTO";
        System.arraycopy(ports, 0, serialPorts, 1, ports.length);

        // The profiles are copied so that the indexes onClick reads keep matching the names shown.
        // A null list gives an empty profile spinner.
        if(profiles != null)
            this.profiles = new ArrayList<>(profiles);
        else
            this.profiles = new ArrayList<>(0);

        if( !isAvailable() )
            return;

        if( serialPortSpinner != null ) {
            final TextSpinnerAdapter adapter = new TextSpinnerAdapter(getActivity(), serialPorts);
            serialPortSpinner.setAdapter( adapter );
            serialPortSpinner.setSelection( 0 );
        }

        if( profileSpinner != null ) {
            final TextSpinnerAdapter adapter = new TextSpinnerAdapter(getActivity(), extractProfileNames(this.profiles));
            profileSpinner.setAdapter( adapter );
            profileSpinner.setSelection( 0 );
        }
    }

    @NonNull
    private static String[] extractProfileNames(@NonNull List<Memory.Printer.Profile> profiles) {
        // The names keep the list order, which is what lets a spinner position index straight into
        // profiles.
        final String[] result = new String[profiles.size()];

        for ( int i = 0; i < profiles.size(); i++ ) {
            result[i] = profiles.get(i).getName();
        }

        return result;
    }


    /**
     * Vibrates on every click. Only the connect button, with a port list shown, leads further: the
     * port, the profile and the switch states go to MainActivity.onPrinterConnectionSettings
     * whether or not they were saved, and the host must be a MainActivity.
     */
    @Override
    public void onClick( View view ) {
        String  serialPort      = null;
        String  profileId       = null;
        boolean saveSettings    = false;
        boolean autoConnect     = false;

        vibration.normal();

        // Nothing to connect with while no port list is shown (none read yet, or the view was
        // made again): an empty spinner reports a negative position.
        if( view.equals( connectButton ) && serialPortSpinner.getSelectedItemPosition() >= 0 ) {
            serialPort  = serialPorts[ serialPortSpinner.getSelectedItemPosition() ];
            // The comparison ignores case in the app locale, so a port shown as "auto" in any case
            // also becomes null; null stands for the AUTO entry.
            if("AUTO".equals(serialPort.toUpperCase( AppConfig.getLocale() ))) {
                serialPort = null;
            }
            int index = profileSpinner.getSelectedItemPosition();
            // an empty spinner reports a negative position
            if(index >= 0 && index < profiles.size()) {
                profileId = profiles.get(index).getId();
            }
            autoConnect = autoConnectSwitch.isChecked();
            saveSettings = rememberSwitch.isChecked();
            // Saving also clears the always-prompt option: the stored AppConfig is reloaded, then
            // the flag is cleared and the config is saved again.
            if(saveSettings) {
                PrinterProfile.saveConnectionSettings(getContext(), serialPort, profileId, true, autoConnect);
                PrinterProfile.save( getContext() );
                AppConfig.load( getContext() );
                AppConfig.setEnableAlwaysPromptTty(false);
                AppConfig.save( getContext() );
            }
            ( (MainActivity) getActivity() ).onPrinterConnectionSettings( serialPort, profileId, saveSettings, autoConnect );
        }
    }


    @Override
    public void setPrinterState( String state ) {
        if(!isAvailable())
            return;

        // Every state, known or not, reaches a bare break, so a call has no visible effect.
        switch (state) {
            case "Operational":
            case "Paused":
            case "Printing":
            case "Connecting":
            case "Sending file to SD":
            case "Closed":
            case "Disconnected":
                break;
            case "Printer connection error":
            default:
                break;

        }
    }


    /**
     * Always windowed; setFullScreen below ignores its argument.
     */
    @Override
    public boolean isFullScreen( ) {
        return false;
    }

    @Override
    public void setFullScreen( boolean fullScreen ) {
    }
}

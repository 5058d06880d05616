/*
 * Runs a user-defined command from the UI. executeCommand either shows an OK/Cancel confirmation
 * dialog or goes straight to execute, which hands the work to CommandExecutor as a runnable.
 * Inside that runnable the command type picks the channel: SSH commands go through SSHClient using
 * the printer profile's credentials, and GCODE and SYSTEM commands go through ApiSend. Each
 * outcome is posted back with activity.runOnUiThread, where any toast passed in is cancelled and a
 * new toast reports whether the command was sent. The class holds only static methods and its
 * private constructor prevents instances.
 */
package fr.braratec.octodroid.ssh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.CommandExecutor;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.ui.ThemeManager;
import fr.braratec.octodroid.ui.dialog.Toast;

public final class CommandTool {

    private CommandTool() {
        super();
    }

    /**
     * Executes the command, asking for a confirmation first if the command requires it.
     *
     * @param activity
     * @param toast
     * @param command
     */
    public static void executeCommand(final @NonNull MainActivity activity, final @Nullable Toast toast, final @NonNull Command command) {

        // Only the confirmation flag decides the path; without it the command runs at once and no
        // dialog is built.
        if (command.confirmation) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));

            builder.setTitle(R.string.command_confirmation_title);
            // The message is formatted with the command's name, so a command made by the
            // one-argument Command constructor shows an empty name here.
            builder.setMessage(activity.getString(R.string.command_confirmation_msg, command.name));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, int id) {

                    dialog.dismiss();
                    // Sending happens only from the OK button; Cancel merely dismisses the dialog,
                    // so nothing is sent and no toast appears.
                    CommandTool.execute(activity, toast, command);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            execute(activity, toast, command);
        }
    }

    /**
     * Sends the command in the background according to its type.
     *
     * @param activity
     * @param toast
     * @param command
     */
    private static void execute(final @NonNull MainActivity activity, final @Nullable Toast toast, final @NonNull Command command) {

        // Everything below runs in the runnable given to CommandExecutor, so every dialog and
        // toast is posted through runOnUiThread rather than shown directly.
        CommandExecutor.execute(new Runnable() {

            @Override
            public void run() {

                // A null type is handled like SSH, matching the default the private Command
                // constructor applies.
                if (command.type == Command.Type.SSH || command.type == null) {

                    // With no SSH login in the printer profile nothing is sent; the user instead
                    // gets a dialog whose positive button opens the printer profiles screen.
                    if (TextUtils.isEmpty(PrinterProfile.getSshLogin())) {

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));

                                builder.setTitle(activity.getString(R.string.commands_ssh_failed_title));
                                builder.setMessage(activity.getString(R.string.commands_ssh_failed_message));
                                builder.setPositiveButton(activity.getString(R.string.edit_config),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int id) {
                                                activity.onPrinterProfilesRequested();
                                            }
                                        });
                                builder.setNegativeButton(android.R.string.cancel, null);

                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    } else {

                        String ip     = Memory.User.getIp();
                        // Any port suffix is stripped before connecting, for example host:5000
                        // becomes host, because the SSH port is chosen separately below.
                        if (ip.contains(":")) { ip = ip.split(":")[0]; }

                        // on the LAN the default SSH port is used
                        final boolean lanMode = ip.equals(PrinterProfile.getLanIp());

                        // Port 22 is used when the host equals the profile's LAN IP, otherwise the
                        // profile's SSH port; the listener's two callbacks report success or
                        // failure.
                        SSHClient.executeRemoteCommand(ip, lanMode?22:PrinterProfile.getSshPort(), PrinterProfile.getSshLogin(),PrinterProfile.getSshPassword(), command.command, new SSHClient.SSHCommandListener() {

                            @Override
                            public void onCommandSent(String cmd, String result) {

                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (toast!=null) {
                                            toast.cancel();
                                        }

                                        // The cmd and result strings from the listener are not
                                        // shown; success always pops the fixed sent message.
                                        new Toast(activity).pop(R.string.command_sent, 0);
                                    }
                                });
                            }

                            @Override
                            public void onCommandError(final String cmd) {

                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (toast!=null) {
                                            toast.cancel();
                                        }

                                        final Toast toastError = new Toast(activity);
                                        // The error toast names the command as the listener
                                        // reported it, not command.command.
                                        toastError.pop(activity.getString(R.string.command_not_sent, cmd), 0);
                                    }
                                });
                            }
                        });
                    }
                }

                else if (command.type == Command.Type.GCODE) {

                    // sendCommandGcode runs inside the runnable, and its boolean result picks the
                    // sent or not-sent text shown on the UI thread.
                    final boolean done = ApiSend.sendCommandGcode(activity, command.command);

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (toast!=null) {
                                toast.cancel();
                            }

                            // This local Toast shadows the toast parameter inside run, so the
                            // cancel above acts on the caller's toast and the pop below on the new
                            // one.
                            final Toast toast = new Toast(activity);

                            toast.pop(done ? activity.getString(R.string.command_sent) :
                                            activity.getString(R.string.command_not_sent, command.command),
                                    0);
                        }
                    });
                }

                else if (command.type == Command.Type.SYSTEM) {

                    // Same flow as the GCODE branch, but through sendSystemCommand, with the
                    // result choosing between the two messages.
                    final boolean done = ApiSend.sendSystemCommand(activity, command.command);

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (toast!=null) {
                                toast.cancel();
                            }

                            final Toast toast = new Toast(activity);

                            if (done) {
                                toast.pop(R.string.command_sent, 0);
                            } else {
                                toast.pop(activity.getString(R.string.command_not_sent, command.command), 0);
                            }
                        }
                    });
                }
            }
        });

    }
}

/*
 * Runs a Command, first through a confirmation dialog when the command asks for one, then through
 * CommandExecutor, dispatching by type to SSH, G-code, system or curl sending. Each path records
 * an analytics event, performs the send, and then switches to the UI thread to cancel the caller's
 * toast and show a success or error toast or dialog. SSH needs a login in the printer profile.
 * When no IP is in memory and both LAN and WAN addresses are set, the user picks one, and the send
 * resumes on the executor. waitResult chooses between a one-shot SSH command and a session whose
 * output is reported.
 */
package fr.braratec.octodroid.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api$Result;
import fr.braratec.octodroid.api.ApiSend;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.command.ssh.SSHCommandClient;
import fr.braratec.octodroid.command.ssh.SSHCommandListener;
import fr.braratec.octodroid.command.ssh.SSHSessionClient;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.config.ScreenLockMode;
import fr.braratec.octodroid.event.socket.TerminalMessageEvent;
import fr.braratec.octodroid.tool.AnalyticsHelper;
import fr.braratec.octodroid.tool.AnalyticsHelper$ContentType;
import fr.braratec.octodroid.tool.AnalyticsHelper$Event;
import fr.braratec.octodroid.tool.AnalyticsHelper$ItemCategory;
import fr.braratec.octodroid.tool.Log;
import fr.braratec.octodroid.tool.StringTool;
import fr.braratec.octodroid.tool.TextTool;
import fr.braratec.octodroid.ui.dialog.Toast;
import fr.braratec.octodroid.ui.dialog.Toast$Type;
import fr.braratec.printoid.wear.api.CommandExecutor;
import fr.braratec.printoid.wear.ui.ThemeManager;

public final class CommandTool {

    private static final String TAG = "CommandTool";

    /**
     * Holds only static methods, so instances are never created.
     */
    private CommandTool() { }

    /**
     * Builds and shows an AlertDialog directly when confirmation is set, so callers need to be on
     * the UI thread. Only the OK button reaches execute; cancel just closes the dialog and nothing
     * is sent.
     */
    public static void executeCommand(@NonNull Activity activity, @Nullable Toast toast, @NonNull Command command) {
        if (command.confirmation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));
            builder.setTitle(R.string.commands_dialog_confirmation_title);
            builder.setMessage(activity.getString(R.string.commands_dialog_confirmation_message, command.name));
            builder.setPositiveButton(R.string.buttons_ok, (dialog, which) -> {
                dialog.dismiss();
                execute(activity, toast, command);
            });
            builder.setNegativeButton(R.string.buttons_cancel, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        } else {
            execute(activity, toast, command);
        }
    }

    private static void execute(@NonNull final Activity activity, @Nullable final Toast toast, @NonNull final Command command) {
        // Stops silently when the screen lock mode refuses critical commands; no toast or dialog
        // reports it, and the caller's toast is left as is.
        if (!ScreenLockMode.canSendCriticalCommands(activity))
            return;

    // The send runs through CommandExecutor, which is why every send method below posts its UI
    // changes with runOnUiThread.
    CommandExecutor.execute(() -> {
            // A null type is treated as SSH, matching the default set by the Command constructor.
            if (command.type == Command$Type.SSH || command.type == null) {
                sendSSHCommand(activity, toast, command);
            } else if (command.type == Command$Type.GCODE) {
                sendGcodeCommand(activity, toast, command);
            } else if (command.type == Command$Type.SYSTEM) {
                sendSystemCommand(activity, toast, command);
            } else if (command.type == Command$Type.CURL) {
                sendCURLCommand(activity, toast, command);
            }
        });
    }

    private static void sendSSHCommand(@NonNull final Activity activity, @Nullable final Toast toast, @NonNull final Command command) {
        boolean waitResult = command.waitResult;
        // The analytics event is sent before the login check, so it is recorded even when the
        // missing login stops the send.
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.COMMAND,
                AnalyticsHelper$ItemCategory.TYPE, waitResult ? "ssh-session" : "ssh-command",
                AnalyticsHelper$ContentType.VALUE, command.command);
        // Without an SSH login nothing is sent. The dialog offers the profile screen only when the
        // activity is a MainActivity.
        if (TextUtils.isEmpty(PrinterProfile.getSshLogin())) {
            activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));
                builder.setTitle(activity.getString(R.string.camcontrolcart_settings_dialog_no_ssh_title));
                builder.setMessage(activity.getString(R.string.camcontrolcart_settings_dialog_no_ssh_message));
                // Without a positive button the dialog offers only cancel.
                if (activity instanceof MainActivity) {
                    builder.setPositiveButton(activity.getString(R.string.buttons_yes), (dialog, which) -> ((MainActivity) activity).onOctoPrintProfilesRequested());
                }
                builder.setNegativeButton(R.string.buttons_cancel, null);
                builder.create().show();
            });
        } else {
            String ip = Memory$User.getIp();
            // With no IP held in memory, the profile is reloaded and its formatted LAN and WAN
            // addresses decide the target.
            if (ip.isEmpty()) {
                PrinterProfile.load(activity);
                final String lanIp = PrinterProfile.getFormattedLanIp();
                final String wanIp = PrinterProfile.getFormattedWanIp();
                // With at most one address set, WAN wins when present, otherwise LAN is used,
                // which may itself be empty. For example, LAN set and WAN empty gives the LAN
                // address.
                if (TextUtils.isEmpty(lanIp) || TextUtils.isEmpty(wanIp)) {
                    ip = TextUtils.isEmpty(wanIp) ? lanIp : wanIp;
                } else {
                    // With both addresses set, the choice is left to the user, and this return
                    // ends the current run; the send resumes from the dialog's buttons.
                    activity.runOnUiThread(() -> sendSSHCommand(activity, toast, command, lanIp, wanIp));
                    return;
                }
            }
            sendSSHCommandWithCorrectMethod(activity, toast, command, ip);
        }
    }

    /**
     * The positive button means LAN, the negative button WAN, and the neutral button cancels
     * without sending. Each choice hands the send back to CommandExecutor instead of running it in
     * the click callback.
     */
    private static void sendSSHCommand(@NonNull final Activity  activity,
                                       @Nullable final Toast    toast,
                                       @NonNull final Command   command,
                                       @NonNull final String    lanIp,
                                       @NonNull final String    wanIp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));
        builder.setTitle(activity.getString(R.string.app_name));
        builder.setMessage(R.string.commands_dialog_lan_or_wan);
        builder.setPositiveButton(R.string.commands_dialog_lan_or_wan_lan, (dialog, which) -> {
            dialog.dismiss();
            CommandExecutor.execute(() -> sendSSHCommandWithCorrectMethod(activity, toast, command, lanIp));
        });
        builder.setNegativeButton(R.string.commands_dialog_lan_or_wan_wan, (dialog, which) -> {
            dialog.dismiss();
            CommandExecutor.execute(() -> sendSSHCommandWithCorrectMethod(activity, toast, command, wanIp));
        });
        builder.setNeutralButton(R.string.buttons_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private static void sendSSHCommandWithCorrectMethod(@NonNull final Activity  activity,
                                                        @Nullable final Toast    toast,
                                                        @NonNull final Command   command,
                                                        @NonNull final String    ip) {
        final boolean waitResult = command.waitResult;
        String        ipToUse    = StringTool.removeIpPort(ip);
        // True only when the address without its port matches the profile's LAN IP. Any other
        // address uses the configured SSH port.
        boolean       isLan      = ipToUse.equals(PrinterProfile.getLanIp());

        // waitResult selects the session client, which reports the command's output; otherwise a
        // one-shot command only reports success or failure.
        if (waitResult) {
            sendSSHSessionCommand(activity, toast, command, ipToUse, isLan);
        } else {
            sendSSHCommand(activity, toast, command, ipToUse, isLan);
        }
    }

    /**
     * Connects to DEFAULT_RASPBERRY_PORT on the LAN and to the profile SSH port otherwise. The
     * success toast ignores the result text, and the error toast names the command but not the
     * error.
     */
    private static void sendSSHCommand(@NonNull final Activity  activity,
                                       @Nullable final Toast    toast,
                                       @NonNull final Command   command,
                                       @NonNull final String    ipToUse,
                                       boolean                  isLan) {
        SSHCommandClient.executeRemoteCommand(
                ipToUse,
                isLan ? PrinterProfile.DEFAULT_RASPBERRY_PORT : PrinterProfile.getSshPort(),
                PrinterProfile.getSshLogin(),
                PrinterProfile.getSshPassword(),
                command.command,
                new SSHCommandListener() {
                    @Override
                    public void onCommandSent(String command, String result) {
                        activity.runOnUiThread(() -> {
                            if (toast != null) toast.cancel();
                            new Toast(activity).pop(R.string.toast_ssh_command_ok, Toast$Type.CHECK, 0);
                        });
                    }

                    @Override
                    public void onCommandError(String command, String error) {
                        activity.runOnUiThread(() -> {
                            if (toast != null) toast.cancel();
                            new Toast(activity).pop(
                                    activity.getString(R.string.toast_ssh_command_ko, command),
                                    Toast$Type.ERROR,
                                    0);
                        });
                    }
                });
    }

    /**
     * Same port choice as the one-shot variant, but it also passes the main looper to the session
     * client. Its toasts include the output or the error text.
     */
    private static void sendSSHSessionCommand(@NonNull final Activity  activity,
                                       @Nullable final Toast    toast,
                                       @NonNull final Command   command,
                                       @NonNull final String    ipToUse,
                                       boolean                  isLan) {

        SSHSessionClient.executeRemoteCommand(
                ipToUse,
                isLan ? PrinterProfile.DEFAULT_RASPBERRY_PORT : PrinterProfile.getSshPort(),
                PrinterProfile.getSshLogin(),
                PrinterProfile.getSshPassword(),
                command.command,
                activity.getMainLooper(),
                new SSHCommandListener() {
                    @Override
                    public void onCommandSent(@NonNull final String command, @Nullable final String result) {
                        Log.i(TAG, "SSH.onCommandSent.command: " + command + ", result: " + result);
                        activity.runOnUiThread(() -> {
                            if (toast != null) toast.cancel();
                            String message;
                            int duration;
                            // An empty result, or one that contains the command text (an echo),
                            // gives the plain short success toast. Example: command "ls" with
                            // result "ls\nfile" contains "ls", so only "ok" is shown. Any other
                            // result is shown in a longer toast and also posted to the event bus
                            // as a terminal line.
                            if (TextUtils.isEmpty(result) || result.contains(command)) {
                                message  = activity.getString(R.string.toast_ssh_command_ok);
                                duration = 0;
                            } else  {
                                message  = activity.getString(R.string.toast_ssh_command_ok_with_result, result);
                                Printoid.getDefaultEventBus().post(new TerminalMessageEvent(String.format(AppConfig.getLocale(), "SSH result: %s", result)));
                                duration = 1;
                            }
                            new Toast(activity).pop(message, Toast$Type.CHECK, duration);
                        });
                    }

                    @Override
                    public void onCommandError(@NonNull final String command, @Nullable final String error) {
                        Log.i(TAG, "SSH.onCommandError.command: " + command);
                        activity.runOnUiThread(() -> {
                            if (toast != null) toast.cancel();
                            // Shows both the command and the error text, with the same longer
                            // duration value 1 as a success that carries output.
                            new Toast(activity).pop(
                                    activity.getString(R.string.toast_ssh_command_ko_with_error, command, error),
                                    Toast$Type.ERROR,
                                    1);
                        });
                    }
                }
        );
    }

    /**
     * Reports only the boolean from ApiSend, and reuses the SSH strings for the success and error
     * toasts.
     */
    private static void sendGcodeCommand(@NonNull final Activity activity, @Nullable final Toast toast, @NonNull final Command command) {
        // Send analytics event.
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.COMMAND,
                AnalyticsHelper$ItemCategory.TYPE, "gcode",
                AnalyticsHelper$ContentType.VALUE, command.command);
        // GCODE Command.
        final boolean done = ApiSend.sendCommandGcode(activity, command.command);
        activity.runOnUiThread(() -> {
            if (toast != null) toast.cancel();
            new Toast(activity).pop(done ? activity.getString(R.string.toast_ssh_command_ok) : activity.getString(R.string.toast_ssh_command_ko, command.command), done ? Toast$Type.CHECK : Toast$Type.ERROR, 0);
        });
    }

    /**
     * command.command here is the path taken from SystemCommand.getCommand, so a command built
     * from a resource without "/api/" sends an empty path.
     */
    private static void sendSystemCommand(@NonNull final Activity activity, @Nullable final Toast toast, @NonNull final Command command) {
        // Send analytics event.
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.COMMAND,
                AnalyticsHelper$ItemCategory.TYPE, "system",
                AnalyticsHelper$ContentType.VALUE, command.command);
        // System Command.
        boolean done = ApiSend.sendSystemCommand(activity, command.command);
        activity.runOnUiThread(() -> {
            if (toast != null) toast.cancel();
            Toast resultToast = new Toast(activity);
            if (done) {
                resultToast.pop(R.string.toast_ssh_command_ok, Toast$Type.CHECK, 0);
            } else {
                resultToast.pop(activity.getString(R.string.toast_ssh_command_ko, command.command), Toast$Type.ERROR, 0);
            }
        });
    }

    /**
     * How a successful result is shown depends on curlType. PUT, POST and DELETE get a toast, and
     * GET gets a dialog when the response carries text.
     */
    private static void sendCURLCommand(@NonNull final Activity activity, @Nullable final Toast toast, @NonNull final Command command) {
        // Send analytics event.
        AnalyticsHelper.sendAnalyticsEvent(AnalyticsHelper$Event.COMMAND,
                AnalyticsHelper$ItemCategory.TYPE, "curl",
                AnalyticsHelper$ContentType.VALUE, command.command);
        // CURL Command.
        final Api$Result result = ApiSend.sendCurlCommand(activity, command);
        activity.runOnUiThread(() -> {
            if (toast != null) toast.cancel();
            Toast resultToast = new Toast(activity);
            if (result.success) {
                // With a null curlType the caller's toast is already cancelled at this point, yet
                // no result toast follows.
                if (command.curlType == null) return;
                switch (command.curlType) {
                    case PUT:
                    case POST:
                    case DELETE:
                        // The extra message is cut to 150 characters through TextTool.trunctate
                        // and appended after the success text.
                        if (TextUtils.isEmpty(result.extraMessage))
                            resultToast.pop(R.string.toast_ssh_command_ok, Toast$Type.CHECK, 0);
                        else
                            resultToast.pop(activity.getString(R.string.toast_ssh_command_ok) + " : " + TextTool.trunctate(result.extraMessage, 150), Toast$Type.CHECK, 0);
                        break;
                    case GET:
                        // A GET response with text is shown in full in a dialog instead of a
                        // toast, so long bodies are not cut.
                        if (TextUtils.isEmpty(result.extraMessage))
                            resultToast.pop(R.string.toast_ssh_command_ok, Toast$Type.CHECK, 0);
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity, AppConfig.getThemeIndex()));
                            builder.setTitle(R.string.toast_ssh_command_ok);
                            builder.setMessage(result.extraMessage);
                            builder.setPositiveButton(R.string.buttons_ok, (dialog, which) -> dialog.dismiss());
                            builder.create().show();
                        }
                        break;
                }
            } else {
                // Every failed request, whatever its curlType, gets the same error toast naming
                // the command.
                resultToast.pop(activity.getString(R.string.toast_ssh_command_ko, command.command), Toast$Type.ERROR, 0);
            }
        });
    }
}

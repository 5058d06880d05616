/*
 * Opens an interactive SSH shell channel and types one command into it. When both a listener and a
 * looper are given, it starts a ShellOutputReader on the shell output with a ShellResponseHandler
 * bound to that looper, and it leaves the session open after writing the command. Otherwise it
 * types "exit", waits for the shell to close and disconnects by itself. Any failure disconnects
 * the session and passes the message to the listener.
 */
package fr.braratec.octodroid.command.ssh;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import fr.braratec.octodroid.tool.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import unnamed.ShellOutputReader;
import unnamed.ShellResponseHandler;

/**
 * Runs a command in a remote shell over SSH. It uses the JSCH library
 * to make the low level connections and commands.
 */
public class SSHSessionClient {

    /**
     * Sends a command to a remote server through an SSH shell channel
     * @param address the IP address or hostname
     * @param port the port to connect
     * @param username the username to login with
     */
    public static void executeRemoteCommand(@NonNull String address,
                                            int port,
                                            @NonNull String username,
                                            @Nullable String password,
                                            @NonNull final String command,
                                            @Nullable Looper looper,
                                            @Nullable final SSHCommandListener listener) {

        Session session = null;
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts(SSHHostKeyCheck.knownHosts());
            session = jsch.getSession(username, address, port);

            //Password signin
            session.setPassword(password);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "ask");
            session.setConfig(config);
            session.setUserInfo(new SSHHostKeyCheck());
            // Gives up connecting after 10000 ms, which surfaces as a JSchException.
            session.connect(10000);

            // Both streams are taken before connect(): the input stream carries what the remote
            // shell prints, and the output stream is what the shell reads as typed input.
            ChannelShell channelShell = (ChannelShell) session.openChannel("shell");
            InputStream commandOutput = channelShell.getInputStream();
            OutputStream outputStream = channelShell.getOutputStream();
            // Autoflush is on, so each println below is sent at once without an explicit flush.
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream), true);

            channelShell.connect();

            // A listener given without a looper never receives output; the call then takes the
            // self-closing path below, and that listener only hears about errors.
            if (listener != null && looper != null) {
                InputStreamReader outputReader = new InputStreamReader(commandOutput);
                ShellResponseHandler readerHandler = new ShellResponseHandler(looper,
                                                                outputReader,
                                                                command,
                                                                listener);

                // pass the handler to the thread to show the output later
                new ShellOutputReader(outputReader,
                                           readerHandler,
                                           channelShell).start();
                Thread.sleep(100);
            }

            // Print commands
            if (session.isConnected()) {
                printWriter.println(command);
            }

            // Without a reader to close them, the shell ends after the command and the session is
            // closed here.
            if (listener == null || looper == null) {
                printWriter.println("exit");
                // Polls every 100 ms until the shell exits after the command, so this path blocks
                // for the command's whole run.
                while (!channelShell.isClosed()) {
                    Thread.sleep(100);
                }
                session.disconnect();
            }

        } catch (JSchException e) {
            // There is no finally block, so the session is closed only in these failure branches
            // or after "exit" above; a successful call that starts a reader leaves it open.
            Log.e("SSHSessionClient", "executeRemoteCommand.JschException: ", e);
            if (session != null) {
                session.disconnect();
            }

            if (listener != null) {
                listener.onCommandError(command, e.getMessage());
            }
        } catch (InterruptedException e) {
            Log.e("SSHSessionClient", "executeRemoteCommand.InterruptedException: ", e);
            if (session != null) {
                session.disconnect();
            }

            if (listener != null) {
                listener.onCommandError(command, e.getMessage());
            }
        } catch (IOException e) {
            // Among the calls above, only the channel stream getters declare IOException.
            Log.e("SSHSessionClient", "executeRemoteCommand.IOException: ", e);
            if (session != null) {
                session.disconnect();
            }

            if (listener != null) {
                listener.onCommandError(command, e.getMessage());
            }
        }
    }
}

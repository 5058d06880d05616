/*
 * Runs one command over an SSH exec channel and blocks until the server closes that channel. It
 * then hands the whole collected output, or the error message, to an optional SSHCommandListener.
 * Each call builds its own JSch session, with known hosts and the host key prompt taken from
 * SSHHostKeyCheck, and the finally block always disconnects that session.
 */
package fr.braratec.octodroid.command.ssh;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class SSHCommandClient {

    /**
     * Runs a command on a remote server through an SSH exec channel
     * @param address the IP address or hostname
     * @param port the port to connect
     * @param username the username to login with
     */
    public static void executeRemoteCommand(@NonNull String address,
                                            int port,
                                            @NonNull String username,
                                            @Nullable String password,
                                            @NonNull final String command,
                                            @Nullable final SSHCommandListener listener) {

        Session session = null;
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts(SSHHostKeyCheck.knownHosts());
            session = jsch.getSession(username, address, port);

            //Password signin
            session.setPassword(password);

            Properties config = new Properties();
            // With "ask", a host key missing from the known hosts is not rejected outright: JSch
            // asks the SSHHostKeyCheck user info set below whether to accept it.
            config.put("StrictHostKeyChecking", "ask");
            session.setConfig(config);
            session.setUserInfo(new SSHHostKeyCheck());
            session.connect();

            //Give command
            ChannelExec channelExec = (ChannelExec) session.openChannel("exec");
            // Remote standard output is buffered in memory and read only once the channel has
            // closed, so the listener gets it all in one string.
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            channelExec.setOutputStream(responseStream);

            channelExec.setCommand(command);
            channelExec.connect();

            // The response is complete once the command has ended and the server closed the channel.
            while (!channelExec.isClosed()) {
                // Polls every 100 ms, so the calling thread is blocked for the whole run of the
                // remote command; an interrupt here ends in the InterruptedException branch.
                Thread.sleep(100);
            }
            channelExec.disconnect();

            // With no listener the output is dropped, and failures are only logged.
            if (listener != null) {
                listener.onCommandSent(command, responseStream.toString());
            }

        } catch (JSchException e) {
            Log.e("SSHSessionClient", "executeRemoteCommand.JschException: ", e);

            if (listener != null) {
                listener.onCommandError(command, e.getMessage());
            }
        } catch (InterruptedException e) {
            Log.e("SSHSessionClient", "executeRemoteCommand.InterruptedException: ", e);

            if (listener != null) {
                listener.onCommandError(command, e.getMessage());
            }
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }
}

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

        try {
            JSch jsch = new JSch();
            Session session = jsch.getSession(username, address, port);

            //Password signin
            session.setPassword(password);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();

            //Give command
            ChannelExec channelExec = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            channelExec.setOutputStream(responseStream);

            channelExec.setCommand(command);
            channelExec.connect();

            channelExec.disconnect();

            if (listener != null) {
                listener.onCommandSent(command, responseStream.toString());
            }

        } catch (JSchException e) {
            Log.e("SSHSessionClient", "executeRemoteCommand.JschException: ", e);

            if (listener != null) {
                listener.onCommandError(command, e.getMessage());
            }
        }
    }
}

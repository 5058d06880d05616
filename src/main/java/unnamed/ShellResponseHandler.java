/*
 * Turns the raw output of one shell command, posted as a Message to the given looper, into what
 * the command printed and hands it to the SSHCommandListener. An error message goes straight to
 * onCommandError, and an output message is cut after the line echoing the command and before the
 * trailing prompt line. The reader is closed on either message, so one handler serves a single
 * command.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import fr.braratec.octodroid.command.ssh.SSHCommandListener;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Gets the shell output from {@link ShellOutputReader} on the looper and gives the listener what
 * the command printed: the lines up to the echo of the command and the last prompt are dropped.
 */
public class ShellResponseHandler extends Handler {

    /**
     * Values of msg.what; any value other than MESSAGE_ERROR is handled as output.
     */
    static final int MESSAGE_OUTPUT = 0;
    static final int MESSAGE_ERROR = 1;

    private final InputStreamReader mReader;
    private final String mCommand;
    private final SSHCommandListener mListener;

    public ShellResponseHandler(@NonNull final Looper looper,
                                @NonNull final InputStreamReader reader,
                                @NonNull final String command,
                                @NonNull final SSHCommandListener listener) {
        super(looper);
        mReader = reader;
        mCommand = command;
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            mReader.close();
        } catch (IOException ignored) {
        }

        if (msg.what == MESSAGE_ERROR) {
            mListener.onCommandError(mCommand, (String) msg.obj);
            return;
        }

        final String output = ((String) msg.obj).replace("\r", "");
        // The -1 limit keeps trailing empty strings, so dropping the last piece always drops the
        // prompt. Example: "$ ls\r\na\r\nb\r\n$ " gives ["$ ls", "a", "b", "$ "], so start is 1,
        // end is 3 and the result is "a\nb".
        final String[] lines = output.split("\n", -1);
        int start = 0;
        // The echo of the typed command, with its prompt, ends what came before the command.
        for (int i = 0; i < lines.length; i++) {
            // If no line contains the command, start stays 0 and every line but the last is kept.
            if (lines[i].contains(mCommand)) {
                start = i + 1;
                break;
            }
        }
        // The last line has no line end: it is the next prompt (empty when the output ends with one).
        final int end = lines.length - 1;

        final StringBuilder result = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (result.length() > 0) result.append('\n');
            result.append(lines[i]);
        }
        mListener.onCommandSent(mCommand, result.toString().trim());
    }
}

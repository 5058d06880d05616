/*
 * Drains a shell channel's output on its own thread by polling, then tears down the channel and
 * session and posts one message to the handler: the error text, or the collected output.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the output of a remote shell until it stays idle or the channel closes, then closes the
 * channel and its session and hands the text to the {@link ShellResponseHandler}.
 */
public class ShellOutputReader extends Thread {

    /**
     * Idle time that ends the reading once some output came, in milliseconds.
     */
    private static final long IDLE_TIME = 1000;
    /**
     * Longest reading time, in milliseconds.
     */
    private static final long MAX_TIME = 10000;
    /**
     * Pause between readiness checks; only these pauses count toward the idle and total times.
     */
    private static final long POLL_TIME = 50;

    private final InputStreamReader mReader;
    private final ShellResponseHandler mHandler;
    private final ChannelShell mChannel;

    public ShellOutputReader(@NonNull final InputStreamReader reader,
                             @NonNull final ShellResponseHandler handler,
                             @NonNull final ChannelShell channel) {
        mReader = reader;
        mHandler = handler;
        mChannel = channel;
    }

    @Override
    public void run() {
        final StringBuilder output = new StringBuilder();
        final char[] buffer = new char[1024];
        String error = null;
        long idle = 0;
        long total = 0;

        try {
            while (total < MAX_TIME) {
                // ready() is checked first, so read is only called when it will not block.
                if (mReader.ready()) {
                    final int read = mReader.read(buffer);
                    if (read < 0) break;
                    output.append(buffer, 0, read);
                    idle = 0;
                } else if (mChannel.isClosed() || (output.length() > 0 && idle >= IDLE_TIME)) {
                    break;
                } else {
                    Thread.sleep(POLL_TIME);
                    // Time spent reading is not counted: the limit allows 200 pauses of 50 ms, and
                    // 20 quiet pauses in a row end the reading.
                    idle += POLL_TIME;
                    total += POLL_TIME;
                }
            }
        } catch (IOException | InterruptedException e) {
            error = e.getMessage();
        }

        // Disconnected on every path, errors included, before the result is posted.
        mChannel.disconnect();
        try {
            mChannel.getSession().disconnect();
        } catch (JSchException ignored) {
        }

        if (error != null) {
            mHandler.obtainMessage(ShellResponseHandler.MESSAGE_ERROR, error).sendToTarget();
        } else {
            mHandler.obtainMessage(ShellResponseHandler.MESSAGE_OUTPUT, output.toString()).sendToTarget();
        }
    }
}

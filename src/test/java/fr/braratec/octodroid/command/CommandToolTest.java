/*
 * Drives CommandTool.executeCommand through SSH, cURL and G-code commands and checks the toast,
 * dialog, terminal event or server request that each run ends in. setUp starts an operational
 * OctoPrintServer and an Apache SSHD server on free local ports, builds an activity, stores the
 * address and profile through connect, and registers the test on the app's event bus to collect
 * terminal messages. Each run first pops a pending toast; awaitToast then turns the main looper
 * until a different toast or a showing dialog appears. The SSH server's exec commands record their
 * lines in mExecuted, which shows whether a command reached the server.
 */
package fr.braratec.octodroid.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api$CommandType;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.event.socket.TerminalMessageEvent;
import fr.braratec.octodroid.tool.data.PreferencesManager;
import fr.braratec.octodroid.ui.dialog.Toast;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.octoprint.OctoPrintServer;

/**
 * SSH and cURL commands and the screen lock run through CommandTool.executeCommand, against the OctoPrint stand-in and an
 * in-process SSH server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandToolTest
{
    /**
     * The API key given to the server and stored in both the preferences and the profile, so
     * requests are accepted.
     */
    private static final String KEY = "0123456789ABCDEF";

    private OctoPrintServer mServer;
    private SshServer mSsh;
    /**
     * Written from the SSH server's threads, hence a copy-on-write list.
     */
    private final List<String> mExecuted = new CopyOnWriteArrayList<>();
    private final List<String> mTerminal = new ArrayList<>();
    private Activity mActivity;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the server choose a free port.
        mServer = new OctoPrintServer(0, KEY).start();
        mServer.setState(OctoPrintServer.OPERATIONAL);

        startSsh(0);

        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        connect(mActivity, mServer.getHostPort(), "", 0, "127.0.0.1", 0);
        // Registered after the setup, so onTerminalMessage sees only messages from the test's own
        // runs.
        Printoid.getDefaultEventBus().register(this);
    }

    /**
     * Starts the SSH server on the port (0: any free one), with a host key of its own.
     */
    private void startSsh(int port) throws Exception
    {
        mSsh = SshServer.setUpDefaultServer();
        mSsh.setHost("127.0.0.1");
        mSsh.setPort(port);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        // A key generated at start and kept nowhere, so a restart on the same port presents a
        // different host key, which the host-key test relies on.
        keys.setAlgorithm("EC");
        mSsh.setKeyPairProvider(keys);
        // Only pi with password raspberry is accepted; sshErrorIsReported changes the stored
        // password to get a refusal.
        mSsh.setPasswordAuthenticator((login, password, session) -> "pi".equals(login) && "raspberry".equals(password));
        // Each exec request becomes an ExecCommand that records its line.
        mSsh.setCommandFactory((channel, command) -> new ExecCommand(command));
        mSsh.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        mSsh.start();
    }

    @After
    public void tearDown() throws Exception
    {
        Printoid.getDefaultEventBus().unregister(this);
        // true stops at once instead of waiting for open sessions.
        mSsh.stop(true);
        mServer.stop();
    }

    @Subscribe
    public void onTerminalMessage(TerminalMessageEvent event)
    {
        mTerminal.add(event.message);
    }

    /**
     * Stores the address as the connector does and a printer profile with its SSH login.
     */
    static void connect(Context context, String ip, String lanIp, int lanPort, String wanIp, int wanPort)
    {
        // commit writes synchronously, so the next line reads the new address and key.
        PreferencesManager.getDefault(context).edit().putString("ip", ip).putString("api", KEY).commit();
        Printoid.getConnectionConfigurationFromPrefs(context);
        PrinterProfile.load(context);
        PrinterProfile.setLanIp(lanIp);
        PrinterProfile.setLanPort(lanPort);
        PrinterProfile.setWanIp(wanIp);
        PrinterProfile.setWanPort(wanPort);
        PrinterProfile.setApiKey(KEY);
        PrinterProfile.setSshLogin("pi");
        PrinterProfile.setSshPassword("raspberry");
        // The profile is updated and then saved, the same order setSshPort follows for a change to
        // take effect.
        PrinterProfile.updateSelectedProfile(context);
        PrinterProfile.save(context);
    }

    private void setSshPort(int port)
    {
        PrinterProfile.setSshPort(port);
        PrinterProfile.updateSelectedProfile(mActivity);
        PrinterProfile.save(mActivity);
    }

    private static fr.braratec.octodroid.command.Command command(Command$Type type, Api$CommandType curlType, String text, String argument, boolean waitResult)
    {
        // Confirmation is off in every test command, so it runs without asking; only the type,
        // method, text, argument and waitResult vary.
        return new fr.braratec.octodroid.command.Command("Test", text, argument, type, curlType, 0, 0, false, false, false, waitResult, 0);
    }

    /**
     * Runs the command with a pending toast and waits (bounded) for the toast or dialog that ends it.
     */
    private String run(fr.braratec.octodroid.command.Command command)
    {
        Toast pending = new Toast(mActivity);
        // The pending toast is shown and passed in, so the toast that ends the command can be told
        // apart from it.
        pending.pop("pending", 0);
        // Idled so the pending toast is the latest one before the command starts.
        ShadowLooper.idleMainLooper();
        CommandTool.executeCommand(mActivity, pending, command);
        return awaitToast();
    }

    static String awaitToast()
    {
        // 600 rounds of 20 ms bound the wait to about 12 seconds.
        for (int i = 0; i < 600; i++)
        {
            ShadowLooper.idleMainLooper();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && !text.equals("pending"))
            {
                return text;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing())
            {
                // A showing dialog means the command waits for a choice or shows a cURL body; null
                // tells the caller to read the dialog.
                return null;
            }
            sleep(20);
        }
        throw new AssertionError("no answer");
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // An interrupt fails the test rather than being lost.
            throw new AssertionError(e);
        }
    }

    private String text(int id, Object... args)
    {
        return mActivity.getString(id, args);
    }

    private void awaitExecuted(int count)
    {
        // Up to 250 rounds of 20 ms, about 5 seconds; it returns quietly on timeout and leaves the
        // check to the caller's assert.
        for (int i = 0; i < 250 && mExecuted.size() < count; i++)
        {
            sleep(20);
        }
    }

    private void awaitNoSshSession()
    {
        // Sessions are polled for up to about 5 seconds before the assert that none remain.
        for (int i = 0; i < 250 && !mSsh.getActiveSessions().isEmpty(); i++)
        {
            sleep(20);
        }
        assertTrue(mSsh.getActiveSessions().isEmpty());
    }

    @Test
    public void sshCommandWithOutputShowsItAndPostsItToTheTerminal()
    {
        setSshPort(mSsh.getPort());

        // ExecCommand writes no output, so the "printer 42" expected below can only come from the
        // /bin/sh shell expanding $((40+2)).
        String toast = run(command(Command$Type.SSH, null, "echo printer $((40+2))", "", true));

        assertEquals(text(R.string.toast_ssh_command_ok_with_result, "printer 42"), toast);
        // The output is also posted once to the terminal, with an "SSH result: " prefix.
        assertEquals(1, mTerminal.size());
        assertEquals("SSH result: printer 42", mTerminal.get(0));
    }

    @Test
    public void sshCommandEndsBeforeItIsToldAndItsSessionIsClosed()
    {
        setSshPort(mSsh.getPort());

        // The ok toast comes after ExecCommand's 200 ms delay has recorded the line, so the app
        // waits for the command to end before it reports.
        assertEquals(text(R.string.toast_ssh_command_ok), run(command(Command$Type.SSH, null, "uptime", "", false)));
        assertEquals(1, mExecuted.size());
        awaitNoSshSession();

        // A session whose channel the server refuses is closed too.
        mSsh.setChannelFactories(Collections.emptyList());
        // Reset so awaitToast cannot return the earlier ok toast.
        ShadowToast.reset();
        // With no channel factories every channel is refused; the error toast begins with the
        // command name and may carry the error text.
        assertTrue(run(command(Command$Type.SSH, null, "uptime", "", true)).startsWith(text(R.string.toast_ssh_command_ko_with_error, "uptime", "")));
        awaitNoSshSession();
    }

    @Test
    public void sshServerWhoseHostKeyChangedIsRefused() throws Exception
    {
        setSshPort(mSsh.getPort());
        // A first successful run at this address and port; the restart below keeps both but brings
        // a new host key.
        assertEquals(text(R.string.toast_ssh_command_ok), run(command(Command$Type.SSH, null, "uptime", "", false)));

        // The same address and port, with another host key.
        mSsh.stop(true);
        // Restarted on the port stored in the profile, so only the host key differs.
        startSsh(PrinterProfile.getSshPort());
        ShadowToast.reset();
        assertEquals(text(R.string.toast_ssh_command_ko, "uptime"), run(command(Command$Type.SSH, null, "uptime", "", false)));
        ShadowToast.reset();
        assertTrue(run(command(Command$Type.SSH, null, "uptime", "", true)).startsWith(text(R.string.toast_ssh_command_ko_with_error, "uptime", "")));
        // Both runs fail, with and without waitResult, and the exec count stays at the first run's
        // one.
        assertEquals(1, mExecuted.size());
    }

    @Test
    public void sshErrorIsReported()
    {
        setSshPort(mSsh.getPort());
        // The wrong password fails authentication, so nothing reaches ExecCommand and the plain
        // failure toast appears.
        PrinterProfile.setSshPassword("wrong");
        PrinterProfile.updateSelectedProfile(mActivity);
        PrinterProfile.save(mActivity);

        String toast = run(command(Command$Type.SSH, null, "uptime", "", false));

        assertEquals(text(R.string.toast_ssh_command_ko, "uptime"), toast);
        assertTrue(mExecuted.isEmpty());
    }

    @Test
    public void sshLanOrWanChoiceUsesPort22OnTheLan()
    {
        // No remembered address: the profile gives both, so the user picks one.
        connect(mActivity, "", "localhost", 5000, "127.0.0.1", 80);
        setSshPort(mSsh.getPort());
        fr.braratec.octodroid.command.Command cmd = command(Command$Type.SSH, null, "uptime", "", false);

        // run returns null because the LAN-or-WAN question is a dialog, not a toast.
        assertNull(run(cmd));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.commands_dialog_lan_or_wan), shadowOf(choice).getMessage().toString());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(text(R.string.toast_ssh_command_ok), awaitToast());
        // Polled briefly before the exact count is asserted.
        awaitExecuted(1);
        assertEquals(1, mExecuted.size());

        // LAN: "localhost:5000" loses its port and is the LAN address, so SSH goes to port 22,
        // where the SSH server is not.
        ShadowToast.reset();
        assertNull(run(cmd));
        // The positive button picks LAN.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.toast_ssh_command_ko, "uptime"), awaitToast());
        // Still one: the LAN run never reached the server.
        assertEquals(1, mExecuted.size());
    }

    @Test
    public void curlGetShowsTheBody()
    {
        // A GET shows the response body in a dialog, so run returns null and the body is read from
        // the dialog.
        assertNull(run(command(Command$Type.CURL, Api$CommandType.GET, "/version", "", false)));

        String body = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(body, body.contains("\"server\""));
    }

    @Test
    public void curlPutPostDeleteAreSent()
    {
        mServer.addFile("local", "old.gcode", "G28\n");
        String ok = text(R.string.toast_ssh_command_ok);

        // The argument holds JSON members without braces; the ok toast for the PUT carries the
        // response body after " : ".
        String put = run(command(Command$Type.CURL, Api$CommandType.PUT, "/slicing/cura/profiles/fast/", "\"displayName\": \"Fast\"", false));
        assertTrue(put, put.startsWith(ok + " : {"));
        assertTrue(mServer.getSlicerProfiles("cura").contains("fast"));

        ShadowToast.reset();
        // POST and DELETE give the plain ok text.
        assertEquals(ok, run(command(Command$Type.CURL, Api$CommandType.POST, "/printer/command/", "\"command\": \"M117 hello\"", false)));
        assertEquals("[M117 hello]", mServer.getGcode().toString());

        ShadowToast.reset();
        assertEquals(ok, run(command(Command$Type.CURL, Api$CommandType.DELETE, "/files/local/old.gcode/", "", false)));
        assertFalse(mServer.hasFile("local", "old.gcode"));

        // Without a method nothing is sent.
        ShadowToast.reset();
        // Without a method the failure toast names the command text, and the server's request
        // count stays at the three made above.
        assertEquals(text(R.string.toast_ssh_command_ko, "version"), run(command(Command$Type.CURL, null, "version", "", false)));
        assertEquals(3, mServer.getRequests().size());
    }

    @Test
    public void lockedScreenRefusesCommands()
    {
        // With screen-locked set, executeCommand produces neither a toast nor a request.
        PreferencesManager.getSettings(mActivity).edit().putBoolean("screen-locked", true).commit();

        CommandTool.executeCommand(mActivity, null, command(Command$Type.GCODE, null, "M112", "", false));
        // About 20 looper turns with short sleeps give any background work time to show a toast or
        // send a request.
        for (int i = 0; i < 20; i++)
        {
            ShadowLooper.idleMainLooper();
            sleep(10);
        }

        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.getRequests().isEmpty());

        PreferencesManager.getSettings(mActivity).edit().putBoolean("screen-locked", false).commit();
        // Once unlocked, the same G-code goes through.
        assertEquals(text(R.string.toast_ssh_command_ok), run(command(Command$Type.GCODE, null, "M112", "", false)));
    }

    /**
     * An exec command of the SSH server: it takes a moment, then records the command line and ends.
     */
    private class ExecCommand implements Command
    {
        private final String mLine;
        /**
         * Set before start and called to end the channel with exit status 0.
         */
        private org.apache.sshd.server.ExitCallback mExit;

        ExecCommand(String line)
        {
            mLine = line;
        }

        @Override
        public void setExitCallback(org.apache.sshd.server.ExitCallback callback)
        {
            mExit = callback;
        }

        @Override
        public void setInputStream(java.io.InputStream in)
        {
        }

        @Override
        public void setOutputStream(java.io.OutputStream out)
        {
        }

        @Override
        public void setErrorStream(java.io.OutputStream err)
        {
        }

        @Override
        public void start(org.apache.sshd.server.channel.ChannelSession channel, org.apache.sshd.server.Environment env)
        {
            // Runs on its own thread so start returns at once; the 200 ms delay keeps the command
            // running while the app waits for it.
            new Thread(() -> {
                sleep(200);
                mExecuted.add(mLine);
                mExit.onExit(0);
            }).start();
        }

        @Override
        public void destroy(org.apache.sshd.server.channel.ChannelSession channel)
        {
        }
    }
}

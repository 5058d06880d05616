/*
 * Robolectric tests that drive Connector with a Recorder listener and real OctoPrintServer
 * instances on 127.0.0.1. Each test then checks the callbacks and what ends up in the default
 * preferences and in PrinterProfile. Tests start on mobile data with no SSID, may switch the
 * shadow network with setNetwork, and wait for a named event through await, which runs the main
 * looper until the Recorder has logged it. Servers made through server() are collected so that
 * tearDown stops them, and the static Connector flag is set and reset around every test.
 */
package fr.braratec.octodroid;

import static fr.braratec.octodroid.CoreTestSupport.KEY;
import static fr.braratec.octodroid.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.octoprint.OctoPrintServer;

/**
 * The Connector against the stand-in, as a background service uses it (no activity: results go
 * to the listener).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Synchronized so the Recorder can append from whatever thread the Connector calls it on while
     * await reads the list.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<OctoPrintServer> mServers = new ArrayList<>();
    private Connector mConnector;

    @Before
    public void setUp()
    {
        // Static state, so tearDown resets it and no other test class sees the value.
        Connector.sWearHandlerServiceStarted = true;
        PrinterProfile.load(mContext);
        // Every test starts off Wi-Fi, so no SSID can steer address order unless a test sets one.
        setNetwork(false, null);
        mConnector = new Connector(mContext, new Recorder());
    }

    @After
    public void tearDown()
    {
        Connector.sWearHandlerServiceStarted = false;
        for (OctoPrintServer s : mServers)
            s.stop();
    }

    @Test
    public void lanFailsThenWanConnectsAndIsStored() throws Exception
    {
        OctoPrintServer wan = server();
        setNetwork(true, "home");
        // Nothing listens on a port that was just released, so the LAN attempt is refused and the
        // Connector must fall back to the WAN address.
        String lan = "127.0.0.1:" + freePort();

        mConnector.connectOctoPrint(lan, wan.getHostPort(), KEY, null, null, false, true);

        awaitEvent("connected");
        SharedPreferences prefs = PreferencesManager.getDefault(mContext);
        // Only the address that worked is stored, with the key. The LAN SSID stays empty because
        // the success was not on the LAN.
        assertEquals(wan.getHostPort(), prefs.getString("ip", null));
        assertEquals(KEY, prefs.getString("api", null));
        assertEquals(wan.getHostPort(), PrinterProfile.getLastKnownWorkingIp());
        assertEquals("", PrinterProfile.getLanSSID());
    }

    @Test
    public void addressOrderFollowsSsidThenLastWorkingAddress() throws Exception
    {
        OctoPrintServer lan = server();
        OctoPrintServer wan = server();
        // The profile needs the LAN address saved with updateSelectedProfile before the Connector
        // can rank it against the WAN.
        PrinterProfile.setLanIp("127.0.0.1");
        PrinterProfile.setLanPort(lan.getPort());
        PrinterProfile.updateSelectedProfile(mContext);

        // On Wi-Fi with nothing learnt: LAN first; a success there learns the SSID (LAN with a port).
        assertEquals(lan.getHostPort(), connectWith(true, "home", lan, wan));
        // Shadowed Wi-Fi may report the SSID in quotes, so they are stripped before comparing.
        assertEquals("home", PrinterProfile.getLanSSID().replace("\"", ""));
        // Known SSID: LAN first even when the WAN address worked last.
        PrinterProfile.setLastKnownWorkingIp(wan.getHostPort());
        PrinterProfile.updateSelectedProfile(mContext);
        assertEquals(lan.getHostPort(), connectWith(true, "home", lan, wan));
        // Another SSID, or no Wi-Fi: WAN first.
        assertEquals(wan.getHostPort(), connectWith(true, "cafe", lan, wan));
        assertEquals(wan.getHostPort(), connectWith(false, null, lan, wan));
    }

    @Test
    public void wrongKeyIsRefusedAndNothingStored() throws Exception
    {
        OctoPrintServer s = server();

        // A key the server rejects must end in JSON_REQUEST_ERROR with no "ip" written and no
        // connected callback.
        mConnector.connectOctoPrint(s.getHostPort(), null, "WRONGKEY", null, null, false, true);

        awaitEvent("error:" + Connector.OctoConnectorListener.JSON_REQUEST_ERROR);
        assertNull(PreferencesManager.getDefault(mContext).getString("ip", null));
        assertFalse(mEvents.contains("connected"));
    }

    @Test
    public void basicAuthIsSentWhenTheProfileAsks() throws Exception
    {
        OctoPrintServer s = server();
        // Once the server requires basic auth, the same key fails without credentials and succeeds
        // only with the flag and credentials given.
        s.setBasicAuth("maker", "s3cret");

        mConnector.connectOctoPrint(s.getHostPort(), null, KEY, null, null, false, true);
        awaitEvent("error:" + Connector.OctoConnectorListener.JSON_REQUEST_ERROR);

        mConnector.connectOctoPrint(s.getHostPort(), null, KEY, "maker", "s3cret", true, true);
        awaitEvent("connected");
        SharedPreferences prefs = PreferencesManager.getDefault(mContext);
        // A successful connection also stores the basic auth flag and login in the default
        // preferences.
        assertTrue(prefs.getBoolean("enable-basic-auth", false));
        assertEquals("maker", prefs.getString("basic-auth-login", null));
    }

    @Test
    public void httpsSelfSignedIsTrustedOnlyWhenTheProfileSaysSo() throws Exception
    {
        // Port 0 lets the server pick a free port; HTTPS with its own certificate fails under the
        // platform's checks until the profile says otherwise.
        OctoPrintServer s = new OctoPrintServer(0, KEY);
        s.setHttps(true);
        mServers.add(s.start());
        PrinterProfile.setEnableSSL(true);
        PrinterProfile.updateSelectedProfile(mContext);

        mConnector = new Connector(mContext, new Recorder());
        mConnector.connectOctoPrint(s.getHostPort(), null, KEY, null, null, false, true);
        awaitEvent("error:" + Connector.OctoConnectorListener.JSON_REQUEST_ERROR);

        // The profile trusts the server's own certificate file.
        PreferencesManager.getOctoPrintProfiles(mContext).edit().putString("cert-path", s.getCertificateFile().getPath()).commit();
        // Cleared so the earlier error event cannot satisfy the next await.
        mEvents.clear();
        mConnector = new Connector(mContext, new Recorder());
        mConnector.connectOctoPrint(s.getHostPort(), null, KEY, null, null, false, true);
        awaitEvent("connected");

        // The profile trusts any certificate.
        PreferencesManager.getOctoPrintProfiles(mContext).edit().putString("cert-path", "").putBoolean("auto-trust-cert", true).commit();
        mEvents.clear();
        mConnector = new Connector(mContext, new Recorder());
        mConnector.connectOctoPrint(s.getHostPort(), null, KEY, null, null, false, true);
        awaitEvent("connected");
    }

    @Test
    public void reachabilityCheckReportsPossibleThenNotPossible() throws Exception
    {
        OctoPrintServer s = server();

        // The expected events carry back the last argument: true here, false in the second check
        // below.
        mConnector.tryOctoPrintConnection(mContext, s.getHostPort(), null, KEY, true, true);
        awaitEvent("possible:true");
        // A reachability check alone stores nothing.
        assertNull(PreferencesManager.getDefault(mContext).getString("ip", null));

        // A failed check keeps the stored connection.
        PreferencesManager.getDefault(mContext).edit().putString("ip", s.getHostPort()).putString("api", KEY).commit();
        // The stopped server makes the check fail, and the connection stored just before must
        // survive it.
        s.stop();
        mConnector.tryOctoPrintConnection(mContext, s.getHostPort(), null, KEY, true, false);
        awaitEvent("not-possible:false");
        assertEquals(s.getHostPort(), PreferencesManager.getDefault(mContext).getString("ip", null));
    }

    @Test
    public void failedPingOfTheLastAddressClearsTheStoredConnection()
    {
        PreferencesManager.getDefault(mContext).edit().putString("ip", "127.0.0.1:5000").putString("api", KEY).commit();

        // A bare address is pinged first; the broadcast address can't be.
        mConnector.connectOctoPrint("255.255.255.255", null, KEY, null, null, false, true);

        awaitEvent("error:" + Connector.OctoConnectorListener.PING_ERROR);
        assertNull(PreferencesManager.getDefault(mContext).getString("ip", null));
    }

    @Test
    public void printerPortConnectsOneSeveralPreferredOrNone() throws Exception
    {
        OctoPrintServer s = server();
        CoreTestSupport.useServer(mContext, s);

        // 115200 is the baud rate the server must record; with one port the Connector connects to
        // it directly.
        mConnector.connectPrinter(mContext, 115200);
        awaitEvent("printer-connected");
        assertEquals("/dev/ttyACM0", s.getConnectedPort());
        assertEquals(115200, s.getBaudrate());

        mConnector.disconnectPrinter(mContext);
        awaitEvent("printer-disconnected");
        assertEquals(OctoPrintServer.CLOSED, s.getState());

        // Two ports and no preferred one make the Connector report both, in server order, instead
        // of choosing.
        s.setPorts("/dev/ttyUSB0", "/dev/ttyUSB1");
        mConnector.connectPrinter(mContext, 250000);
        awaitEvent("multiple:[/dev/ttyUSB0, /dev/ttyUSB1]");

        // A preferred TTY that is among the ports settles the choice.
        PrinterProfile.setPreferredTTY(mContext, "/dev/ttyUSB1");
        mEvents.clear();
        mConnector.connectPrinter(mContext, 250000);
        awaitEvent("printer-connected");
        assertEquals("/dev/ttyUSB1", s.getConnectedPort());

        mConnector.disconnectPrinter(mContext);
        awaitEvent("printer-disconnected");
        // No ports gives NO_TTY, while a stopped server gives TTY_NOT_LOADED.
        s.setPorts();
        mConnector.connectPrinter(mContext, 250000);
        awaitEvent("printer-error:" + Connector.OctoConnectorListener.NO_TTY);

        s.stop();
        mConnector.connectPrinter(mContext, 250000);
        awaitEvent("printer-error:" + Connector.OctoConnectorListener.TTY_NOT_LOADED);
    }

    // ------------------------------------------------------------------------------------------

    private OctoPrintServer server() throws Exception
    {
        OctoPrintServer s = CoreTestSupport.startServer();
        mServers.add(s);
        return s;
    }

    private static int freePort() throws Exception
    {
        // Binding port 0 gets a free port from the system; the socket closes on return, so the
        // port is free but unbound.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Connects with both addresses working and returns the address the connection kept. */
    private String connectWith(boolean wifi, String ssid, OctoPrintServer lan, OctoPrintServer wan)
    {
        setNetwork(wifi, ssid);
        // Cleared so an earlier "connected" cannot end the wait; the stored "ip" then tells which
        // address won.
        mEvents.clear();
        mConnector.connectOctoPrint(lan.getHostPort(), wan.getHostPort(), KEY, null, null, false, true);
        awaitEvent("connected");
        return PreferencesManager.getDefault(mContext).getString("ip", null);
    }

    private void setNetwork(boolean wifi, String ssid)
    {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the network type differs between the two cases; both are reported as connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With a null SSID the WifiInfo keeps its default SSID.
        if (ssid != null)
            shadowOf(info).setSSID(ssid);
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
    }

    private void awaitEvent(String event)
    {
        await(() -> mEvents.contains(event));
    }

    /**
     * Turns each callback into a string, appending codes and port lists, so a test can await an
     * exact outcome.
     */
    private class Recorder implements Connector.OctoConnectorListener
    {
        @Override public void onOctoprintConnected() { mEvents.add("connected"); }
        @Override public void onConnectionPossible(boolean done) { mEvents.add("possible:" + done); }
        @Override public void onConnectionNotPossible(boolean done, String message) { mEvents.add("not-possible:" + done); }
        @Override public void onOctoprintConnectionError(int code) { mEvents.add("error:" + code); }
        @Override public void onPrinterProfilesRequested() { mEvents.add("profiles"); }
        @Override public void onPrinterConnected() { mEvents.add("printer-connected"); }
        @Override public void onPrinterDisconnected() { mEvents.add("printer-disconnected"); }
        @Override public void onPrinterConnectionMultiplePossibilities(String[] ports) { mEvents.add("multiple:" + Arrays.toString(ports)); }
        @Override public void onPrinterConnectionError(int code) { mEvents.add("printer-error:" + code); }
    }
}

/*
 * Stand-in for an OctoPrint server, used by tests and the launcher (not part of the apps): the
 * REST API the phone app calls, served from in-memory state that the requests change.
 */
package stub.octoprint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stub.octoprint.Request.HttpError;

/**
 * OctoPrint server stand-in on 127.0.0.1 (JDK HttpServer/HttpsServer).
 * <pre>
 * OctoPrintServer s = new OctoPrintServer(0, "KEY");  // port 0 = any free port
 * s.setBasicAuth("user", "pwd");   // optional, before or after start: 401 + WWW-Authenticate: Basic
 * s.setHttps(true);                // optional, before start: self-signed cert (SAN ip:127.0.0.1, dns:localhost)
 * s.start();                       // returns s; s.getPort(), s.getHostPort() ("127.0.0.1:1234"), s.getBaseUrl()
 * s.getCertificateFile()          // the self-signed certificate, PEM
 * s.setDropRequests(true);         // close every connection without an answer; s.stop() unbinds, s.start() binds the same port again
 * s.setSpeed(100);                 // simulated seconds per real second (print progress, temperatures)
 * </pre>
 * Starts Closed with port "/dev/ttyACM0", printer profile "_default" (heated bed, 1 extruder), slicer "cura"
 * (profile "default"), core system commands shutdown/reboot/restart, timelapse off, PSU and plug off, no files.
 * State (all synchronized; reads advance the simulated time first):
 * getState()/setState("Closed"|"Operational"|"Printing"|"Paused"|...), setPorts(...),
 * getConnectedPort(), getBaudrate(); getGcode() (lines from /api/printer/command), getRequests() (every
 * non-GET request as "POST /api/job {body}"), getSystemCommandsRun() ("core/shutdown"), clearRecords();
 * getToolTarget(i)/getToolOffset(i), getBedTarget()/getBedOffset()/setBedTemperature(actual, target),
 * getExtruded(i), getHeadPosition() {x,y,z}; addFile(origin, path, content), addFolder(path),
 * hasFile(origin, path), listFiles(origin) (paths, folders end with "/");
 * selectJob(origin, path, print), getJobFile() (path or null), setJobCompletion(percent);
 * GET /api/printer?history=true holds one sample per simulated second (300 at most);
 * isPsuOn(), isPlugOn(), setPluginEnabled("stats"|"printhistory"|"psucontrol"|
 * "tplinksmartplug", b);
 * addSystemCommand(source, action, name, confirm), addPrinterProfile(id, name, heatedBed, extruders),
 * addTimelapse(name, rendered), getTimelapseNames(rendered), getTimelapseConfig(), getSlicerProfiles(slicer).
 * <p>
 * Answers as OctoPrint: 204 for commands, 409 when the printer state forbids, 400 for malformed JSON,
 * 401 without X-Api-Key, 403 with a wrong one (/downloads check a key only when given).
 * Uploads and folder creation answer 201, slicing 202 (done at once), file move 201. A machine-code
 * file's estimated print time comes from its G0/G1 moves, 60 s at least. Temperatures approach their
 * targets (time constant 15 simulated s); a finished print returns to Operational with print_done counted.
 * GET /api/settings gives the webcam snapshot URL on this server; /webcam/?action=snapshot is a 320x240 JPEG.
 * Run alone: {@code java -cp <test-classes>:<gson.jar> stub.octoprint.OctoPrintServer PORT KEY [LOGIN PWD] [--https]}.
 */
public class OctoPrintServer
{
    public static final String CLOSED = "Closed";
    public static final String OPERATIONAL = "Operational";
    public static final String PRINTING = "Printing";
    public static final String PAUSED = "Paused";

    private static final List<Integer> BAUDRATES = Arrays.asList(250000, 230400, 115200, 57600, 38400, 19200, 9600);
    private static final double AMBIENT = 21.0;
    private static final String STORE_PASSWORD = "stand-in";
    private static File sKeystore;
    private static File sCertificate;

    private final String mApiKey;
    private final Object mLifecycle = new Object();
    private int mPort;
    private boolean mHttps;
    private volatile String mLogin;
    private volatile String mPassword;
    private volatile boolean mDropRequests;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    // Simulated time.
    private double mSpeed = 1;
    private long mLastNanos = System.nanoTime();
    private double mSimTime;
    private final double mEpoch = System.currentTimeMillis() / 1000.0;

    // Connection.
    private String mState = CLOSED;
    private final List<String> mPorts = new ArrayList<>(Arrays.asList("/dev/ttyACM0"));
    private String mConnectedPort;
    private int mBaudrate;
    private String mCurrentProfile = "_default";
    private final Map<String, JsonObject> mProfiles = new LinkedHashMap<>();

    // Printer.
    private final double[] mToolActual = new double[10];
    private final double[] mToolTarget = new double[10];
    private final double[] mToolOffset = new double[10];
    private final double[] mExtruded = new double[10];
    private double mBedActual = AMBIENT;
    private double mBedTarget;
    private double mBedOffset;
    private int mSelectedTool;
    private final double[] mHead = new double[3];
    private final List<JsonObject> mHistory = new ArrayList<>();

    // Job.
    private StoredFile mJobFile;
    private double mPrintTime;
    private boolean mJobDone;

    // Files.
    private final StoredFile mLocal = new StoredFile("local", "", "", true, null);
    private final StoredFile mSdCard = new StoredFile("sdcard", "", "", true, null);

    // Slicing, timelapses, system commands, plugins.
    private final Map<String, Map<String, JsonObject>> mSlicerProfiles = new LinkedHashMap<>();
    private JsonObject mTimelapseConfig = obj("type", "off", "fps", 25, "postRoll", 0, "interval", 10,
            "capturePostRoll", true, "retractionZHop", 0.0);
    private final List<Timelapse> mRendered = new ArrayList<>();
    private final List<Timelapse> mUnrendered = new ArrayList<>();
    private final List<String[]> mSystemCommands = new ArrayList<>();
    private boolean mPsuOn;
    private boolean mPlugOn;
    private final Set<String> mDisabledPlugins = new HashSet<>();
    private final Map<String, Integer> mStats = new LinkedHashMap<>();
    private final Map<String, Double> mDailyHours = new TreeMap<>();
    private final Map<String, Double> mMonthlyHours = new TreeMap<>();

    // Records.
    private final List<String> mGcode = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();
    private final List<String> mSystemRuns = new ArrayList<>();

    public OctoPrintServer(int port, String apiKey)
    {
        mPort = port;
        mApiKey = apiKey;
        Arrays.fill(mToolActual, AMBIENT);
        addPrinterProfile("_default", "Default", true, 1);
        Map<String, JsonObject> cura = new LinkedHashMap<>();
        cura.put("default", obj("key", "default", "default", true));
        mSlicerProfiles.put("cura", cura);
        addSystemCommand("core", "shutdown", "Shutdown system", "You are about to shutdown the system.");
        addSystemCommand("core", "reboot", "Reboot system", "You are about to reboot the system.");
        addSystemCommand("core", "restart", "Restart OctoPrint", "You are about to restart the OctoPrint server.");
        for (String stat : Arrays.asList("upload", "print_started", "print_done", "print_failed", "print_cancelled"))
        {
            mStats.put(stat, 0);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Lifecycle

    public OctoPrintServer start() throws IOException
    {
        synchronized (mLifecycle)
        {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort);
            HttpServer server;
            if (mHttps)
            {
                HttpsServer https = HttpsServer.create(address, 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server = https;
            }
            else
            {
                server = HttpServer.create(address, 50);
            }
            server.createContext("/", this::handle);
            mExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "octoprint-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(mExecutor);
            server.start();
            mPort = server.getAddress().getPort();
            mServer = server;
            return this;
        }
    }

    /** Unbinds the port (clients get "connection refused"); start() binds it again. */
    public void stop()
    {
        synchronized (mLifecycle)
        {
            if (mServer != null)
            {
                mServer.stop(0);
                mExecutor.shutdownNow();
                mServer = null;
            }
        }
    }

    public int getPort()
    {
        return mPort;
    }

    public String getHostPort()
    {
        return "127.0.0.1:" + mPort;
    }

    public String getBaseUrl()
    {
        return (mHttps ? "https" : "http") + "://127.0.0.1:" + mPort;
    }

    public String getApiKey()
    {
        return mApiKey;
    }

    /** Requires this login on every request; null turns basic auth off. */
    public void setBasicAuth(String login, String password)
    {
        mPassword = password;
        mLogin = login;
    }

    /** Serves HTTPS with a self-signed certificate; call before start(). */
    public void setHttps(boolean https)
    {
        mHttps = https;
    }

    public void setDropRequests(boolean drop)
    {
        mDropRequests = drop;
    }

    /** The self-signed certificate (PEM file) made at the first HTTPS start. */
    public File getCertificateFile() throws IOException
    {
        keystore();
        return sCertificate;
    }

    private static synchronized File keystore() throws IOException
    {
        if (sKeystore != null)
        {
            return sKeystore;
        }
        File dir = Files.createTempDirectory("octoprint-stand-in").toFile();
        File keystore = new File(dir, "server.p12");
        File certificate = new File(dir, "server.pem");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore.getPath(),
                "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keystore.getPath(),
                "-storepass", STORE_PASSWORD, "-file", certificate.getPath());
        dir.deleteOnExit();
        keystore.deleteOnExit();
        certificate.deleteOnExit();
        sCertificate = certificate;
        sKeystore = keystore;
        return keystore;
    }

    private static void run(String... command) throws IOException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = readAll(process.getInputStream());
        try
        {
            if (process.waitFor() != 0)
            {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }

    private static SSLContext sslContext() throws IOException
    {
        try (InputStream in = new FileInputStream(keystore()))
        {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: OctoPrintServer PORT API_KEY [LOGIN PASSWORD] [--https]");
            System.exit(2);
        }
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        OctoPrintServer server = new OctoPrintServer(Integer.parseInt(args[0]), args[1]);
        server.setHttps(rest.remove("--https"));
        if (rest.size() >= 2)
        {
            server.setBasicAuth(rest.get(0), rest.get(1));
        }
        server.start();
        System.out.println("OctoPrint stand-in on " + server.getBaseUrl() + " (API key " + args[1] + ")");
        if (server.mHttps)
        {
            System.out.println("certificate: " + server.getCertificateFile());
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP plumbing

    /** An answer: status, content type and body (null for none). */
    private static final class Reply
    {
        final int mStatus;
        final String mType;
        final byte[] mBody;
        final Map<String, String> mHeaders = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body)
        {
            mStatus = status;
            mType = type;
            mBody = body;
        }
    }

    private static Reply json(int status, JsonElement body)
    {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement body)
    {
        return json(200, body);
    }

    private static Reply noContent()
    {
        return new Reply(204, null, null);
    }

    private static Reply text(int status, String message)
    {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if (mDropRequests)
            {
                return;
            }
            Reply reply;
            try
            {
                reply = dispatch(new Request(exchange));
            }
            catch (HttpError e)
            {
                reply = text(e.mStatus, e.getMessage());
                if (e.mStatus == 401 && mLogin != null && e.getMessage().startsWith("Basic"))
                {
                    reply.mHeaders.put("WWW-Authenticate", "Basic realm=\"OctoPrint\"");
                }
            }
            catch (RuntimeException e)
            {
                reply = text(500, e.toString());
            }
            if (reply == null)
            {
                return;
            }
            for (Map.Entry<String, String> header : reply.mHeaders.entrySet())
            {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (reply.mType != null)
            {
                exchange.getResponseHeaders().set("Content-Type", reply.mType);
            }
            if (reply.mBody == null)
            {
                exchange.sendResponseHeaders(reply.mStatus, -1);
            }
            else
            {
                exchange.sendResponseHeaders(reply.mStatus, reply.mBody.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(reply.mBody);
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private Reply dispatch(Request r) throws HttpError, IOException
    {
        checkBasicAuth(r);
        String path = r.mPath;
        if (path.startsWith("/api/"))
        {
            checkApiKey(r, true);
            synchronized (this)
            {
                advance();
                if (!r.is("GET"))
                {
                    String body = r.mFileName != null ? "(multipart " + r.mFileName + " " + r.mFields + ")"
                            : !r.mFields.isEmpty() ? r.mFields.toString() : r.text();
                    mRequests.add(r.mMethod + " " + path + (body.isEmpty() ? "" : " " + body));
                }
                return api(r, path.substring(5));
            }
        }
        if (path.startsWith("/downloads/"))
        {
            checkApiKey(r, false);
            r.expect("GET");
            synchronized (this)
            {
                return download(path.substring(11));
            }
        }
        if (path.startsWith("/webcam"))
        {
            return webcam(r);
        }
        if (path.startsWith("/plugin/printhistory/history"))
        {
            synchronized (this)
            {
                return printHistory(r);
            }
        }
        if (path.equals("/"))
        {
            return new Reply(200, "text/html; charset=utf-8", "<html><body>OctoPrint stand-in</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        throw new HttpError(404, "Not found");
    }

    private void checkBasicAuth(Request r) throws HttpError
    {
        String login = mLogin;
        if (login == null)
        {
            return;
        }
        String header = r.header("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6))
        {
            try
            {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                if (pair.equals(login + ":" + mPassword))
                {
                    return;
                }
            }
            catch (IllegalArgumentException e)
            {
                // Falls through to the 401.
            }
        }
        throw new HttpError(401, "Basic authentication required");
    }

    private void checkApiKey(Request r, boolean required) throws HttpError
    {
        String key = r.header("X-Api-Key");
        if (key == null)
        {
            if (required)
            {
                throw new HttpError(401, "No API key provided");
            }
            return;
        }
        if (!key.equals(mApiKey))
        {
            throw new HttpError(403, "Invalid API key");
        }
    }

    private Reply api(Request r, String path) throws HttpError
    {
        String[] parts = path.split("/", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0])
        {
            case "connection": return connection(r);
            case "printer": return printer(r, rest);
            case "job": return job(r);
            case "files": return files(r, rest);
            case "slicing": return slicing(r, rest);
            case "timelapse": return timelapse(r, rest);
            case "system": return system(r, rest);
            case "printerprofiles": return printerProfiles(r);
            case "settings":
                r.expect("GET");
                return settings();
            case "plugin": return plugin(r, rest);
            case "version":
                r.expect("GET");
                // Gives only the server field; OctoPrint's version answer also holds api and text.
                return ok(obj("server", "1.3.12"));
            default: break;
        }
        throw new HttpError(404, "Not found");
    }

    // ------------------------------------------------------------------------------------------
    // JSON helpers

    private static JsonObject obj(Object... pairs)
    {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
        {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static void put(JsonObject o, String key, Object value)
    {
        if (value == null)
        {
            o.add(key, JsonNull.INSTANCE);
        }
        else if (value instanceof JsonElement)
        {
            o.add(key, (JsonElement) value);
        }
        else if (value instanceof Number)
        {
            o.addProperty(key, (Number) value);
        }
        else if (value instanceof Boolean)
        {
            o.addProperty(key, (Boolean) value);
        }
        else
        {
            o.addProperty(key, value.toString());
        }
    }

    private static JsonArray array(Iterable<?> values)
    {
        JsonArray a = new JsonArray();
        for (Object value : values)
        {
            if (value instanceof JsonElement)
            {
                a.add((JsonElement) value);
            }
            else if (value instanceof Number)
            {
                a.add((Number) value);
            }
            else
            {
                a.add(String.valueOf(value));
            }
        }
        return a;
    }

    private static double round(double value)
    {
        return Math.round(value * 100) / 100.0;
    }

    // ------------------------------------------------------------------------------------------
    // Simulated time

    private synchronized void advance()
    {
        long now = System.nanoTime();
        double dt = (now - mLastNanos) / 1e9 * mSpeed;
        mLastNanos = now;
        if (dt <= 0)
        {
            return;
        }
        // Temperatures, sampled once per simulated second (at most 300 steps per call).
        int steps = (int) Math.min(300, Math.ceil(dt));
        double step = dt / steps;
        for (int i = 0; i < steps; i++)
        {
            double k = 1 - Math.exp(-step / 15);
            int tools = getToolCount();
            for (int t = 0; t < tools; t++)
            {
                mToolActual[t] += ((mToolTarget[t] > 0 ? mToolTarget[t] : AMBIENT) - mToolActual[t]) * k;
            }
            mBedActual += ((mBedTarget > 0 ? mBedTarget : AMBIENT) - mBedActual) * k;
            double before = mSimTime;
            mSimTime += step;
            if (Math.floor(mSimTime) > Math.floor(before))
            {
                mHistory.add(temperatures((long) (mEpoch + mSimTime)));
                if (mHistory.size() > 300)
                {
                    mHistory.remove(0);
                }
            }
        }
        if (PRINTING.equals(mState) && mJobFile != null && !mJobDone)
        {
            mPrintTime += dt;
            if (mPrintTime >= mJobFile.mEstimatedPrintTime)
            {
                mPrintTime = mJobFile.mEstimatedPrintTime;
                endJob(true, "print_done");
            }
        }
    }

    /** Ends the job: success (done) or not (cancelled / failed); the file stays selected. */
    private void endJob(boolean success, String stat)
    {
        mJobDone = true;
        mState = OPERATIONAL;
        mJobFile.recordPrint(success, mPrintTime, mCurrentProfile);
        count(stat);
        Date now = new Date();
        double hours = mPrintTime / 3600;
        mDailyHours.put(format("yyyy-MM-dd", now), hours + (mDailyHours.containsKey(format("yyyy-MM-dd", now)) ? mDailyHours.get(format("yyyy-MM-dd", now)) : 0));
        mMonthlyHours.put(format("yyyy-MM", now), hours + (mMonthlyHours.containsKey(format("yyyy-MM", now)) ? mMonthlyHours.get(format("yyyy-MM", now)) : 0));
        for (Timelapse timelapse : mUnrendered)
        {
            if (timelapse.mRecording)
            {
                timelapse.mRecording = false;
                String type = mTimelapseConfig.get("type").getAsString();
                double interval = "timed".equals(type) ? mTimelapseConfig.get("interval").getAsDouble() : 10;
                timelapse.mData = new byte[(int) Math.min(1 << 20, 1024 * (1 + mPrintTime / interval))];
            }
        }
    }

    private static String format(String pattern, Date date)
    {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private void count(String stat)
    {
        mStats.put(stat, mStats.get(stat) + 1);
    }

    private boolean isOperational()
    {
        return OPERATIONAL.equals(mState) || PRINTING.equals(mState) || PAUSED.equals(mState);
    }

    private void requireOperational() throws HttpError
    {
        if (!isOperational())
        {
            throw new HttpError(409, "Printer is not operational");
        }
    }

    private int getToolCount()
    {
        JsonObject profile = mProfiles.get(mCurrentProfile);
        return profile.getAsJsonObject("extruder").get("count").getAsInt();
    }

    // ------------------------------------------------------------------------------------------
    // Connection

    private Reply connection(Request r) throws HttpError
    {
        if (r.is("GET"))
        {
            JsonObject current = obj("state", mState, "port", mConnectedPort, "baudrate", mBaudrate == 0 ? null : mBaudrate,
                    "printerProfile", mCurrentProfile);
            // Options list only the ports; OctoPrint also lists baudrates, printer profiles and
            // the port, baudrate and profile preferences.
            return ok(obj("current", current, "options", obj("ports", array(mPorts))));
        }
        r.expect("POST");
        JsonObject body = r.json();
        String command = Request.command(body);
        if ("connect".equals(command))
        {
            String port = body.has("port") ? Request.string(body, "port") : null;
            if (port != null && !mPorts.contains(port))
            {
                throw new HttpError(400, "Invalid port: " + port);
            }
            int baudrate = body.has("baudrate") ? (int) Request.number(body, "baudrate") : 0;
            if (baudrate != 0 && !BAUDRATES.contains(baudrate))
            {
                throw new HttpError(400, "Invalid baudrate: " + baudrate);
            }
            String profile = body.has("printerProfile") ? Request.string(body, "printerProfile") : mCurrentProfile;
            if (!mProfiles.containsKey(profile))
            {
                throw new HttpError(400, "Invalid printer profile: " + profile);
            }
            abortJob();
            mCurrentProfile = profile;
            if (port == null && !mPorts.isEmpty())
            {
                port = mPorts.get(0);
            }
            if (port == null)
            {
                mState = "Error: Failed to autodetect serial port";
                return noContent();
            }
            mConnectedPort = port;
            mBaudrate = baudrate == 0 ? 115200 : baudrate;
            // The state becomes Operational at once; OctoPrint connects in the background and
            // passes through opening and connecting states first.
            mState = OPERATIONAL;
            return noContent();
        }
        if ("disconnect".equals(command))
        {
            abortJob();
            mState = CLOSED;
            mConnectedPort = null;
            mBaudrate = 0;
            return noContent();
        }
        throw new HttpError(400, "Unknown command: " + command);
    }

    private void abortJob()
    {
        if (PRINTING.equals(mState) || PAUSED.equals(mState))
        {
            endJob(false, "print_failed");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Printer

    private JsonObject temperatures(long time)
    {
        JsonObject o = new JsonObject();
        if (time > 0)
        {
            o.addProperty("time", time);
        }
        for (int t = 0; t < getToolCount(); t++)
        {
            o.add("tool" + t, obj("actual", round(mToolActual[t]), "target", mToolTarget[t], "offset", mToolOffset[t]));
        }
        if (mProfiles.get(mCurrentProfile).get("heatedBed").getAsBoolean())
        {
            o.add("bed", obj("actual", round(mBedActual), "target", mBedTarget, "offset", mBedOffset));
        }
        return o;
    }

    private Reply printer(Request r, String sub) throws HttpError
    {
        switch (sub)
        {
            case "":
            {
                r.expect("GET");
                requireOperational();
                JsonObject temperature = temperatures(0);
                if ("true".equals(r.mQuery.get("history")))
                {
                    int limit = mHistory.size();
                    try
                    {
                        limit = Math.min(limit, Integer.parseInt(r.mQuery.get("limit")));
                    }
                    catch (NumberFormatException e)
                    {
                        // No limit given: the whole history.
                    }
                    temperature.add("history", array(mHistory.subList(mHistory.size() - Math.max(0, limit), mHistory.size())));
                }
                // Only the temperature part; OctoPrint's full printer state also holds sd and
                // state sections.
                return ok(obj("temperature", temperature));
            }
            case "printhead": return printhead(r);
            case "tool": return tool(r);
            case "bed": return bed(r);
            case "command": return command(r);
            default:
                // /api/printer/sd answers 404 here, while OctoPrint serves the SD card state and
                // its commands there.
                throw new HttpError(404, "Not found");
        }
    }

    private Reply printhead(Request r) throws HttpError
    {
        r.expect("POST");
        JsonObject body = r.json();
        String command = Request.command(body);
        requireOperational();
        if (PRINTING.equals(mState))
        {
            throw new HttpError(409, "Printer is currently printing");
        }
        String axes = "xyz";
        if ("jog".equals(command))
        {
            boolean absolute = Request.bool(body, "absolute", false);
            for (int a = 0; a < 3; a++)
            {
                String axis = axes.substring(a, a + 1);
                if (body.has(axis))
                {
                    double value = Request.number(body, axis);
                    mHead[a] = absolute ? value : mHead[a] + value;
                }
            }
            return noContent();
        }
        if ("home".equals(command))
        {
            if (!body.has("axes") || !body.get("axes").isJsonArray())
            {
                throw new HttpError(400, "Missing axes");
            }
            for (JsonElement axis : body.getAsJsonArray("axes"))
            {
                int a = axes.indexOf(axis.getAsString());
                if (a < 0 || axis.getAsString().length() != 1)
                {
                    throw new HttpError(400, "Invalid axis: " + axis);
                }
                mHead[a] = 0;
            }
            return noContent();
        }
        // feedrate, which OctoPrint accepts here to set the feed rate factor, is refused with 400.
        throw new HttpError(400, "Unknown command: " + command);
    }

    private int toolIndex(String name) throws HttpError
    {
        if (name.matches("tool[0-9]") && name.charAt(4) - '0' < getToolCount())
        {
            return name.charAt(4) - '0';
        }
        throw new HttpError(400, "Invalid tool: " + name);
    }

    private Reply tool(Request r) throws HttpError
    {
        if (r.is("GET"))
        {
            requireOperational();
            JsonObject o = temperatures(0);
            o.remove("bed");
            return ok(o);
        }
        r.expect("POST");
        JsonObject body = r.json();
        String command = Request.command(body);
        requireOperational();
        if ("target".equals(command) || "offset".equals(command))
        {
            String key = command + "s";
            if (!body.has(key) || !body.get(key).isJsonObject())
            {
                throw new HttpError(400, "Missing " + key);
            }
            JsonObject values = body.getAsJsonObject(key);
            Map<Integer, Double> parsed = new LinkedHashMap<>();
            for (String tool : values.keySet())
            {
                double value = Request.number(values, tool);
                if ("offset".equals(command) && Math.abs(value) > 50)
                {
                    throw new HttpError(400, "Offset out of range: " + value);
                }
                parsed.put(toolIndex(tool), value);
            }
            for (Map.Entry<Integer, Double> entry : parsed.entrySet())
            {
                ("target".equals(command) ? mToolTarget : mToolOffset)[entry.getKey()] = entry.getValue();
            }
            return noContent();
        }
        if ("select".equals(command) || "extrude".equals(command))
        {
            if (PRINTING.equals(mState))
            {
                throw new HttpError(409, "Printer is currently printing");
            }
            if ("select".equals(command))
            {
                mSelectedTool = toolIndex(Request.string(body, "tool"));
            }
            else
            {
                mExtruded[mSelectedTool] += Request.number(body, "amount");
            }
            return noContent();
        }
        // flowrate, which OctoPrint accepts here to set the flow rate factor, is refused with 400.
        throw new HttpError(400, "Unknown command: " + command);
    }

    private Reply bed(Request r) throws HttpError
    {
        if (!mProfiles.get(mCurrentProfile).get("heatedBed").getAsBoolean())
        {
            throw new HttpError(409, "Printer does not have a heated bed");
        }
        if (r.is("GET"))
        {
            requireOperational();
            return ok(obj("bed", temperatures(0).get("bed")));
        }
        r.expect("POST");
        JsonObject body = r.json();
        String command = Request.command(body);
        requireOperational();
        if ("target".equals(command))
        {
            mBedTarget = Request.number(body, "target");
            return noContent();
        }
        if ("offset".equals(command))
        {
            double offset = Request.number(body, "offset");
            if (Math.abs(offset) > 50)
            {
                throw new HttpError(400, "Offset out of range: " + offset);
            }
            mBedOffset = offset;
            return noContent();
        }
        throw new HttpError(400, "Unknown command: " + command);
    }

    private Reply command(Request r) throws HttpError
    {
        r.expect("POST");
        JsonObject body = r.json();
        List<String> lines = new ArrayList<>();
        if (body.has("commands") && body.get("commands").isJsonArray())
        {
            for (JsonElement line : body.getAsJsonArray("commands"))
            {
                lines.add(line.getAsString());
            }
        }
        else if (body.has("command"))
        {
            lines.add(Request.string(body, "command"));
        }
        else if (!body.has("script"))
        {
            throw new HttpError(400, "Need command, commands or script");
        }
        // A script request runs and records no lines here; OctoPrint renders the named GCODE
        // script and sends it to the printer.
        requireOperational();
        for (String line : lines)
        {
            mGcode.add(line.trim());
            applyGcode(line.trim().toUpperCase(Locale.US));
        }
        return noContent();
    }

    /** What the printer does with the few G-codes that change the state reported here. */
    private void applyGcode(String line)
    {
        String[] words = line.split("\\s+");
        Double s = null;
        int tool = mSelectedTool;
        for (String word : words)
        {
            try
            {
                if (word.startsWith("S"))
                {
                    s = Double.parseDouble(word.substring(1));
                }
                else if (word.startsWith("T") && word.length() > 1)
                {
                    tool = Integer.parseInt(word.substring(1));
                }
            }
            catch (NumberFormatException e)
            {
                return;
            }
        }
        boolean toolOk = tool >= 0 && tool < getToolCount();
        if ((words[0].equals("M104") || words[0].equals("M109")) && s != null && toolOk)
        {
            mToolTarget[tool] = s;
        }
        else if ((words[0].equals("M140") || words[0].equals("M190")) && s != null)
        {
            mBedTarget = s;
        }
        else if (words[0].matches("T[0-9]") && toolOk)
        {
            mSelectedTool = tool;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Job

    private Reply job(Request r) throws HttpError
    {
        if (r.is("GET"))
        {
            StoredFile f = mJobFile;
            JsonObject file = obj("name", f == null ? null : f.mName, "path", f == null ? null : f.getPath(),
                    "origin", f == null ? null : f.mOrigin, "size", f == null ? null : f.mData.length);
            JsonObject job = obj("file", file);
            boolean started = f != null && (mPrintTime > 0 || mJobDone || PRINTING.equals(mState) || PAUSED.equals(mState));
            // Completion and file position follow the simulated print time against the estimate;
            // OctoPrint takes completion from the file position the print has reached.
            double fraction = f == null ? 0 : mPrintTime / f.mEstimatedPrintTime;
            JsonObject progress = obj("completion", started ? round(fraction * 100) : null,
                    "filepos", started ? (long) (fraction * f.mData.length) : null,
                    "printTime", started ? (long) mPrintTime : null,
                    "printTimeLeft", started ? (long) (f.mEstimatedPrintTime - mPrintTime) : null);
            // No top-level state field and no estimatedPrintTime under job, both of which
            // OctoPrint's job answer holds.
            return ok(obj("job", job, "progress", progress));
        }
        r.expect("POST");
        JsonObject body = r.json();
        String command = Request.command(body);
        requireOperational();
        switch (command)
        {
            case "start":
                if (!OPERATIONAL.equals(mState) || mJobFile == null)
                {
                    throw new HttpError(409, mJobFile == null ? "No file selected" : "Printer is already printing");
                }
                startJob();
                return noContent();
            case "restart":
                if (!PAUSED.equals(mState))
                {
                    throw new HttpError(409, "Printer is not paused");
                }
                startJob();
                return noContent();
            case "cancel":
                if (!PRINTING.equals(mState) && !PAUSED.equals(mState))
                {
                    throw new HttpError(409, "Printer is neither printing nor paused");
                }
                endJob(false, "print_cancelled");
                return noContent();
            case "pause":
                if (!PRINTING.equals(mState) && !PAUSED.equals(mState))
                {
                    throw new HttpError(409, "Printer is neither printing nor paused");
                }
                String action = body.has("action") ? Request.string(body, "action") : "toggle";
                if ("toggle".equals(action))
                {
                    action = PRINTING.equals(mState) ? "pause" : "resume";
                }
                if ("pause".equals(action))
                {
                    mState = PAUSED;
                }
                else if ("resume".equals(action))
                {
                    mState = PRINTING;
                }
                else
                {
                    throw new HttpError(400, "Unknown action: " + action);
                }
                return noContent();
            default:
                throw new HttpError(400, "Unknown command: " + command);
        }
    }

    private void startJob()
    {
        mPrintTime = 0;
        mJobDone = false;
        mState = PRINTING;
        count("print_started");
        if (!"off".equals(mTimelapseConfig.get("type").getAsString()))
        {
            String base = mJobFile.mName.contains(".") ? mJobFile.mName.substring(0, mJobFile.mName.lastIndexOf('.')) : mJobFile.mName;
            Timelapse timelapse = new Timelapse(base + "_" + format("yyyyMMddHHmmss", new Date()), new byte[0]);
            timelapse.mRecording = true;
            mUnrendered.add(timelapse);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Files

    private StoredFile root(String origin) throws HttpError
    {
        if ("local".equals(origin))
        {
            return mLocal;
        }
        if ("sdcard".equals(origin))
        {
            return mSdCard;
        }
        throw new HttpError(404, "Unknown origin: " + origin);
    }

    /** The file or folder at path (empty path = the root), or null. */
    private static StoredFile find(StoredFile root, String path)
    {
        StoredFile current = root;
        for (String name : path.split("/"))
        {
            if (name.isEmpty())
            {
                continue;
            }
            current = current.mFolder ? current.mChildren.get(name) : null;
            if (current == null)
            {
                return null;
            }
        }
        return current;
    }

    /** The folder at path, made with its parents when missing. */
    private static StoredFile folder(StoredFile root, String path) throws HttpError
    {
        StoredFile current = root;
        for (String name : path.split("/"))
        {
            if (name.isEmpty())
            {
                continue;
            }
            StoredFile child = current.mChildren.get(name);
            if (child == null)
            {
                child = new StoredFile(root.mOrigin, current.getPath(), name, true, null);
                current.mChildren.put(name, child);
            }
            else if (!child.mFolder)
            {
                throw new HttpError(409, "Not a folder: " + child.getPath());
            }
            current = child;
        }
        return current;
    }

    private JsonObject listing(StoredFile folder, boolean recursive)
    {
        JsonArray files = new JsonArray();
        for (StoredFile child : folder.mChildren.values())
        {
            files.add(child.toJson(recursive));
        }
        return obj("files", files);
    }

    private Reply files(Request r, String rest) throws HttpError
    {
        boolean recursive = "true".equals(r.mQuery.get("recursive"));
        if (rest.isEmpty())
        {
            r.expect("GET");
            JsonObject all = listing(mLocal, recursive);
            for (JsonElement file : listing(mSdCard, false).getAsJsonArray("files"))
            {
                all.getAsJsonArray("files").add(file);
            }
            // No free or total disk space in the answer, which OctoPrint's file listing includes.
            return ok(all);
        }
        String[] parts = rest.split("/", 2);
        StoredFile root = root(parts[0]);
        String path = parts.length > 1 ? parts[1] : "";
        if (path.isEmpty())
        {
            r.expect("POST");
            if (r.mFileName != null)
            {
                return upload(r, root);
            }
            if (r.mFields.containsKey("foldername") && root == mLocal)
            {
                String name = r.mFields.get("foldername");
                String parent = r.mFields.containsKey("path") ? r.mFields.get("path") : "";
                if (name.isEmpty() || name.contains("/") || find(root, parent + "/" + name) != null)
                {
                    throw new HttpError(name.isEmpty() || name.contains("/") ? 400 : 409, "Cannot create folder " + name);
                }
                StoredFile folder = folder(root, parent + "/" + name);
                return json(201, obj("folder", reference(folder)));
            }
            throw new HttpError(400, "No file to upload and no folder to create");
        }
        StoredFile file = find(root, path);
        if (file == null)
        {
            throw new HttpError(404, "File not found: " + path);
        }
        if (r.is("DELETE"))
        {
            if (holdsRunningJob(file))
            {
                throw new HttpError(409, "Trying to delete a file that is currently being printed");
            }
            if (mJobFile != null && contains(file, mJobFile))
            {
                mJobFile = null;
            }
            find(root, file.mParentPath).mChildren.remove(file.mName);
            return noContent();
        }
        r.expect("POST");
        JsonObject body = r.json();
        String command = Request.command(body);
        switch (command)
        {
            case "select":
                if (!file.isMachineCode())
                {
                    throw new HttpError(415, "Cannot select " + path + " for printing, not a machinecode file");
                }
                select(file, Request.bool(body, "print", false));
                return noContent();
            case "move":
                return move(root, file, Request.string(body, "destination"));
            case "slice":
                return slice(root, file, body);
            default:
                throw new HttpError(400, "Unknown command: " + command);
        }
    }

    private JsonObject reference(StoredFile file)
    {
        return obj("name", file.mName, "path", file.getPath(), "origin", file.mOrigin);
    }

    private static boolean contains(StoredFile folder, StoredFile file)
    {
        return folder == file || folder.mFolder && folder.mOrigin.equals(file.mOrigin)
                && (file.getPath() + "/").startsWith(folder.getPath() + "/");
    }

    private boolean holdsRunningJob(StoredFile file)
    {
        return mJobFile != null && (PRINTING.equals(mState) || PAUSED.equals(mState)) && contains(file, mJobFile);
    }

    private void select(StoredFile file, boolean print) throws HttpError
    {
        if (PRINTING.equals(mState) || PAUSED.equals(mState))
        {
            throw new HttpError(409, "Printer is already printing, cannot select a new file");
        }
        if (print)
        {
            requireOperational();
        }
        mJobFile = file;
        mPrintTime = 0;
        mJobDone = false;
        if (print)
        {
            startJob();
        }
    }

    private Reply upload(Request r, StoredFile root) throws HttpError
    {
        String name = r.mFileName.substring(Math.max(r.mFileName.lastIndexOf('/'), r.mFileName.lastIndexOf('\\')) + 1);
        boolean sdcard = root == mSdCard;
        if (!StoredFile.isValidName(name) || sdcard && !StoredFile.isMachineCodeName(name))
        {
            throw new HttpError(415, "Could not upload the file " + name + ", invalid type");
        }
        if (sdcard && (!OPERATIONAL.equals(mState)))
        {
            throw new HttpError(409, "Can not upload to SD card, printer is either not operational or already busy");
        }
        StoredFile parent = folder(root, sdcard || !r.mFields.containsKey("path") ? "" : r.mFields.get("path"));
        StoredFile existing = parent.mChildren.get(name);
        if (existing != null && (existing.mFolder || holdsRunningJob(existing)))
        {
            throw new HttpError(409, "Trying to overwrite a folder or a file that is currently being printed");
        }
        StoredFile file = new StoredFile(root.mOrigin, parent.getPath(), name, false, r.mFileData);
        parent.mChildren.put(name, file);
        if (existing != null && existing == mJobFile)
        {
            mJobFile = file;
        }
        count("upload");
        boolean print = "true".equalsIgnoreCase(r.mFields.get("print"));
        if (print || "true".equalsIgnoreCase(r.mFields.get("select")))
        {
            select(file, print);
        }
        JsonObject files = new JsonObject();
        files.add(root.mOrigin, reference(file));
        // No done flag, which OctoPrint adds to tell whether the uploaded file is fully processed.
        return json(201, obj("files", files));
    }

    private Reply move(StoredFile root, StoredFile file, String destination) throws HttpError
    {
        if (root != mLocal)
        {
            throw new HttpError(400, "Cannot move on the SD card");
        }
        if (holdsRunningJob(file))
        {
            throw new HttpError(409, "Trying to move a file that is currently in use");
        }
        StoredFile target = find(root, destination);
        StoredFile parent;
        String name;
        if (target != null && target.mFolder)
        {
            parent = target;
            name = file.mName;
        }
        else
        {
            int slash = destination.lastIndexOf('/');
            parent = find(root, slash < 0 ? "" : destination.substring(0, slash));
            name = destination.substring(slash + 1);
            if (parent == null || !parent.mFolder || name.isEmpty())
            {
                throw new HttpError(404, "Destination not found: " + destination);
            }
        }
        if (parent.mChildren.containsKey(name) || contains(file, parent))
        {
            throw new HttpError(409, "Destination exists or lies inside the source: " + destination);
        }
        find(root, file.mParentPath).mChildren.remove(file.mName);
        file.mName = name;
        parent.mChildren.put(name, file);
        repath(file, parent.getPath());
        return json(201, reference(file));
    }

    private static void repath(StoredFile file, String parentPath)
    {
        file.mParentPath = parentPath;
        for (StoredFile child : file.mChildren.values())
        {
            repath(child, file.getPath());
        }
    }

    private Reply slice(StoredFile root, StoredFile file, JsonObject body) throws HttpError
    {
        if (!"model".equals(file.getType()) || root != mLocal)
        {
            throw new HttpError(415, "Cannot slice " + file.getPath() + ", not a model file");
        }
        String slicer = body.has("slicer") ? Request.string(body, "slicer") : "cura";
        Map<String, JsonObject> profiles = mSlicerProfiles.get(slicer);
        if (profiles == null)
        {
            throw new HttpError(404, "Slicer " + slicer + " not found");
        }
        String profile = body.has("profile") ? Request.string(body, "profile") : "default";
        if (!profiles.containsKey(profile))
        {
            throw new HttpError(404, "Profile " + profile + " not found for slicer " + slicer);
        }
        if (body.has("printerProfile") && !mProfiles.containsKey(Request.string(body, "printerProfile")))
        {
            throw new HttpError(404, "Printer profile not found");
        }
        String base = file.mName.substring(0, file.mName.lastIndexOf('.'));
        String name = body.has("gcode") ? Request.string(body, "gcode") : base + ".gco";
        if (!StoredFile.isMachineCodeName(name))
        {
            throw new HttpError(415, "Not a machinecode name: " + name);
        }
        boolean print = Request.bool(body, "print", false);
        if ((print || Request.bool(body, "select", false)) && (PRINTING.equals(mState) || PAUSED.equals(mState)))
        {
            throw new HttpError(409, "Printer is already printing, cannot select a new file");
        }
        // One 20 mm square per layer, as many layers as the model has kilobytes (at least 10).
        StringBuilder gcode = new StringBuilder("; sliced from " + file.mName + " by " + slicer + ", profile " + profile + "\nG28\nG92 E0\n");
        double e = 0;
        for (int layer = 1; layer <= Math.max(10, file.mData.length / 1024); layer++)
        {
            gcode.append("G1 Z").append(layer * 0.2).append(" F600\n");
            for (String corner : new String[] {"X20 Y0", "X20 Y20", "X0 Y20", "X0 Y0"})
            {
                e += 0.8;
                gcode.append("G1 ").append(corner).append(String.format(Locale.US, " E%.2f F1200%n", e));
            }
        }
        StoredFile parent = find(root, file.mParentPath);
        StoredFile result = new StoredFile("local", parent.getPath(), name, false, gcode.toString().getBytes(StandardCharsets.UTF_8));
        parent.mChildren.put(name, result);
        if (print || Request.bool(body, "select", false))
        {
            select(result, print);
        }
        return json(202, reference(result));
    }

    // ------------------------------------------------------------------------------------------
    // Slicing, timelapse, system commands, printer profiles, settings

    private Reply slicing(Request r, String rest) throws HttpError
    {
        if (rest.isEmpty())
        {
            r.expect("GET");
            JsonObject slicers = new JsonObject();
            for (Map.Entry<String, Map<String, JsonObject>> slicer : mSlicerProfiles.entrySet())
            {
                JsonObject profiles = new JsonObject();
                for (Map.Entry<String, JsonObject> profile : slicer.getValue().entrySet())
                {
                    profiles.add(profile.getKey(), profile.getValue());
                }
                // Every slicer is named CuraEngine and lacks the configured field of OctoPrint's
                // slicer list.
                slicers.add(slicer.getKey(), obj("key", slicer.getKey(), "displayName", "CuraEngine", "default", true,
                        "profiles", profiles));
            }
            return ok(slicers);
        }
        String[] parts = rest.split("/");
        Map<String, JsonObject> profiles = mSlicerProfiles.get(parts[0]);
        if (profiles == null || parts.length != 3 || !"profiles".equals(parts[1]))
        {
            throw new HttpError(404, "Not found");
        }
        String key = parts[2];
        JsonObject profile = profiles.get(key);
        if (r.is("PUT"))
        {
            profile = obj("key", key, "default", Request.bool(r.json(), "default", false));
            profiles.put(key, profile);
            return json(201, profile);
        }
        r.expect("DELETE");
        if (profile == null)
        {
            throw new HttpError(404, "Profile " + key + " not found");
        }
        if (profile.get("default").getAsBoolean())
        {
            throw new HttpError(409, "Cannot delete the default profile");
        }
        profiles.remove(key);
        return noContent();
    }

    /** A timelapse movie (rendered) or its frames (unrendered). */
    private static final class Timelapse
    {
        final String mName;
        byte[] mData;
        final long mDate = System.currentTimeMillis();
        boolean mRecording;

        Timelapse(String name, byte[] data)
        {
            mName = name;
            mData = data;
        }

        JsonObject toJson(String baseUrl, boolean rendered)
        {
            double size = mData.length;
            String unit = "B";
            for (String next : new String[] {"KB", "MB", "GB"})
            {
                if (size < 1024)
                {
                    break;
                }
                size /= 1024;
                unit = next;
            }
            JsonObject o = obj("name", mName, "size", String.format(Locale.US, "%.1f%s", size, unit), "bytes", mData.length,
                    "date", format("yyyy-MM-dd HH:mm", new Date(mDate)));
            if (rendered)
            {
                o.addProperty("url", baseUrl + "/downloads/timelapse/" + mName);
            }
            else
            {
                o.addProperty("recording", mRecording);
                o.addProperty("rendering", false);
                o.addProperty("processing", false);
            }
            return o;
        }
    }

    private static Timelapse findTimelapse(List<Timelapse> list, String name) throws HttpError
    {
        for (Timelapse timelapse : list)
        {
            if (timelapse.mName.equals(name))
            {
                return timelapse;
            }
        }
        throw new HttpError(404, "Timelapse " + name + " not found");
    }

    private Reply timelapse(Request r, String rest) throws HttpError
    {
        if (rest.isEmpty())
        {
            if (r.is("POST"))
            {
                JsonObject body = r.json();
                String type = Request.string(body, "type");
                if (!Arrays.asList("off", "timed", "zchange").contains(type))
                {
                    throw new HttpError(400, "Invalid timelapse type: " + type);
                }
                JsonObject config = mTimelapseConfig.deepCopy();
                config.addProperty("type", type);
                for (String key : Arrays.asList("fps", "postRoll", "interval", "retractionZHop"))
                {
                    if (body.has(key))
                    {
                        double value = Request.number(body, key);
                        if (value < 0 || value == 0 && ("fps".equals(key) || "interval".equals(key)))
                        {
                            throw new HttpError(400, "Invalid value for " + key + ": " + value);
                        }
                        put(config, key, "retractionZHop".equals(key) ? (Object) value : (Object) (int) value);
                    }
                }
                config.addProperty("capturePostRoll", Request.bool(body, "capturePostRoll", config.get("capturePostRoll").getAsBoolean()));
                mTimelapseConfig = config;
            }
            else
            {
                r.expect("GET");
            }
            JsonArray files = new JsonArray();
            for (Timelapse timelapse : mRendered)
            {
                files.add(timelapse.toJson(getBaseUrl(), true));
            }
            JsonObject o = obj("config", mTimelapseConfig.deepCopy(), "files", files);
            if ("true".equals(r.mQuery.get("unrendered")))
            {
                JsonArray unrendered = new JsonArray();
                for (Timelapse timelapse : mUnrendered)
                {
                    unrendered.add(timelapse.toJson(getBaseUrl(), false));
                }
                o.add("unrendered", unrendered);
            }
            return ok(o);
        }
        if (rest.startsWith("unrendered/"))
        {
            Timelapse timelapse = findTimelapse(mUnrendered, rest.substring(11));
            if (timelapse.mRecording)
            {
                throw new HttpError(409, "Timelapse " + timelapse.mName + " is still being recorded");
            }
            r.expect("POST");
            if (!"render".equals(Request.command(r.json())))
            {
                throw new HttpError(400, "Unknown command");
            }
            mUnrendered.remove(timelapse);
            // Makes a blank movie a quarter the size of the frames (1024 bytes at least);
            // OctoPrint renders the recorded frames into a video.
            mRendered.add(new Timelapse(timelapse.mName + ".mp4", new byte[Math.max(1024, timelapse.mData.length / 4)]));
            return noContent();
        }
        r.expect("DELETE");
        mRendered.remove(findTimelapse(mRendered, rest));
        return noContent();
    }

    private JsonObject systemCommand(String[] command)
    {
        return obj("action", command[1], "name", command[2], "confirm", command[3], "source", command[0],
                "resource", getBaseUrl() + "/api/system/commands/" + command[0] + "/" + command[1]);
    }

    private Reply system(Request r, String rest) throws HttpError
    {
        String[] parts = rest.split("/");
        if (!"commands".equals(parts[0]) || parts.length == 2 || parts.length > 3)
        {
            throw new HttpError(404, "Not found");
        }
        if (parts.length == 3)
        {
            r.expect("POST");
            for (String[] command : mSystemCommands)
            {
                if (command[0].equals(parts[1]) && command[1].equals(parts[2]))
                {
                    // The run is only recorded; OctoPrint executes the command's shell line.
                    mSystemRuns.add(parts[1] + "/" + parts[2]);
                    return noContent();
                }
            }
            throw new HttpError(404, "Command " + parts[1] + "/" + parts[2] + " not found");
        }
        r.expect("GET");
        JsonObject all = obj("core", new JsonArray(), "custom", new JsonArray());
        for (String[] command : mSystemCommands)
        {
            all.getAsJsonArray(command[0]).add(systemCommand(command));
        }
        return ok(all);
    }

    private Reply printerProfiles(Request r) throws HttpError
    {
        // Only GET is served; OctoPrint also creates, updates and deletes printer profiles here.
        r.expect("GET");
        JsonObject profiles = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : mProfiles.entrySet())
        {
            // Profiles hold only id, name, heatedBed and the extruder count; OctoPrint's also hold
            // model, volume, axes, extruder offsets and nozzle diameter.
            JsonObject profile = entry.getValue().deepCopy();
            profile.addProperty("current", entry.getKey().equals(mCurrentProfile));
            profile.addProperty("default", entry.getKey().equals("_default"));
            profiles.add(entry.getKey(), profile);
        }
        return ok(obj("profiles", profiles));
    }

    private Reply settings()
    {
        // Only webcam.snapshotUrl; OctoPrint's settings answer holds the whole settings tree.
        return ok(obj("webcam", obj("snapshotUrl", getBaseUrl() + "/webcam/?action=snapshot")));
    }

    private Reply download(String path) throws HttpError
    {
        if (path.startsWith("timelapse/"))
        {
            Timelapse timelapse = findTimelapse(mRendered, path.substring(10));
            return new Reply(200, "video/mp4", timelapse.mData);
        }
        String[] parts = path.split("/", 3);
        if (parts.length == 3 && "files".equals(parts[0]))
        {
            StoredFile file = find(root(parts[1]), parts[2]);
            if (file != null && !file.mFolder)
            {
                Reply reply = new Reply(200, "application/octet-stream", file.mData);
                reply.mHeaders.put("Content-Disposition", "attachment; filename=\"" + file.mName + "\"");
                return reply;
            }
        }
        throw new HttpError(404, "Not found");
    }

    // ------------------------------------------------------------------------------------------
    // Plugins and webcam

    private void requirePlugin(String name) throws HttpError
    {
        if (mDisabledPlugins.contains(name))
        {
            throw new HttpError(404, "Not found");
        }
    }

    private Reply plugin(Request r, String name) throws HttpError
    {
        requirePlugin(name);
        switch (name)
        {
            case "stats":
            {
                r.expect("GET");
                JsonObject daily = hours(mDailyHours, "day");
                JsonObject monthly = hours(mMonthlyHours, "month");
                JsonObject prints = new JsonObject();
                for (Map.Entry<String, Integer> stat : mStats.entrySet())
                {
                    prints.add(stat.getKey(), array(Arrays.asList(stat.getValue())));
                }
                return ok(obj("dkwhDataset", daily, "mkwhDataset", monthly, "printDataset", prints));
            }
            case "psucontrol":
            {
                r.expect("POST");
                String command = Request.command(r.json());
                switch (command)
                {
                    case "getPSUState": return ok(obj("isPSUOn", mPsuOn));
                    case "turnPSUOn": mPsuOn = true; return noContent();
                    case "turnPSUOff": mPsuOn = false; return noContent();
                    default: throw new HttpError(400, "Unknown command: " + command);
                }
            }
            case "tplinksmartplug":
            {
                r.expect("POST");
                String command = Request.command(r.json());
                if ("turnOn".equals(command) || "turnOff".equals(command))
                {
                    mPlugOn = "turnOn".equals(command);
                }
                else if (!"checkStatus".equals(command))
                {
                    throw new HttpError(400, "Unknown command: " + command);
                }
                return ok(obj("currentState", mPlugOn ? "on" : "off"));
            }
            default:
                throw new HttpError(404, "Not found");
        }
    }

    /** Print hours per day or month, with the energy of a 150 W printer, as the stats plugin gives them. */
    private static JsonObject hours(Map<String, Double> hours, String dateKey)
    {
        List<String> kwh = new ArrayList<>();
        List<String> phour = new ArrayList<>();
        for (double h : hours.values())
        {
            kwh.add(String.format(Locale.US, "%.3f", h * 0.15));
            phour.add(String.format(Locale.US, "%.2f", h));
        }
        return obj(dateKey, array(hours.keySet()), "kwh", array(kwh), "phour", array(phour));
    }

    private Reply printHistory(Request r) throws HttpError
    {
        requirePlugin("printhistory");
        r.expect("GET");
        return ok(obj("history", new JsonArray()));
    }

    private Reply webcam(Request r) throws HttpError, IOException
    {
        r.expect("GET");
        String action = r.mQuery.get("action");
        if ("snapshot".equals(action))
        {
            return new Reply(200, "image/jpeg", snapshot());
        }
        throw new HttpError(404, "Not found");
    }

    /** A 320x240 JPEG drawn from the state: job progress bar, nozzle and bed temperature bars, moving head. */
    private byte[] snapshot() throws IOException
    {
        double completion;
        double tool;
        double bed;
        double head;
        synchronized (this)
        {
            advance();
            completion = mJobFile == null ? 0 : mPrintTime / mJobFile.mEstimatedPrintTime;
            tool = mToolActual[0];
            bed = mBedActual;
            head = mSimTime % 10 / 10;
        }
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 40, 48));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(60, 180, 90));
        g.fillRect(10, 220, (int) (300 * completion), 12);
        g.setColor(new Color(220, 80, 60));
        g.fillRect(20, 200 - (int) Math.min(180, tool * 0.6), 20, (int) Math.min(180, tool * 0.6));
        g.setColor(new Color(230, 160, 40));
        g.fillRect(50, 200 - (int) Math.min(180, bed * 1.2), 20, (int) Math.min(180, bed * 1.2));
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(90 + (int) (200 * head), 60, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // State for tests and the launcher

    public synchronized String getState()
    {
        advance();
        return mState;
    }

    public synchronized void setState(String state)
    {
        advance();
        mState = state;
    }

    public synchronized void setPorts(String... ports)
    {
        mPorts.clear();
        mPorts.addAll(Arrays.asList(ports));
    }

    public synchronized String getConnectedPort()
    {
        return mConnectedPort;
    }

    public synchronized int getBaudrate()
    {
        return mBaudrate;
    }

    public synchronized List<String> getGcode()
    {
        return new ArrayList<>(mGcode);
    }

    public synchronized List<String> getRequests()
    {
        return new ArrayList<>(mRequests);
    }

    public synchronized List<String> getSystemCommandsRun()
    {
        return new ArrayList<>(mSystemRuns);
    }

    public synchronized void clearRecords()
    {
        mGcode.clear();
        mRequests.clear();
        mSystemRuns.clear();
    }

    public synchronized void setSpeed(double speed)
    {
        advance();
        mSpeed = speed;
    }

    public synchronized double getToolTarget(int tool)
    {
        return mToolTarget[tool];
    }

    public synchronized double getToolOffset(int tool)
    {
        return mToolOffset[tool];
    }

    public synchronized double getBedTarget()
    {
        return mBedTarget;
    }

    public synchronized double getBedOffset()
    {
        return mBedOffset;
    }

    public synchronized void setBedTemperature(double actual, double target)
    {
        advance();
        mBedActual = actual;
        mBedTarget = target;
    }

    public synchronized double getExtruded(int tool)
    {
        return mExtruded[tool];
    }

    public synchronized double[] getHeadPosition()
    {
        return mHead.clone();
    }

    /** Adds (or replaces) a file; origin "local" (folders made as needed) or "sdcard". */
    public synchronized void addFile(String origin, String path, byte[] content)
    {
        try
        {
            int slash = path.lastIndexOf('/');
            StoredFile parent = folder(root(origin), slash < 0 ? "" : path.substring(0, slash));
            String name = path.substring(slash + 1);
            parent.mChildren.put(name, new StoredFile(origin, parent.getPath(), name, false, content));
        }
        catch (HttpError e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public void addFile(String origin, String path, String content)
    {
        addFile(origin, path, content.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void addFolder(String path)
    {
        try
        {
            folder(mLocal, path);
        }
        catch (HttpError e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public synchronized boolean hasFile(String origin, String path)
    {
        return getFile(origin, path) != null;
    }

    private StoredFile getFile(String origin, String path)
    {
        try
        {
            return find(root(origin), path);
        }
        catch (HttpError e)
        {
            return null;
        }
    }

    /** Every path of an origin, depth first; folders end with "/". */
    public synchronized List<String> listFiles(String origin)
    {
        List<String> paths = new ArrayList<>();
        StoredFile root = getFile(origin, "");
        if (root != null)
        {
            collect(root, paths);
        }
        return paths;
    }

    private static void collect(StoredFile folder, List<String> into)
    {
        for (StoredFile child : folder.mChildren.values())
        {
            into.add(child.getPath() + (child.mFolder ? "/" : ""));
            if (child.mFolder)
            {
                collect(child, into);
            }
        }
    }

    /** Selects a file as the job, and prints it when asked (the printer must be Operational then). */
    public synchronized void selectJob(String origin, String path, boolean print)
    {
        advance();
        StoredFile file = getFile(origin, path);
        if (file == null || !file.isMachineCode())
        {
            throw new IllegalArgumentException("No machine-code file at " + origin + "/" + path);
        }
        try
        {
            select(file, print);
        }
        catch (HttpError e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** The selected job's path, or null. */
    public synchronized String getJobFile()
    {
        return mJobFile == null ? null : mJobFile.getPath();
    }

    /** Moves the job to this completion (percent); 100 ends a running print. */
    public synchronized void setJobCompletion(double percent)
    {
        advance();
        if (mJobFile != null)
        {
            mPrintTime = Math.min(percent, 100) / 100 * mJobFile.mEstimatedPrintTime;
            advance();
        }
    }

    /** Adds a printer profile (the first is "_default": heated bed, one extruder). */
    public synchronized void addPrinterProfile(String id, String name, boolean heatedBed, int extruders)
    {
        mProfiles.put(id, obj("id", id, "name", name, "heatedBed", heatedBed, "extruder", obj("count", extruders)));
    }
    public synchronized void addSystemCommand(String source, String action, String name, String confirm)
    {
        mSystemCommands.add(new String[] {source, action, name, confirm});
    }

    public synchronized boolean isPsuOn()
    {
        return mPsuOn;
    }

    public synchronized boolean isPlugOn()
    {
        return mPlugOn;
    }

    /** A disabled plugin ("stats", "printhistory", "psucontrol", "tplinksmartplug") answers 404. */
    public synchronized void setPluginEnabled(String plugin, boolean enabled)
    {
        if (enabled)
        {
            mDisabledPlugins.remove(plugin);
        }
        else
        {
            mDisabledPlugins.add(plugin);
        }
    }

    /** Adds a rendered timelapse (a few KB) or a finished unrendered one. */
    public synchronized void addTimelapse(String name, boolean rendered)
    {
        (rendered ? mRendered : mUnrendered).add(new Timelapse(name, new byte[4096]));
    }

    public synchronized List<String> getTimelapseNames(boolean rendered)
    {
        List<String> names = new ArrayList<>();
        for (Timelapse timelapse : rendered ? mRendered : mUnrendered)
        {
            names.add(timelapse.mName);
        }
        return names;
    }

    /** The timelapse configuration as GET /api/timelapse gives it ("type", "fps", ...). */
    public synchronized JsonObject getTimelapseConfig()
    {
        return mTimelapseConfig.deepCopy();
    }

    /** Profile keys of a slicer ("cura"), or null for an unknown slicer. */
    public synchronized List<String> getSlicerProfiles(String slicer)
    {
        Map<String, JsonObject> profiles = mSlicerProfiles.get(slicer);
        return profiles == null ? null : new ArrayList<>(profiles.keySet());
    }
}

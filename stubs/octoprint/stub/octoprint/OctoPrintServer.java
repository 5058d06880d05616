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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
 * s.getCertificatePem() / s.getCertificateFile()   // the self-signed certificate, PEM
 * s.setDropRequests(true);         // close every connection without an answer; s.stop() unbinds, s.start() binds the same port again
 * s.setSpeed(100);                 // simulated seconds per real second (print progress, temperatures)
 * </pre>
 * State (all synchronized; reads advance the simulated time first):
 * getState()/setState("Closed"|"Operational"|"Printing"|"Paused"|...), getPorts()/setPorts(...),
 * getConnectedPort(), getBaudrate(); getGcode() (lines from /api/printer/command), getRequests() (every
 * non-GET request as "POST /api/job {body}"), getSystemCommandsRun() ("core/shutdown"), clearRecords();
 * getToolTemperature(i)/getToolTarget(i)/getToolOffset(i)/setToolTemperature(i, actual, target),
 * getBedTemperature()/getBedTarget()/getBedOffset()/setBedTemperature(actual, target), getSelectedTool(),
 * getExtruded(i), getHeadPosition() {x,y,z}; addFile(origin, path, content), addFolder(path),
 * hasFile(origin, path), getFileContent(origin, path), listFiles(origin) (paths, folders end with "/");
 * getJobFile() (path or null), getJobCompletion()/setJobCompletion(percent), getPrintTime();
 * isPsuOn()/setPsuOn(b), isPlugOn()/setPlugOn(b), setPluginEnabled("stats"|"printhistory"|"psucontrol"|
 * "tplinksmartplug", b); getStat("upload"|"print_started"|"print_done"|"print_failed"|"print_cancelled");
 * addSystemCommand(source, action, name, confirm), addPrinterProfile(id, name, heatedBed, extruders),
 * addTimelapse(name, rendered), getTimelapseNames(rendered), getTimelapseType(), getSlicerProfiles(slicer).
 * <p>
 * Answers as OctoPrint: 204 for commands, 409 when the printer state forbids, 400 for malformed JSON,
 * 401 without X-Api-Key (or ?apikey=), 403 with a wrong one (/downloads check a key only when given).
 * A machine-code file's estimated print time comes from its G0/G1 moves, 60 s at least.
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

    public String getCertificatePem() throws IOException
    {
        return new String(Files.readAllBytes(getCertificateFile().toPath()), StandardCharsets.US_ASCII);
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
        keystore.deleteOnExit();
        certificate.deleteOnExit();
        dir.deleteOnExit();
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
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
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
            key = r.mQuery.get("apikey");
        }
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
            case "version":
                r.expect("GET");
                return ok(obj("api", "0.1", "server", "1.3.12", "text", "OctoPrint 1.3.12"));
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
            JsonArray profiles = new JsonArray();
            for (JsonObject profile : mProfiles.values())
            {
                profiles.add(obj("id", profile.get("id"), "name", profile.get("name")));
            }
            JsonObject current = obj("state", mState, "port", mConnectedPort, "baudrate", mBaudrate == 0 ? null : mBaudrate,
                    "printerProfile", mCurrentProfile);
            JsonObject options = obj("ports", array(mPorts), "baudrates", array(BAUDRATES), "printerProfiles", profiles,
                    "portPreference", mPorts.isEmpty() ? null : mPorts.get(0), "baudratePreference", 115200,
                    "printerProfilePreference", "_default", "autoconnect", false);
            return ok(obj("current", current, "options", options));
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
        if ("fake_ack".equals(command))
        {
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

    private JsonObject stateJson()
    {
        boolean operational = isOperational();
        JsonObject flags = obj("operational", operational, "printing", PRINTING.equals(mState), "paused", PAUSED.equals(mState),
                "cancelling", false, "pausing", false, "sdReady", operational, "error", mState.startsWith("Error"),
                "ready", OPERATIONAL.equals(mState), "closedOrError", !operational);
        return obj("text", mState, "flags", flags);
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
                return ok(obj("temperature", temperature, "sd", obj("ready", true), "state", stateJson()));
            }
            case "printhead": return printhead(r);
            case "tool": return tool(r);
            case "bed": return bed(r);
            case "command": return command(r);
            case "sd":
                requireOperational();
                if (r.is("GET"))
                {
                    return ok(obj("ready", true));
                }
                r.expect("POST");
                Request.command(r.json());
                return noContent();
            default:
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
        if ("feedrate".equals(command))
        {
            Request.number(body, "factor");
            return noContent();
        }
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
        if ("flowrate".equals(command))
        {
            Request.number(body, "factor");
            return noContent();
        }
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
                    "display", f == null ? null : f.mName, "origin", f == null ? null : f.mOrigin,
                    "size", f == null ? null : f.mData.length, "date", f == null ? null : f.mDate);
            JsonObject filament = f == null ? null : obj("tool0", obj("length", f.mFilamentLength,
                    "volume", f.mFilamentLength * Math.PI * 0.875 * 0.875 / 1000));
            JsonObject job = obj("file", file, "estimatedPrintTime", f == null ? null : f.mEstimatedPrintTime,
                    "lastPrintTime", f == null || f.mSuccess == 0 ? null : f.mLastPrintTime, "filament", filament);
            boolean started = f != null && (mPrintTime > 0 || mJobDone || PRINTING.equals(mState) || PAUSED.equals(mState));
            double fraction = f == null ? 0 : mPrintTime / f.mEstimatedPrintTime;
            JsonObject progress = obj("completion", started ? round(fraction * 100) : null,
                    "filepos", started ? (long) (fraction * f.mData.length) : null,
                    "printTime", started ? (long) mPrintTime : null,
                    "printTimeLeft", started ? (long) (f.mEstimatedPrintTime - mPrintTime) : null,
                    "printTimeLeftOrigin", started ? "estimate" : null);
            return ok(obj("job", job, "progress", progress, "state", mState));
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
            files.add(child.toJson(getBaseUrl(), recursive));
        }
        return obj("files", files, "free", 8L * 1024 * 1024 * 1024, "total", 16L * 1024 * 1024 * 1024);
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
            return ok(all);
        }
        String[] parts = rest.split("/", 2);
        StoredFile root = root(parts[0]);
        String path = parts.length > 1 ? parts[1] : "";
        if (path.isEmpty())
        {
            if (r.is("GET"))
            {
                return ok(listing(root, recursive));
            }
            r.expect("POST");
            throw new HttpError(400, "No file to upload and no folder to create");
        }
        StoredFile file = find(root, path);
        if (file == null)
        {
            throw new HttpError(404, "File not found: " + path);
        }
        if (r.is("GET"))
        {
            return ok(file.toJson(getBaseUrl(), recursive || file.mFolder));
        }
        throw new HttpError(405, "Method not allowed");
    }

    private Reply download(String path) throws HttpError
    {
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

    private Reply webcam(Request r) throws HttpError
    {
        throw new HttpError(404, "Not found");
    }

    private Reply printHistory(Request r) throws HttpError
    {
        throw new HttpError(404, "Not found");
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

    public synchronized List<String> getPorts()
    {
        return new ArrayList<>(mPorts);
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

    public synchronized double getToolTemperature(int tool)
    {
        advance();
        return mToolActual[tool];
    }

    public synchronized double getToolTarget(int tool)
    {
        return mToolTarget[tool];
    }

    public synchronized double getToolOffset(int tool)
    {
        return mToolOffset[tool];
    }

    public synchronized void setToolTemperature(int tool, double actual, double target)
    {
        advance();
        mToolActual[tool] = actual;
        mToolTarget[tool] = target;
    }

    public synchronized double getBedTemperature()
    {
        advance();
        return mBedActual;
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

    public synchronized int getSelectedTool()
    {
        return mSelectedTool;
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

    /** The content of a file, or null when there is none at this path. */
    public synchronized byte[] getFileContent(String origin, String path)
    {
        StoredFile file = getFile(origin, path);
        return file == null || file.mFolder ? null : file.mData.clone();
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

    /** The selected job's path, or null. */
    public synchronized String getJobFile()
    {
        return mJobFile == null ? null : mJobFile.getPath();
    }

    /** Completion of the job in percent. */
    public synchronized double getJobCompletion()
    {
        advance();
        return mJobFile == null ? 0 : 100 * mPrintTime / mJobFile.mEstimatedPrintTime;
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

    /** Simulated seconds the job has printed. */
    public synchronized double getPrintTime()
    {
        advance();
        return mPrintTime;
    }

    /** Adds a printer profile (the first is "_default": heated bed, one extruder). */
    public synchronized void addPrinterProfile(String id, String name, boolean heatedBed, int extruders)
    {
        JsonObject volume = obj("width", 200.0, "depth", 200.0, "height", 200.0, "formFactor", "rectangular", "origin", "lowerleft");
        JsonArray offsets = new JsonArray();
        for (int i = 0; i < extruders; i++)
        {
            offsets.add(array(Arrays.asList(0.0, 0.0)));
        }
        JsonObject extruder = obj("count", extruders, "nozzleDiameter", 0.4, "offsets", offsets, "sharedNozzle", false);
        mProfiles.put(id, obj("id", id, "name", name, "model", name, "color", "default", "heatedBed", heatedBed,
                "heatedChamber", false, "volume", volume, "extruder", extruder));
    }
}

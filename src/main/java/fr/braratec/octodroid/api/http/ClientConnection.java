package fr.braratec.octodroid.api.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import fr.braratec.octodroid.api.Api;
import fr.braratec.octodroid.api.ApiDownload$OnFileDownloadStatus;
import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import unnamed.PlainHttpClientFactory;
import unnamed.SslHttpClientFactory;

/**
 * Class handling all web clients creation to perform api calls.
 */
public final class ClientConnection {

    /**
     * Timeouts in ms.
     */
    private static final int CONNECT_TIMEOUT        = (int) TimeUnit.SECONDS.toMillis(10L);
    /**
     * Both defaults come to 10 000 ms (10 s from TimeUnit). They are cast to int because the
     * factory methods take int milliseconds.
     */
    private static final int RESPONSE_TIMEOUT       = (int) TimeUnit.SECONDS.toMillis(10L);
    /**
     * 60 s comes to 60 000 ms, six times the connect and response defaults above. It is public so
     * other classes can pass it as a timeout.
     */
    public  static final int HTTP_FILE_UPLOAD_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60L);

    /**
     * All members are static, and the private constructor keeps other classes from creating
     * instances.
     */
    private ClientConnection(){
        // Private constructor
    }

    /**
     * Creates an okhttp client from the current octoprint profile.
     *
     * @return a new instance of an okhttp client.
     */
    public static OkHttpClient getOkHttpClient() {

        // Null selects the current default settings read from PrinterProfile and Memory$User.
        // Caching is done by ClientProvider, not here.
        return getOkHttpClient(null);
    }

    /**
     * Creates an okhttp client for the given profile.
     *
     * @param localProfile specs for this client. Uses default profile if null.
     * @return a new instance of an okhttp client.
     */
    @NonNull
    public static OkHttpClient getOkHttpClient(@Nullable final PrinterProfile.Profile localProfile) {

        // For the default profile, the SSL flag, cert trust and cert path come from
        // PrinterProfile, while modern TLS and basic auth come from Memory$User. A custom
        // profile supplies everything itself. All four paths use the same 10 s timeouts.
        return  localProfile == null ?
                    PrinterProfile.isEnableSSL() ?

                            // SSL with/without basic auth, default profile //
                            SslHttpClientFactory.createOkHttpClient(CONNECT_TIMEOUT, RESPONSE_TIMEOUT, PrinterProfile.isAutoTrustCert(), Memory$User.shouldUseModernTLS(), Memory$User.shouldUseBasicAuth(), Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd(), PrinterProfile.getCertPath()) :

                            // Without SSL, with/without basic auth //
                            PlainHttpClientFactory.createOkHttpClient(CONNECT_TIMEOUT, RESPONSE_TIMEOUT, Memory$User.shouldUseBasicAuth(), Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd())

        :

                // Custom profile //
                localProfile.isEnableSSL() ?

                        // SSL with/without basic auth //
                        SslHttpClientFactory.createOkHttpClient(CONNECT_TIMEOUT, RESPONSE_TIMEOUT, localProfile.isAutoTrustCert(), localProfile.isUseModernTLS(), localProfile.isEnableBasicAuth(), localProfile.getBasicAuthLogin(), localProfile.getBasicAuthPassword(), localProfile.getCertPath()) :

                        // Without SSL, with/without basic auth //
                        PlainHttpClientFactory.createOkHttpClient(CONNECT_TIMEOUT, RESPONSE_TIMEOUT, localProfile.isEnableBasicAuth(), localProfile.getBasicAuthLogin(), localProfile.getBasicAuthPassword());
    }

    /**
     * Factory method providing an OkHttp client with custom properties.
     *
     * @param autoTrustCert     trust certs OTHERS than default ones, including self-signed, expired, etc...
     * @param enableSsl         communicate over SSL
     * @param useModernTLS      use only modern TLS versions
     * @param enableBasicAuth   enable basic auth
     * @param basicAuthLogin    login for basic auth
     * @param basicAuthPassword password for basic auth
     * @param customCertPath    path of a custom certificate
     * @return an okhttp client instance for this octoprint config
     */
    @NonNull
    public static OkHttpClient getOkHttpClient(final boolean autoTrustCert, final boolean enableSsl, final boolean useModernTLS, final boolean enableBasicAuth, @Nullable final String basicAuthLogin, @Nullable final String basicAuthPassword, @Nullable final String customCertPath) {

        // Nothing is read from PrinterProfile or Memory$User here; every setting comes from the
        // arguments. When enableSsl is false, autoTrustCert, useModernTLS and customCertPath have
        // no effect.
        return  enableSsl ?

                // SSL with/without basic auth //
                SslHttpClientFactory.createOkHttpClient(CONNECT_TIMEOUT, RESPONSE_TIMEOUT, autoTrustCert, useModernTLS, enableBasicAuth, basicAuthLogin, basicAuthPassword, customCertPath) :

                // Without SSL, with/without basic auth //
                PlainHttpClientFactory.createOkHttpClient(CONNECT_TIMEOUT, RESPONSE_TIMEOUT, enableBasicAuth, basicAuthLogin, basicAuthPassword);
    }

    /**
     * Factory method providing an AsyncHttpClient with default properties.
     *
     * @param connectTimeout in ms
     * @param responseTimeout in ms
     * @return an asyncHttpClient instance for this octoprint config
     */
    @NonNull
    public static AsyncHttpClient getAsyncHttpClient(final int connectTimeout, final int responseTimeout) {

        AsyncHttpClient httpClient;

        try {

            // The SSL branch only receives the timeouts. The plain branch adds the X-Api-Key
            // header, redirects and basic auth itself.
            if(PrinterProfile.isEnableSSL()) {

                httpClient  = SslHttpClientFactory.createAsyncClient(connectTimeout, responseTimeout);
            }
            else {

                // Create a non ssl client
                httpClient = new AsyncHttpClient();
                // Add octoprint api token to header
                httpClient.addHeader("X-Api-Key", PrinterProfile.getApiKey());
                // Add timeout for connection in ms
                httpClient.setTimeout(connectTimeout);
                // In AsyncHttpClient, setTimeout also sets the response timeout, so this call has
                // to come after it to keep its own value.
                httpClient.setResponseTimeout(responseTimeout);
                // Allow redirection with body
                httpClient.setEnableRedirects(true);

                // Basic authentication enabled ?
                if (Memory$User.shouldUseBasicAuth()) {

                    // Add basic authentication with saved credentials
                    if (!TextUtils.isEmpty(Memory$User.getBasicAuthLogin()) && !TextUtils.isEmpty(Memory$User.getBasicAuthPwd())) {

                        // Credentials are set only when both login and password are non-empty.
                        // With basic auth on but one field empty, requests go out without
                        // credentials.
                        httpClient.setBasicAuth(Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd());
                    }
                }
            }
        }
        catch(Exception e) {
            // Create an empty client for this exception.
            httpClient = new AsyncHttpClient();
        }

        // Never null: if setup throws, the client returned is a bare AsyncHttpClient with no API
        // key, custom timeouts or credentials.
        return httpClient;
    }

    /**
     * Factory method providing an AsyncHttpClient with custom properties.
     *
     * @param autoTrustCert     trust certs OTHERS than default ones, including self-signed, expired, etc...
     * @param enableSsl         communicate over SSL
     * @param enableBasicAuth   enable basic auth
     * @param basicAuthLogin    login for basic auth
     * @param basicAuthPassword password for basic auth
     * @param certPath          path of a custom certificate (not used here)
     * @return an asyncHttpClient instance for this octoprint config
     */
    @NonNull
    public static AsyncHttpClient getAsyncHttpClient(final boolean autoTrustCert, final boolean enableSsl, final boolean enableBasicAuth, @Nullable final String basicAuthLogin, @Nullable final String basicAuthPassword, @Nullable final String certPath) {

        AsyncHttpClient httpClient;

        try {

            // The arguments choose SSL and basic auth, but both timeouts are always
            // Api.DEFAULT_TIMEOUT. The plain branch adds no X-Api-Key header.
            if(enableSsl) {

                httpClient  = SslHttpClientFactory.createAsyncClient(Api.DEFAULT_TIMEOUT, Api.DEFAULT_TIMEOUT, autoTrustCert, enableBasicAuth, basicAuthLogin, basicAuthPassword);
            }
            else {

                // Create a non ssl client
                httpClient = new AsyncHttpClient();
                // Add timeout for connection in ms
                httpClient.setTimeout(Api.DEFAULT_TIMEOUT);
                // This must follow setTimeout, which also sets the response timeout.
                httpClient.setResponseTimeout(Api.DEFAULT_TIMEOUT);
                // Allow redirection with body
                httpClient.setEnableRedirects(true);

                // Basic authentication enabled ?
                if (enableBasicAuth) {

                    // Add basic authentication with given credentials
                    if (!TextUtils.isEmpty(basicAuthLogin) && !TextUtils.isEmpty(basicAuthPassword)) {

                        // Set only when both values are non-empty. Otherwise requests carry no
                        // basic auth.
                        httpClient.setBasicAuth(basicAuthLogin, basicAuthPassword);
                    }
                }
            }

        }
        catch(Exception e) {

            // Create a default client on failure
            httpClient = new AsyncHttpClient();
        }

        // Never null: a setup failure yields a default client without timeouts, redirects or
        // credentials.
        return httpClient;
    }

    /**
     * Used to get a sync http client for files download & upload.
     *
     * @param sendApiToken    whether to send the octoprint api key header
     * @param connectTimeout  in ms
     * @param responseTimeout in ms
     * @return a syncHttpClient instance for this octoprint config
     */
    @NonNull
    public static SyncHttpClient getSyncHttpClient(boolean sendApiToken, int connectTimeout, int responseTimeout) {

        SyncHttpClient httpClient;

        try {

            // The plain branch sends a JSON Content-Type on every request. Unlike the async
            // clients, it sets basic auth credentials without checking them for empty values.
            if (PrinterProfile.isEnableSSL()) {

                httpClient  = SslHttpClientFactory.createSyncClient(sendApiToken, connectTimeout, responseTimeout);
            }
            else {

                // Create a non ssl client
                httpClient = new SyncHttpClient();
                // Send JSON content type
                httpClient.addHeader("Content-Type", "application/json");
                // Add timeout for connection in ms
                httpClient.setTimeout(connectTimeout);
                // Response delay
                httpClient.setResponseTimeout(responseTimeout);
                // Allow redirection with body
                httpClient.setEnableRedirects(true);

                // When false, requests carry no X-Api-Key header, whichever branch built the
                // client.
                if (sendApiToken){
                    // Add octoprint api token to header
                    httpClient.addHeader("X-Api-Key", PrinterProfile.getApiKey());
                }

                // Basic authentication enabled ?
                if (Memory$User.shouldUseBasicAuth()) {

                    // Add basic authentication with saved credentials
                    httpClient.setBasicAuth(Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd());
                }
            }
        }
        catch(Exception e) {
            // Create an empty client for this exception.
            httpClient = new SyncHttpClient();
        }

        // Never null: on failure the client has no headers, timeouts or credentials.
        return httpClient;
    }

    /**
     * @param serverUrl url to open the connection
     * @return an urlConnection instance for this octoprint config
     */
    @NonNull
    public static HttpURLConnection getUrlConnectionClient(@NonNull String serverUrl) {

        HttpURLConnection client = null;

        // Basic auth here comes from PrinterProfile, while the download overload below takes it
        // from Memory$User.
        if(PrinterProfile.isEnableSSL()) {

            client = SslHttpClientFactory.createUrlConnection(serverUrl, PrinterProfile.isEnableBasicAuth(), PrinterProfile.isAutoTrustCert(), PrinterProfile.getBasicAuthLogin(), PrinterProfile.getBasicAuthPwd(), PrinterProfile.getCertPath());
        }
        else {

            client = PlainHttpClientFactory.createUrlConnection(serverUrl, PrinterProfile.isEnableBasicAuth(), PrinterProfile.getBasicAuthLogin(), PrinterProfile.getBasicAuthPwd());
        }

        return client;
    }

    /**
     * Used to get an httpUrlConnection with custom properties.
     *
     * @param serverUrl         url to open the connection
     * @param enableBasicAuth   enable basic auth
     * @param autoTrustCert     trust certs OTHERS than default ones, including self-signed, expired, etc...
     * @param basicAuthLogin    login for basic auth
     * @param basicAuthPassword password for basic auth
     * @param certPath          path of a custom certificate
     * @return an urlConnection instance for this octoprint config
     */
    @NonNull
    public static HttpURLConnection getUrlConnectionClient(@NonNull String serverUrl, final boolean enableBasicAuth, final boolean autoTrustCert, @Nullable final String basicAuthLogin, @Nullable final String basicAuthPassword, @Nullable final String certPath) {

        HttpURLConnection client = null;

        // The SSL choice still comes from the current PrinterProfile, not from the arguments.
        // autoTrustCert and certPath only reach the SSL factory.
        if(PrinterProfile.isEnableSSL()) {

            client = SslHttpClientFactory.createUrlConnection(serverUrl, enableBasicAuth, autoTrustCert, basicAuthLogin, basicAuthPassword, certPath);
        }
        else {

            client = PlainHttpClientFactory.createUrlConnection(serverUrl, enableBasicAuth, basicAuthLogin, basicAuthPassword);
        }

        return client;
    }

    /**
     * Creates an URL Connection instance.
     *
     * @param ip              OctoPrint server address
     * @param location        web path of the file
     * @param downloadStatus  listener for a file download
     * @return an httpUrlConnection instance for file download usage
     */
    @Nullable
    public static HttpURLConnection getUrlConnectionClient(@NonNull final String ip, @NonNull final String location, @NonNull final ApiDownload$OnFileDownloadStatus downloadStatus) {

        // Returns null after reporting exactly one code to downloadStatus: -4 malformed URL, -3
        // file not found, -2 other I/O error, -1 anything else.
        try {

            // Keeps the checked exception handlers below reachable
            if (false) {
                throw (MalformedURLException) null;
            }
            if (false) {
                throw (FileNotFoundException) null;
            }

            // Create well formatted url String
            String       serverUrl = getFixedPath(ip, location);
            HttpURLConnection client    = null;

            // The SSL flag and cert trust come from PrinterProfile, while basic auth comes from
            // Memory$User.
            if(PrinterProfile.isEnableSSL()) {

                client = SslHttpClientFactory.createUrlConnection(serverUrl, Memory$User.shouldUseBasicAuth(), PrinterProfile.isAutoTrustCert(), Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd(), PrinterProfile.getCertPath());
            }
            else {

                client = PlainHttpClientFactory.createUrlConnection(serverUrl, Memory$User.shouldUseBasicAuth(), Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd());
            }

            return client;
        }
        catch (MalformedURLException e) {

            Log.d("ClientConnection", "downloadFile.MalformedURLException: " + e.getMessage());

            downloadStatus.onFileDownloadError(-4);
        }
        catch (FileNotFoundException e) {

            Log.d("ClientConnection", "downloadFile.FileNotFoundException: " + e.getMessage());
            downloadStatus.onFileDownloadError(-3);
        }
        catch (IOException e) {

            // IOException is caught after its subclasses MalformedURLException and
            // FileNotFoundException. Moving it higher would make those handlers unreachable and
            // fail to compile.
            Log.d("ClientConnection", "downloadFile.IOException: " + e.getMessage());
            downloadStatus.onFileDownloadError(-2);
        }
        catch (Exception e) {

            Log.d("ClientConnection", "downloadFile.Exception: " + e.getMessage());
            downloadStatus.onFileDownloadError(-1);
        }

        // Reached only after a catch block has reported an error code to the listener.
        return null;
    }

    /**
     * Get octoprint server path such as http://123.456.789:0000/MyFile.gcode.
     * Replace ~ character from path.
     * Append host and server address.
     *
     * @param ipServer Server url such as 123.456.789:0000
     * @param path     Web path of the file to download
     * @return Complete server base
     */
    public static String getFixedPath(@NonNull String ipServer, @NonNull String path) {

        // Encode ~ character in the path
        if (path.contains("~")) {

            // Only ~ is encoded, e.g. "/files/~a.gcode" becomes "/files/%7Ea.gcode". All other
            // characters are appended unchanged.
            path = path.replace("~", "%7E");
        }

        // The scheme follows the current profile's SSL flag, even when a caller works with another
        // profile.
        return Api.formatIp(ipServer, PrinterProfile.isEnableSSL()) + path;
    }
}

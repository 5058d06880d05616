/*
 * Builds okhttp, loopj and HttpURLConnection clients that share one trust decision made by
 * trustManager. That decision is one of three: a manager accepting any certificate when
 * autoTrustCert is set, one holding only the certificates of a file when a path is given, or null
 * to keep the platform's checks. Each builder wraps a non-null manager in a TLS SSLContext, and
 * only in the accept-any case also accepts any host name. The loopj variants read their settings
 * from PrinterProfile and Memory$User, while the okhttp and URL variants take every setting as
 * arguments. An unreadable certificate file surfaces as IllegalStateException from whichever
 * builder reads it.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import fr.braratec.octodroid.api.Memory$User;
import fr.braratec.octodroid.config.PrinterProfile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * HTTP clients for a server reached over TLS. Certificates are checked by the system, or against
 * a certificate file of the profile, or not at all when the profile trusts any certificate
 * (self-signed servers).
 */
public final class SslHttpClientFactory
{
    private SslHttpClientFactory()
    {
    }

    /**
     * @return an okhttp client; modernTls keeps to the modern TLS versions and ciphers.
     */
    @NonNull
    public static OkHttpClient createOkHttpClient(int connectTimeout, int readTimeout, boolean autoTrustCert, boolean modernTls, boolean enableBasicAuth, @Nullable String login, @Nullable String password, @Nullable String certPath)
    {
        // Timeouts and basic auth come from PlainHttpClientFactory's builder; this method only
        // layers TLS settings on top.
        final OkHttpClient.Builder builder = PlainHttpClientFactory.builder(connectTimeout, readTimeout, enableBasicAuth, login, password);
        final X509TrustManager trustManager = trustManager(autoTrustCert, certPath);
        // Null leaves okhttp's own socket factory and certificate checks in place.
        if (trustManager != null)
        {
            builder.sslSocketFactory(sslContext(trustManager).getSocketFactory(), trustManager);
            // With a certificate file the host name is still verified; only the accept-any case
            // skips that check.
            if (autoTrustCert)
                builder.hostnameVerifier(anyHost());
        }
        // The list holds only MODERN_TLS, so this client has no cleartext spec and excludes older
        // TLS versions and ciphers.
        if (modernTls)
            builder.connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS));
        return builder.build();
    }

    /**
     * @return a loopj client for the profile in use: API key, basic auth of the user.
     */
    @NonNull
    public static AsyncHttpClient createAsyncClient(int connectTimeout, int responseTimeout)
    {
        // Trust flag, basic auth flag and credentials are read from the current profile and user
        // at each call, not cached.
        final AsyncHttpClient client = createAsyncClient(connectTimeout, responseTimeout, PrinterProfile.isAutoTrustCert(),
                Memory$User.shouldUseBasicAuth(), Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd());
        client.addHeader("X-Api-Key", PrinterProfile.getApiKey());
        return client;
    }

    @NonNull
    public static AsyncHttpClient createAsyncClient(int connectTimeout, int responseTimeout, boolean autoTrustCert, boolean enableBasicAuth, @Nullable String login, @Nullable String password)
    {
        // 80 and 443 are the HTTP and HTTPS ports handed to loopj.
        final AsyncHttpClient client = new AsyncHttpClient(autoTrustCert, 80, 443);
        setUp(client, connectTimeout, responseTimeout, autoTrustCert, enableBasicAuth, login, password);
        return client;
    }

    /**
     * @return a blocking loopj client for the profile in use, JSON content type.
     */
    @NonNull
    public static SyncHttpClient createSyncClient(boolean sendApiKey, int connectTimeout, int responseTimeout)
    {
        final SyncHttpClient client = new SyncHttpClient(PrinterProfile.isAutoTrustCert(), 80, 443);
        // Same set-up as the async client, except that the API key header is optional here and the
        // JSON content type is always added.
        setUp(client, connectTimeout, responseTimeout, PrinterProfile.isAutoTrustCert(),
                Memory$User.shouldUseBasicAuth(), Memory$User.getBasicAuthLogin(), Memory$User.getBasicAuthPwd());
        client.addHeader("Content-Type", "application/json");
        if (sendApiKey)
            client.addHeader("X-Api-Key", PrinterProfile.getApiKey());
        return client;
    }

    /**
     * @return a connection to the URL with the trust and basic auth asked.
     * @throws IllegalArgumentException when the URL cannot be opened
     */
    @NonNull
    public static HttpURLConnection createUrlConnection(@NonNull String url, boolean enableBasicAuth, boolean autoTrustCert, @Nullable String login, @Nullable String password, @Nullable String certPath)
    {
        try
        {
            // openConnection only builds the connection object; no request is sent in this method.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            final X509TrustManager trustManager = trustManager(autoTrustCert, certPath);
            // The certificate file is read even for plain HTTP URLs, so a bad path fails before
            // the scheme is looked at. An HTTP connection otherwise gets only the basic auth
            // header.
            if (connection instanceof HttpsURLConnection && trustManager != null)
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext(trustManager).getSocketFactory());
                if (autoTrustCert)
                    ((HttpsURLConnection) connection).setHostnameVerifier(anyHost());
            }
            if (enableBasicAuth)
                connection.setRequestProperty("Authorization", PlainHttpClientFactory.basicAuth(login, password));
            return connection;
        }
        catch (IOException e)
        {
            // MalformedURLException is an IOException, so a malformed URL string also ends here.
            throw new IllegalArgumentException(e);
        }
    }

    // ------------------------------------------------------------------------------------------

    private static void setUp(AsyncHttpClient client, int connectTimeout, int responseTimeout, boolean autoTrustCert, boolean enableBasicAuth, String login, String password)
    {
        client.setTimeout(connectTimeout);
        client.setResponseTimeout(responseTimeout);
        client.setEnableRedirects(true);
        // With autoTrustCert no socket factory is installed here, so the one the client was built
        // with stays. Otherwise the certificate path always comes from PrinterProfile rather than
        // from a parameter, and an empty path keeps the system checks.
        final X509TrustManager trustManager = autoTrustCert ? null : trustManager(false, PrinterProfile.getCertPath());
        if (trustManager != null)
            client.setSSLSocketFactory(new cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory(sslContext(trustManager)));
        // Credentials are set only when enabled and both login and password are non-empty.
        if (enableBasicAuth && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password))
            client.setBasicAuth(login, password);
    }

    /**
     * @return a trust manager that takes any certificate, or only the certificate of certPath;
     * null for the system's checks.
     */
    @Nullable
    private static X509TrustManager trustManager(boolean autoTrustCert, @Nullable String certPath)
    {
        // Both checks return without throwing and no issuers are listed, so every chain passes.
        if (autoTrustCert)
        {
            return new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            };
        }
        // A null or empty path means no custom manager, and callers then keep the platform's
        // checks.
        if (TextUtils.isEmpty(certPath))
            return null;
        try (InputStream in = new FileInputStream(certPath))
        {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be set; a null stream and password give
            // an empty store.
            keyStore.load(null, null);
            int i = 0;
            // Each certificate in the file becomes an entry named cert-0, cert-1 and so on, so a
            // file holding a chain adds all of them. The resulting manager accepts only chains
            // leading to these entries, not the system authorities.
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in))
                keyStore.setCertificateEntry("cert-" + i++, certificate);
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            // The first X509TrustManager the factory offers is used; if there is none, null is
            // returned and system checks apply.
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                    return (X509TrustManager) manager;
            }
            return null;
        }
        catch (IOException | GeneralSecurityException e)
        {
            // A missing or unreadable file, or one that is not X.509, is rethrown unchecked with
            // the path in the message.
            throw new IllegalStateException("certificate " + certPath, e);
        }
    }

    private static SSLContext sslContext(X509TrustManager trustManager)
    {
        try
        {
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random uses the
            // default source.
            context.init(null, new TrustManager[] {trustManager}, null);
            return context;
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a new verifier on each call, and it accepts every host name.
     */
    private static HostnameVerifier anyHost()
    {
        return new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        };
    }
}

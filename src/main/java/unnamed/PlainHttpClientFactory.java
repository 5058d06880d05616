/*
 * Creates either an okhttp client or a plain URL connection, both carrying a basic auth header
 * when asked. The okhttp path goes through builder, which other factories in the package can
 * extend before building, and both paths share basicAuth for the header value.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * HTTP clients for a server reached without TLS.
 */
public final class PlainHttpClientFactory
{
    private PlainHttpClientFactory()
    {
    }

    /**
     * @return an okhttp client with the timeouts (ms), sending basic auth when enabled.
     */
    @NonNull
    public static OkHttpClient createOkHttpClient(int connectTimeout, int readTimeout, boolean enableBasicAuth, @Nullable String login, @Nullable String password)
    {
        return builder(connectTimeout, readTimeout, enableBasicAuth, login, password).build();
    }

    /**
     * @return a connection to the URL, sending basic auth when enabled.
     * @throws IllegalArgumentException when the URL cannot be opened
     */
    @NonNull
    public static HttpURLConnection createUrlConnection(@NonNull String url, boolean enableBasicAuth, @Nullable String login, @Nullable String password)
    {
        try
        {
            // openConnection only prepares the request; nothing is sent until the caller connects
            // or reads.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (enableBasicAuth)
                connection.setRequestProperty("Authorization", basicAuth(login, password));
            return connection;
        }
        catch (IOException e)
        {
            // A bad URL or a failure to open surfaces as an unchecked exception, so callers need
            // no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return an okhttp builder with the timeouts (ms) and basic auth, for the factories.
     */
    @NonNull
    static OkHttpClient.Builder builder(int connectTimeout, int readTimeout, boolean enableBasicAuth, @Nullable final String login, @Nullable final String password)
    {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeout, TimeUnit.MILLISECONDS);
        if (enableBasicAuth)
        {
            // The header is computed once here, so every request of the built client sends the
            // same value.
            final String header = basicAuth(login, password);
            builder.addInterceptor(new Interceptor()
            {
                @Override
                public Response intercept(Chain chain) throws IOException
                {
                    // header replaces any Authorization value the request already had.
                    return chain.proceed(chain.request().newBuilder().header("Authorization", header).build());
                }
            });
        }
        return builder;
    }

    /**
     * @return the value of a basic auth header, e.g. "Basic YTpi" for a:b.
     */
    @NonNull
    static String basicAuth(@Nullable String login, @Nullable String password)
    {
        // A null login or password counts as empty, so the value always has the colon: login "a"
        // with no password encodes "a:".
        final String credentials = (login == null ? "" : login) + ":" + (password == null ? "" : password);
        // NO_WRAP keeps the Base64 text on one line, as a header value must be.
        return "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}

/*
 * Static helpers around the OkHttpClient from ClientProvider. URLs are the scheme, the address,
 * "/api/" and the path, with https chosen by PrinterProfile.isEnableSSL, and newCall adds the
 * X-Api-Key header and a JSON body. The synchronous calls block the calling thread until the
 * server answers or fails, then turn the reply or the exception into an Api$Response, an
 * Api$Result, a boolean or a text. uploadFile instead uses the AsyncHttpClient passed to it and
 * reports through a listener. The remaining helpers format sizes, durations and times for display.
 */
package fr.braratec.octodroid.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.http.manager.ClientProvider;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.Log;
import fr.braratec.octodroid.tool.StringTool;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the calls to the OctoPrint REST API: address formatting, the requests (key and basic
 * auth added), the connection checks used by the Connector, and some text helpers.
 */
public class Api
{
    private static final String TAG = "Api";

    /** Timeout of the requests, in ms. */
    public static final int DEFAULT_TIMEOUT = 10000;

    /** Timeout of the reachability test, in ms. */
    private static final int PING_TIMEOUT = 3000;

    /**
     * Every POST, PUT or DELETE body, empty or not, is sent with this JSON content type.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // ============================================================ ADDRESSES ============================================================

    /**
     * @param ip host or host:port, as typed by the user
     * @return "http[s]://" + ip
     */
    public static String formatIp(@NonNull String ip, boolean ssl)
    {
        return (ssl ? "https://" : "http://") + ip;
    }

    /**
     * @return the URL of an API resource, e.g. formatAPIIp("host:5000", "job", false) gives
     * "http://host:5000/api/job".
     */
    public static String formatAPIIp(@NonNull String ip, @NonNull String apiPath, boolean ssl)
    {
        return formatIp(ip, ssl) + "/api/" + apiPath;
    }

    /**
     * @return the URL of an absolute path of the server, e.g. "/plugin/x".
     */
    public static String formatPathIp(@NonNull String ip, @NonNull String absolutePath, boolean ssl)
    {
        return formatIp(ip, ssl) + absolutePath;
    }

    // ============================================================ CHECKS ============================================================

    /**
     * Tests whether the host answers (ICMP echo or TCP echo).
     *
     * @return 0 reachable, -1 not reachable, -2 unknown host, -3 I/O error.
     */
    public static int isPingServer(@NonNull String ip)
    {
        try
        {
            // The port is removed first, because InetAddress takes only a host. isReachable can
            // block for up to PING_TIMEOUT.
            return InetAddress.getByName(StringTool.removeIpPort(ip)).isReachable(PING_TIMEOUT) ? 0 : -1;
        }
        catch (UnknownHostException e)
        {
            return -2;
        }
        catch (IOException e)
        {
            return -3;
        }
    }

    /**
     * Asks the server for its connection state (GET /api/connection) and decodes it into Memory.
     *
     * @return the reply on success, otherwise a text that contains one of the connector_error_*
     * strings.
     */
    public static String checkIPWithServer(@NonNull Context context, @NonNull String ip, @NonNull String key)
    {
        final Response response;
        final String   body;
        try
        {
            response = newCall(ip, key, "connection", null, Api$CommandType.GET);
            // The body is read in full before close, which frees the connection; code and headers
            // can still be read afterwards.
            body     = response.body() != null ? response.body().string() : null;
            response.close();
        }
        catch (IOException e)
        {
            Log.w(TAG, "checkIPWithServer " + ip, e);
            // The connectivity text is followed by the exception message, for example a timeout.
            return context.getString(R.string.connector_error_connectivity_response) + " " + e.getMessage();
        }
        catch (Exception e)
        {
            Log.w(TAG, "checkIPWithServer " + ip, e);
            return context.getString(R.string.connector_error_exception_response_no_param);
        }

        if (body == null)
            return context.getString(R.string.connector_error_none_response);
        // The order of checks matters. A 401 with WWW-Authenticate is a basic-auth challenge and
        // one without it means a missing key; both are tested before the general non-2xx case.
        if (response.code() == 401)
        {
            return response.header("WWW-Authenticate") != null ?
                   context.getString(R.string.connector_error_unauthorized) :
                   context.getString(R.string.connector_error_missing_api_key);
        }
        if (response.code() == 403)
            return context.getString(R.string.connector_error_invalid_api_key);
        if (!response.isSuccessful())
            return context.getString(R.string.connector_error_http_error_prefix) + response.code();
        // A body made only of blanks counts as empty.
        if (body.trim().isEmpty())
            return context.getString(R.string.connector_error_empty_response);

        try
        {
            // Decoding fills Memory as a side effect, so a successful check also leaves the
            // connection state known to the app.
            ApiDecode.decodeConnection(new JSONObject(body));
        }
        catch (JSONException e)
        {
            return context.getString(R.string.connector_error_parsing_exception);
        }
        return body;
    }

    /**
     * Checks that the server takes the API key, by sending a harmless G-code (M105). A 409 reply
     * (printer not connected yet) still means the key was accepted.
     */
    public static boolean checkAPIWithServer(@NonNull Context context, @NonNull String ip, @NonNull String key)
    {
        try
        {
            // M105 asks for temperatures and leaves the printer's settings unchanged.
            final Response response = newCall(ip, key, "printer/command", "{\"command\": \"M105\"}", Api$CommandType.POST);
            final int      code     = response.code();
            response.close();
            // Example: 204 gives true, 409 gives true, 403 gives false.
            return (code >= 200 && code < 300) || code == 409;
        }
        catch (Exception e)
        {
            Log.w(TAG, "checkAPIWithServer " + ip, e);
            return false;
        }
    }

    /**
     * @param url        full URL
     * @param sendApiKey add the API key of the user in use
     * @return true when the URL answers 2xx.
     */
    public static boolean isURLReachable(@NonNull String url, boolean sendApiKey)
    {
        try
        {
            final Request.Builder builder = new Request.Builder().url(url).get();
            if (sendApiKey)
                builder.header("X-Api-Key", Memory$User.getApiKey());
            // Goes through the same provider client as the other calls here.
            final Response response = client().newCall(builder.build()).execute();
            final boolean  ok       = response.isSuccessful();
            response.close();
            return ok;
        }
        catch (Exception e)
        {
            Log.d(TAG, "isURLReachable " + url + ": " + e.getMessage());
            return false;
        }
    }

    // ============================================================ REQUESTS ============================================================

    protected static Api$Result postJson(@NonNull Context context, @NonNull String ip, @NonNull String key, @NonNull String apiPath, @NonNull String json)
    {
        // Logging is always off for this wrapper.
        return sendRequest(context, ip, key, apiPath, json, false, false, Api$CommandType.POST);
    }

    protected static Api$Result postRequest(@NonNull Context context, @NonNull String ip, @NonNull String key, @NonNull String apiPath, @Nullable String body, boolean debug)
    {
        return sendRequest(context, ip, key, apiPath, body, debug, false, Api$CommandType.POST);
    }

    protected static Api$Result putRequest(@NonNull Context context, @NonNull String ip, @NonNull String key, @NonNull String apiPath, @Nullable String body, boolean debug)
    {
        return sendRequest(context, ip, key, apiPath, body, debug, false, Api$CommandType.PUT);
    }

    /**
     * Sends a request and returns the reply text.
     */
    public static Api$Response getRequest(@NonNull String ip, @NonNull String apiPath, @NonNull String key, boolean debug)
    {
        final Api$Response result = new Api$Response();
        try
        {
            final Response response = newCall(ip, key, apiPath, null, Api$CommandType.GET);
            // The code is stored before the body is read, so a failure while reading still leaves
            // it set.
            result.code = response.code();
            result.body = response.body() != null ? response.body().string() : "";
            response.close();
            if (debug)
                Log.d(TAG, "GET " + apiPath + " -> " + result.code + " " + result.body);
            // errorOf reads only the code and headers, which is why it can run after close.
            result.error        = errorOf(response);
            // Example: a 403 with body "Invalid" gives HTTP_INVALID_API_KEY and the message "HTTP
            // 403 Invalid".
            result.extraMessage = result.error == Api$HttpError.HTTP_NO_ERROR ? "" : "HTTP " + result.code + " " + result.body;
        }
        catch (IOException e)
        {
            // Timeouts and failed connections end here; other exceptions are reported as unknown.
            result.error        = Api$HttpError.HTTP_CONNECTIVITY_ERROR;
            result.extraMessage = String.valueOf(e.getMessage());
        }
        catch (Exception e)
        {
            result.error        = Api$HttpError.HTTP_ERROR_UNKNOWN;
            result.extraMessage = String.valueOf(e.getMessage());
        }
        return result;
    }

    /**
     * Sends a request to the API of the server.
     *
     * @param absolutePath true when apiPath is a path of the server and not under /api/
     * @return success for 2xx, with the reply body (or the error) as extra message.
     */
    public static Api$Result sendRequest(@NonNull Context context, @NonNull String ip, @NonNull String key, @NonNull String apiPath, @Nullable String body, boolean debug, boolean absolutePath, @NonNull Api$CommandType type)
    {
        try
        {
            // With absolutePath the path is appended right after the host, without "/api/", for
            // example "/plugin/x".
            final Response response = absolutePath ?
                                      newCall(formatPathIp(ip, apiPath, PrinterProfile.isEnableSSL()), key, body, type) :
                                      newCall(ip, key, apiPath, body, type);
            final String text = response.body() != null ? response.body().string() : "";
            final boolean ok  = response.isSuccessful();
            if (debug)
                Log.d(TAG, type + " " + apiPath + " " + body + " -> " + response.code() + " " + text);
            response.close();
            // Example: a 500 with an empty body gives "HTTP 500"; a 404 with "Not found" gives
            // "HTTP 404 Not found".
            return new Api$Result(ok, ok ? text : "HTTP " + response.code() + (TextUtils.isEmpty(text) ? "" : " " + text));
        }
        catch (Exception e)
        {
            Log.w(TAG, type + " " + apiPath, e);
            return new Api$Result(false, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Sends a DELETE and, on success, tells the user with okMessage.
     */
    public static Api$Result deleteRequest(@NonNull final Context context, @NonNull String ip, @NonNull String key, @NonNull String apiPath, @StringRes final int okMessage)
    {
        final Api$Result result = sendRequest(context, ip, key, apiPath, null, false, false, Api$CommandType.DELETE);
        if (result.success)
        {
            // A toast must be shown on the main thread, while this method may run on a worker
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    android.widget.Toast.makeText(context, okMessage, android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }
        return result;
    }

    /**
     * Uploads a file (multipart part "file", and "path" when given). Progress and the outcome go
     * to the listener.
     *
     * @return success when the upload started.
     */
    public static Api$Result uploadFile(@NonNull Context context, @NonNull AsyncHttpClient client, @NonNull String fullUrl, @NonNull File file, @Nullable String userDefinedPath, @Nullable final ApiSend$OnFileUploadStatus listener)
    {
        final RequestParams params = new RequestParams();
        try
        {
            // put throws when the file cannot be opened. The listener then gets 404 as its code,
            // although no request was sent.
            params.put("file", file);
        }
        catch (FileNotFoundException e)
        {
            if (listener != null)
                listener.onFileUploadError(404);
            return new Api$Result(false, String.valueOf(e.getMessage()));
        }
        // The "path" part is added only for a non-empty path.
        if (!TextUtils.isEmpty(userDefinedPath))
            params.put("path", userDefinedPath);

        // The post is asynchronous: the method returns before the upload ends, and the true result
        // only means the request was queued.
        client.post(context, fullUrl, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                if (listener != null)
                    listener.onFileUploadStart();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize)
            {
                // Example: 512 of 2048 bytes gives 25. The value is clamped to 0–100 and skipped
                // when the total size is not positive.
                if (listener != null && totalSize > 0)
                    listener.onProgress((int) Math.max(0, Math.min(100, bytesWritten * 100 / totalSize)));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                if (listener != null)
                    listener.onFileUploaded();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (listener != null)
                    listener.onFileUploadError(statusCode);
            }
        });
        return new Api$Result(true, "");
    }

    // ============================================================ TOOLS ============================================================

    /**
     * @return the time of day of an epoch time, in the format of the device.
     */
    public static String toTimeOfDay(@NonNull Context context, long epochMs)
    {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(epochMs));
    }

    /**
     * Human readable size: bytes, KB, MB or GB.
     */
    public static String toMBGB(double bytes)
    {
        // Example: 1536 gives "1.5 KB" and 3221225472 gives "3.00 GB". Locale.US keeps a dot as
        // the decimal separator.
        if(bytes < 1024)
            return String.format(Locale.US, "%d B", (long) bytes);
        double kb = bytes / 1024d;
        if(kb < 1024)
            return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024d;
        if(mb < 1024)
            return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024d);
    }

    /**
     * Human readable duration, e.g. "1h 02m 03s". A negative time gives "-".
     */
    public static String timeToHumanRead(int seconds)
    {
        if(seconds < 0)
            return "-";
        // Example: 3723 gives h=1, m=2, s=3, so "1h 02m 03s"; 125 gives "2m 05s"; 0 gives "0s".
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if(h > 0)
            return String.format(Locale.US, "%dh %02dm %02ds", h, m, s);
        if(m > 0)
            return String.format(Locale.US, "%dm %02ds", m, s);
        return String.format(Locale.US, "%ds", s);
    }
    // ============================================================ INTERNALS ============================================================

    private static OkHttpClient client()
    {
        return ClientProvider.provideFor(null);
    }

    private static Response newCall(@NonNull String ip, @NonNull String key, @NonNull String apiPath, @Nullable String body, @NonNull Api$CommandType type) throws IOException
    {
        // The scheme is read from PrinterProfile at each call, so a change to the SSL setting
        // applies to the next request.
        return newCall(formatAPIIp(ip, apiPath, PrinterProfile.isEnableSSL()), key, body, type);
    }

    private static Response newCall(@NonNull String url, @NonNull String key, @Nullable String body, @NonNull Api$CommandType type) throws IOException
    {
        final Request.Builder builder = new Request.Builder().url(url);
        // An empty key sends no X-Api-Key header at all.
        if (!TextUtils.isEmpty(key))
            builder.header("X-Api-Key", key);
        // The body is built even for GET, where it goes unused; a null body becomes an empty
        // string.
        final RequestBody     content = RequestBody.create(JSON, body == null ? "" : body);
        switch (type)
        {
            case GET:
                builder.get();
                break;
            case PUT:
                builder.put(content);
                break;
            case DELETE:
                // A DELETE carries a body only when the caller gave one.
                if (body == null)
                    builder.delete();
                else
                    builder.delete(content);
                break;
            // POST, and any value not listed above, sends the JSON body.
            default:
                builder.post(content);
                break;
        }
        return client().newCall(builder.build()).execute();
    }

    private static Api$HttpError errorOf(@NonNull Response response)
    {
        switch (response.code())
        {
            case 401:
                // The same rule as checkIPWithServer: the WWW-Authenticate header tells a
                // basic-auth challenge from a missing key.
                return response.header("WWW-Authenticate") != null ? Api$HttpError.HTTP_UNAUTHORIZED : Api$HttpError.HTTP_MISSING_API_KEY;
            case 403:
                return Api$HttpError.HTTP_INVALID_API_KEY;
            default:
                return response.isSuccessful() ? Api$HttpError.HTTP_NO_ERROR : Api$HttpError.HTTP_ERROR;
        }
    }
}

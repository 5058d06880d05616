/*
 * Stand-in for an OctoPrint server, used by tests and the launcher: one request as the handlers
 * see it (method, decoded path, query, form or multipart fields, strict JSON body), and the error
 * a handler throws to answer with a status code.
 */
package stub.octoprint;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads an HttpExchange once into its method, path, decoded query and raw body, and for urlencoded
 * or multipart bodies into form fields plus at most one file part, so handlers can check the
 * method, read a strict JSON object and throw HttpError to pick the status code.
 */
final class Request
{
    /** Thrown by a handler: the server answers with this status and message. */
    static final class HttpError extends Exception
    {
        final int mStatus;

        HttpError(int status, String message)
        {
            super(message);
            mStatus = status;
        }
    }

    final HttpExchange mExchange;
    final String mMethod;
    final String mPath;
    final Map<String, String> mQuery = new HashMap<>();
    final byte[] mBody;
    /** Form fields (urlencoded or multipart, without the file part). */
    final Map<String, String> mFields = new HashMap<>();
    String mFileName;
    byte[] mFileData;

    Request(HttpExchange exchange) throws IOException
    {
        mExchange = exchange;
        mMethod = exchange.getRequestMethod().toUpperCase(Locale.US);
        mPath = exchange.getRequestURI().getPath();
        parseForm(exchange.getRequestURI().getRawQuery(), mQuery);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        mBody = out.toByteArray();
        String type = header("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded"))
        {
            parseForm(text(), mFields);
        }
        else if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data"))
        {
            int b = type.indexOf("boundary=");
            if (b >= 0)
            {
                parseMultipart(type.substring(b + 9).replace("\"", "").split(";")[0].trim());
            }
        }
    }

    /** Header value; names match without regard to case. */
    String header(String name)
    {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    String text()
    {
        return new String(mBody, StandardCharsets.UTF_8);
    }

    boolean is(String method)
    {
        return mMethod.equals(method);
    }

    void expect(String... methods) throws HttpError
    {
        for (String method : methods)
        {
            if (is(method))
            {
                return;
            }
        }
        throw new HttpError(405, "Method not allowed");
    }

    /** The body as one strict JSON object, else 400. */
    JsonObject json() throws HttpError
    {
        try
        {
            JsonReader reader = new JsonReader(new StringReader(text()));
            reader.setLenient(false);
            JsonElement element = new Gson().getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject())
            {
                throw new HttpError(400, "Malformed JSON body in request");
            }
            return element.getAsJsonObject();
        }
        catch (IOException | RuntimeException e)
        {
            throw new HttpError(400, "Malformed JSON body in request");
        }
    }

    /** The JSON body's "command", else 400. */
    static String command(JsonObject body) throws HttpError
    {
        return string(body, "command");
    }

    static String string(JsonObject body, String key) throws HttpError
    {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonPrimitive())
        {
            throw new HttpError(400, "Missing or invalid parameter " + key);
        }
        return e.getAsString();
    }

    static double number(JsonObject body, String key) throws HttpError
    {
        try
        {
            return body.get(key).getAsDouble();
        }
        catch (RuntimeException e)
        {
            throw new HttpError(400, "Missing or invalid parameter " + key);
        }
    }

    static boolean bool(JsonObject body, String key, boolean fallback)
    {
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonPrimitive())
        {
            return fallback;
        }
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString());
    }

    private static void parseForm(String raw, Map<String, String> into) throws UnsupportedEncodingException
    {
        if (raw == null || raw.isEmpty())
        {
            return;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void parseMultipart(String boundary)
    {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(mBody, delimiter, 0);
        while (pos >= 0)
        {
            int start = pos + delimiter.length;
            if (start + 1 < mBody.length && mBody[start] == '-' && mBody[start + 1] == '-')
            {
                return;
            }
            int headersEnd = indexOf(mBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(mBody, delimiter, start);
            if (headersEnd < 0 || next < 0)
            {
                return;
            }
            String headers = new String(mBody, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2 >= headersEnd + 4 ? next - 2 : headersEnd + 4;
            byte[] data = new byte[dataEnd - headersEnd - 4];
            System.arraycopy(mBody, headersEnd + 4, data, 0, data.length);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null)
            {
                mFileName = fileName;
                mFileData = data;
            }
            else if (name != null)
            {
                mFields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name)
    {
        for (String part : headers.split("[;\r\n]"))
        {
            String p = part.trim();
            if (p.startsWith(name + "="))
            {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

/*
 * Builds and sends GET requests to the Cults3D REST API and spaces them out in time.
 * sendGetRequest turns a command and a parameter map into a full URL. It hands the URL to an
 * asynchronous client, with a CultsResponseHandler bound to this instance and the caller's request
 * code. Any exception thrown while setting up the call goes straight to the listener. The time of
 * the last response is kept in the app settings, so getDelayBeforeNextRequest works across
 * instances; it returns zero until saveLastResponseTime has stored a value.
 */
package fr.braratec.octodroid.api.cults;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.Api$HttpError;
import fr.braratec.octodroid.api.Api$Response;
import fr.braratec.octodroid.api.http.ClientConnection;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.tool.Log;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.CultsResponseHandler;

public class CultsApi
{
  public interface CultsApiListener
  {
    void onCultsResponse(@NonNull Api$Response response, int requestCode);
  }

  @NonNull Context context;
  @NonNull private CultsApiListener listener;
  @NonNull private SharedPreferences preferences;

  /**
   * Minimum gap, one second in milliseconds, between the last stored response and the next
   * request.
   */
  private static final long minRequestIntervalMs = TimeUnit.SECONDS.toMillis(1);

  CultsApi(@NonNull Context context, @NonNull CultsApiListener listener)
  {
    this.context = context;
    this.listener = listener;
    this.preferences = PreferencesManager.getSettings(context);
  }

  /**
   * Package-private, so subclasses build the command and parameters. reqCode is passed back
   * unchanged to the listener, both on the error path here and through the response handler.
   */
  final void sendGetRequest(@NonNull String command, @NonNull Map<String, String> params, int reqCode)
  {
    String requestUrl = String.format(AppConfig.getLocale(), "%s%s", "https://cults3d.com/api/v1/", command);
    // A query string is built only for a non-empty map; values are appended as given, in the map's
    // iteration order.
    if (params.size() != 0)
    {
      StringBuilder paramBuilder = new StringBuilder();
      paramBuilder.append("?");
      for (Map.Entry<String, String> param : params.entrySet())
      {
        paramBuilder.append(param.getKey()).append("=").append(param.getValue()).append("&");
      }
      String urlParams = paramBuilder.toString();
      // Drops the trailing "&" left by the loop, so {limit=20} with "creations.json" gives
      // ".../api/v1/creations.json?limit=20".
      urlParams = urlParams.substring(0, urlParams.length() - 1);
      requestUrl = String.format(AppConfig.getLocale(), "%s%s", requestUrl, urlParams);
    }

    Log.d("CultsApi", "get.url: " + requestUrl + ", params.size: " + params.size());

    try
    {
      AsyncHttpClient client = ClientConnection.getAsyncHttpClient(
          false,
          false,
          true,
          context.getResources().getString(R.string.secret_waifu),
          context.getResources().getString(R.string.secret_wives),
          null);
      RequestParams p = new RequestParams();
      for (Map.Entry<String, String> param : params.entrySet())
      {
        params.put(param.getKey(), param.getValue());
      }

      client.get(requestUrl, p, new CultsResponseHandler(this, reqCode));
    }
    catch (Exception e)
    {
      Log.e("CultsApi", "get.Exception: ", e);
      // Failures while creating the client or starting the request come back synchronously,
      // through the same listener call, with a body of "response_exception" and the exception's
      // message.
      Api$Response response = new Api$Response();
      response.body = "response_exception";
      response.extraMessage = e.getMessage();
      response.error = Api$HttpError.HTTP_ERROR_UNKNOWN;
      listener.onCultsResponse(response, reqCode);
    }
  }

  /**
   * Returns how many milliseconds to wait. With the last response stored at 10,000 and now at
   * 10,400, it returns 10,000 + 1,000 − 10,400 = 600; with now at 11,500 it returns 0.
   */
  public long getDelayBeforeNextRequest()
  {
    long delay;

    // No stored time means no response has been saved yet, so there is no wait.
    if (!preferences.contains("last-cult-response-time-ms"))
       return 0;

    long previousRequestTime = preferences.getLong("last-cult-response-time-ms", 0);

    long currentTime = System.currentTimeMillis();
    // A gap of exactly 1,000 ms falls into the else branch and still yields 0.
    if (currentTime - previousRequestTime > minRequestIntervalMs)
    {
       delay = 0;
    }
    else
    {
     delay = previousRequestTime + minRequestIntervalMs - currentTime;
     if (delay < 0)
     {
        delay = 0;
     }
    }

    return delay;
  }


  /**
   * Static and taking the instance. It writes the current wall-clock time under the key that
   * getDelayBeforeNextRequest reads; apply() saves asynchronously.
   */
  public static void saveLastResponseTime(CultsApi api)
  {
    long currentTime = System.currentTimeMillis();
    api.preferences.edit().putLong("last-cult-response-time-ms", currentTime).apply();
  }

  public static CultsApiListener getListener(CultsApi api)
  {
    return api.listener;
  }

}

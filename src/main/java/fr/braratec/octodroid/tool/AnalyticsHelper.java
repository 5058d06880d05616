/*
 * Builds one string map per event and logs it at debug level. The map is sent through the
 * application's default tracker only when both the application and its tracker exist; otherwise
 * the event is only logged.
 */
package fr.braratec.octodroid.tool;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.Tracker;

import fr.braratec.octodroid.Printoid;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events: logged, and sent to the app's tracker.
 */
public final class AnalyticsHelper
{
    private static final String TAG = "AnalyticsHelper";

    private AnalyticsHelper()
    {
    }

    public static void sendAnalyticsEvent(@NonNull AnalyticsHelper$Event event, @NonNull AnalyticsHelper$ItemCategory category, @NonNull String item)
    {
        // Passing a null content type means no content entry is added.
        sendAnalyticsEvent(event, category, item, null, null);
    }

    public static void sendAnalyticsEvent(@NonNull AnalyticsHelper$Event event, @NonNull AnalyticsHelper$ItemCategory category, @NonNull String item, @Nullable AnalyticsHelper$ContentType contentType, @Nullable String value)
    {
        final Map<String, String> hit = new HashMap<>();
        hit.put("event", event.value);
        hit.put(category.value, item);
        // The value is put even when it is null, as long as a content type is given.
        if (contentType != null)
            hit.put(contentType.value, value);
        Log.d(TAG, hit.toString());

        final Printoid app = Printoid.get();
        if (app != null)
        {
            final Tracker tracker = app.getDefaultTracker();
            if (tracker != null)
                tracker.send(hit);
        }
    }
}

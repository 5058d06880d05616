package fr.braratec.octodroid.tool;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fr.braratec.octodroid.R;

/**
 * Reads the news feed of the app's web site in the background and shows the latest title in the
 * drawer's footer. Without a feed address or without network the footer keeps its text.
 */
public class RSSTool
{
    private static final String TAG = "RSSTool";
    private static final int    TIMEOUT_MS = 10000;

    public RSSTool(@NonNull final Activity activity)
    {
        final String feed = activity.getString(R.string.home_news_feed_url);
        if (TextUtils.isEmpty(feed)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String title = readLatestTitle(feed);
                if (title != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) activity.findViewById(R.id.home_menu_footer)).setText(title);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * @return the title of the first item of an RSS feed, null when it cannot be read.
     */
    static String readLatestTitle(@NonNull String feed)
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(parser.getName())) {
                        inItem = true;
                    } else if (inItem && "title".equals(parser.getName())) {
                        return parser.nextText().trim();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "news feed not read: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}

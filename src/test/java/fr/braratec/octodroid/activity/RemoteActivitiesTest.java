/*
 * Robolectric tests for several small activities, each built fresh through Robolectric.
 * TestActivity finishes during onCreate but still logs joystick events.
 * WebSiteIntroActivity.startIfNeeded decides from a launch count whether to open the intro for a
 * result, and remembers across calls that it has done so. CommunicationActivity picks its cards
 * from the "message", "link" and "close" extras. ShortcutWebsite loads its site URL into a WebView
 * that findWebView locates by walking the view tree.
 */
package fr.braratec.octodroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.shortcut.ShortcutWebsite;
import fr.braratec.octodroid.ui.view.joystick.JoystickBearing;
import fr.braratec.octodroid.ui.view.joystick.JoystickDirection;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivitiesTest
{
    @Test
    public void testActivityClosesAtOnceAndLogsJoystickEvents()
    {
        // Only create() runs, because the activity is already finishing when onCreate returns.
        final TestActivity activity = Robolectric.buildActivity(TestActivity.class).create().get();
        assertTrue(activity.isFinishing());

        // The joystick callbacks keep working on a finishing activity and log at error level in
        // the form "XY : DIRECTION (BEARING)" or "Z : DIRECTION (BEARING)".
        activity.onJoystickXYAction(JoystickDirection.LEFT, JoystickBearing.THIRD);
        activity.onJoystickZAction(JoystickDirection.UP, JoystickBearing.FIRST);
        // Reading the logs by tag keeps other classes' logs out of the count of two.
        final java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TestActivity");
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("XY : LEFT (THIRD)", logs.get(0).msg);
        assertEquals("Z : UP (FIRST)", logs.get(1).msg);
    }

    @Test
    public void webSiteIntroIsStartedOnceByLaunchCountAndReportsAcceptance()
    {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final ShadowActivity shadowHost = shadowOf(host);

        // Launch counts 1 and 2 return false and queue nothing, which the null check below
        // confirms.
        assertFalse(WebSiteIntroActivity.startIfNeeded(host, 1));
        assertFalse(WebSiteIntroActivity.startIfNeeded(host, 2));
        assertNull(shadowHost.getNextStartedActivityForResult());

        // At count 3 the call returns true and starts the intro for a result with request code
        // 4526.
        assertTrue(WebSiteIntroActivity.startIfNeeded(host, 3));
        final ShadowActivity.IntentForResult started = shadowHost.getNextStartedActivityForResult();
        assertEquals(4526, started.requestCode);
        assertEquals(WebSiteIntroActivity.class.getName(), started.intent.getComponent().getClassName());

        // Shown once: later launches do not start it again.
        assertFalse(WebSiteIntroActivity.startIfNeeded(host, 4));
        assertFalse(WebSiteIntroActivity.startIfNeeded(host, 30));
        assertNull(shadowHost.getNextStartedActivityForResult());

        // Accepting gives RESULT_OK; leaving otherwise gives RESULT_CANCELED.
        final ActivityController<WebSiteIntroActivity> accepted = Robolectric.buildActivity(WebSiteIntroActivity.class, started.intent).setup();
        accepted.get().findViewById(R.id.websiteIntroductionAcceptButton).performClick();
        assertTrue(accepted.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accepted.get()).getResultCode());

        // An empty intent is enough for the back-press case, since only the result code is
        // checked.
        final ActivityController<WebSiteIntroActivity> left = Robolectric.buildActivity(WebSiteIntroActivity.class, new Intent()).setup();
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
    }

    /**
     * Uses setup() rather than create(), because these activities stay open and their cards must
     * be laid out before they are clicked.
     */
    private CommunicationActivity communication(Intent intent)
    {
        return Robolectric.buildActivity(CommunicationActivity.class, intent).setup().get();
    }

    @Test
    public void communicationShowsItsMessageAndCards()
    {
        // No message: nothing to show.
        assertTrue(Robolectric.buildActivity(CommunicationActivity.class, new Intent()).create().get().isFinishing());
        // A link without a message still finishes at once, so the message alone decides whether
        // anything is shown.
        assertTrue(Robolectric.buildActivity(CommunicationActivity.class, new Intent().putExtra("link", "https://example.com/"))
                              .create().get().isFinishing());

        // Message only: the home card brings the home screen.
        CommunicationActivity activity = communication(new Intent().putExtra("message", "New firmware available"));
        assertEquals("New firmware available", ((TextView) activity.findViewById(R.id.communication_text)).getText().toString());
        // Without "link" and "close" extras, the link and close cards stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.communication_card_link).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.communication_card_close).getVisibility());
        activity.findViewById(R.id.communication_card_home).performClick();
        assertTrue(activity.isFinishing());
        // The home card both finishes this activity and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A web link opens in the browser and closes the message; the close card replaces home.
        activity = communication(new Intent().putExtra("message", "Read this").putExtra("link", "https://example.com/news")
                                             .putExtra("close", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.communication_card_link).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.communication_card_home).getVisibility());
        // Clicking the link starts ACTION_VIEW with the link as its data and finishes at once.
        activity.findViewById(R.id.communication_card_link).performClick();
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        assertTrue(activity.isFinishing());

        // A package link opens the store page of that app; the message stays until closed.
        activity = communication(new Intent().putExtra("message", "Try the other app").putExtra("link", "package://org.example.app")
                                             .putExtra("close", true));
        activity.findViewById(R.id.communication_card_link).performClick();
        assertEquals("market://details?id=org.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
        // Unlike a web link, a package link leaves the message open.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.communication_card_close).performClick();
        assertTrue(activity.isFinishing());
        // Closing starts nothing; the queue is empty after the store intent was read above.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void websiteShortcutOpensTheWebSite()
    {
        final ShortcutWebsite activity = Robolectric.buildActivity(ShortcutWebsite.class).setup().get();
        // The WebView is found by walking the tree under the root view, not by its own id.
        final WebView web = findWebView(activity.findViewById(R.id.empty_start_root));
        assertEquals(activity.getString(R.string.screens_web_site_url), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Searches depth first in child order and returns the first WebView found. It returns null for
     * a leaf that is not a WebView, or for a group where no descendant is one.
     */
    private static WebView findWebView(View view)
    {
        if (view instanceof WebView)
        {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup)
        {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                final WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}

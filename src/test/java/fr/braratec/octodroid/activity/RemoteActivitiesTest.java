package fr.braratec.octodroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.ui.view.joystick.JoystickBearing;
import fr.braratec.octodroid.ui.view.joystick.JoystickDirection;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivitiesTest
{
    @Test
    public void testActivityClosesAtOnceAndLogsJoystickEvents()
    {
        final TestActivity activity = Robolectric.buildActivity(TestActivity.class).create().get();
        assertTrue(activity.isFinishing());

        activity.onJoystickXYAction(JoystickDirection.LEFT, JoystickBearing.THIRD);
        activity.onJoystickZAction(JoystickDirection.UP, JoystickBearing.FIRST);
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

        assertFalse(WebSiteIntroActivity.startIfNeeded(host, 1));
        assertFalse(WebSiteIntroActivity.startIfNeeded(host, 2));
        assertNull(shadowHost.getNextStartedActivityForResult());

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

        final ActivityController<WebSiteIntroActivity> left = Robolectric.buildActivity(WebSiteIntroActivity.class, new Intent()).setup();
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
    }
}

/*
 * Runs MainWearActivity against a phone driven through StandInPhone and DataLayerBus and checks
 * its connection handling end to end. This covers the connect handshake and its seven-second
 * timeout, the error screens for a missing OctoPrint, a Play services failure and a suspension,
 * and teardown. It also checks that state updates reach each page and that theme and language come
 * from the connect reply. Most tests start the activity with a configuration DataMap, or with null
 * for a phone that never answers, advance the main looper with idle, and then read which
 * containers are visible and which texts they show.
 */
package fr.braratec.printoid.wear;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataLayerBus;
import com.google.android.gms.wearable.DataMap;

import fr.braratec.printoid.wear.fragment.FragmentJog;
import fr.braratec.printoid.wear.fragment.FragmentMenu;
import fr.braratec.printoid.wear.fragment.FragmentTemperatures;
import fr.braratec.printoid.wear.fragment.FragmentTemperaturesExtended1;
import fr.braratec.printoid.wear.ui.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static fr.braratec.printoid.wear.StandInPhone.configuration;
import static fr.braratec.printoid.wear.StandInPhone.idle;
import static fr.braratec.printoid.wear.StandInPhone.info;
import static fr.braratec.printoid.wear.StandInPhone.page;
import static fr.braratec.printoid.wear.StandInPhone.shownTexts;
import static fr.braratec.printoid.wear.StandInPhone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Printoid.class)
public class MainWearActivityTest
{
    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(MainWearActivity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String error(MainWearActivity activity)
    {
        // Texts shown in the error container, as a list string such as "[title, message]".
        return shownTexts(activity.findViewById(R.id.fl_error_container)).toString();
    }

    @Test
    public void handshakeShowsThePagesAndItsReplyCancelsTheTimeout()
    {
        MainWearActivity activity = start(configuration(true, 1)).get();

        // The handshake message sent on start carries connected set to true.
        assertTrue(StandInPhone.lastSent("/printoid/wear_connect").getBoolean("connected"));
        assertFalse(shown(activity, R.id.rl_loading_container));
        assertTrue(shown(activity, R.id.gridViewPager));
        // menu, print, jog, temperatures, files, commands, streaming
        assertEquals(7, ((android.support.wearable.view.GridViewPager) activity.findViewById(R.id.gridViewPager)).getAdapter().getColumnCount(0));

        // 8 s passes the seven-second deadline; no error shows, which means the reply cancelled
        // the timeout.
        idle(8000);
        assertFalse(shown(activity, R.id.fl_error_container));
    }

    @Test
    public void silentPhoneGivesTheTimeoutErrorAfterSevenSeconds()
    {
        // With null the phone never answers, so the loading container stays visible.
        MainWearActivity activity = start(null).get();
        assertTrue(shown(activity, R.id.rl_loading_container));

        // The guard was posted during start's first 100 ms.
        idle(6800);
        assertFalse(shown(activity, R.id.fl_error_container));

        // Start's clock ends near 100 ms with the guard already posted, so the guard fires between
        // 7000 and 7100 ms: 6900 is before that, 7200 after.
        idle(300);
        assertTrue(shown(activity, R.id.fl_error_container));
        assertFalse(shown(activity, R.id.rl_loading_container));
        assertEquals("[" + activity.getString(R.string.google_api_connection_error_title) + ", "
                + activity.getString(R.string.google_api_connection_failed_timeout_msg) + "]", error(activity));
    }

    @Test
    public void phoneWithoutOctoPrintGivesItsError()
    {
        // With false in the configuration, the phone reports no OctoPrint and the pages stay
        // hidden.
        MainWearActivity activity = start(configuration(false, 1)).get();

        assertFalse(shown(activity, R.id.gridViewPager));
        assertTrue(error(activity).contains(activity.getString(R.string.error_octoprint_connection_msg)));
    }

    @Test
    public void playServicesFailureAndSuspensionGiveTheirErrors()
    {
        // Bus state from earlier tests is cleared before Play services are marked unavailable.
        DataLayerBus.reset();
        DataLayerBus.setPlayServicesAvailable(false);
        // Built without start, so no phone configuration is in place.
        ActivityController<MainWearActivity> failed = org.robolectric.Robolectric.buildActivity(MainWearActivity.class).setup();
        idle(100);
        assertTrue(error(failed.get()).contains(failed.get().getString(R.string.google_api_connection_failed_msg)));
        // Leaving before any connection sends nothing and does not fail.
        failed.destroy();
        // Nothing was sent at all, not even a disconnect.
        assertTrue(DataLayerBus.getSent().isEmpty());

        MainWearActivity activity = start(configuration(true, 1)).get();
        // A suspension after a successful connection hides the pages and shows the suspended
        // message instead.
        DataLayerBus.suspendConnection(1);
        idle(100);
        assertFalse(shown(activity, R.id.gridViewPager));
        assertTrue(error(activity).contains(activity.getString(R.string.google_api_connection_suspended_msg)));
    }

    @Test
    public void errorWhileStoppedIsShownOnReturn()
    {
        ActivityController<MainWearActivity> controller = start(configuration(true, 1));
        // The activity is stopped with its state saved, so the suspension below arrives while it
        // is not visible.
        controller.pause().stop().saveInstanceState(new Bundle());

        DataLayerBus.suspendConnection(1);
        idle(100);

        // On return, the error that arrived while stopped is shown.
        controller.start().resume();
        idle(100);
        assertTrue(error(controller.get()).contains(controller.get().getString(R.string.google_api_connection_suspended_msg)));
    }

    @Test
    public void leavingTellsThePhoneAndStopsListening()
    {
        ActivityController<MainWearActivity> controller = start(configuration(true, 1));
        // One data listener is registered while running; destroying the activity drops both
        // listener counts to zero and sends a connect message with connected set to false.
        assertEquals(1, DataLayerBus.getDataListenerCount());

        controller.pause().stop().destroy();

        assertFalse(StandInPhone.lastSent("/printoid/wear_connect").getBoolean("connected"));
        assertEquals(0, DataLayerBus.getMessageListenerCount());
        assertEquals(0, DataLayerBus.getDataListenerCount());
    }

    @Test
    public void printerStateReachesEveryPageOfTheList()
    {
        MainWearActivity activity = start(configuration(true, 3)).get();

        // Phone state "Operational" shows as "OctoPrint: Ready" on the menu and enables controls
        // on each page checked.
        DataLayerBus.phoneSendsMessage("/printoid/mobile_info", info("Operational"));
        idle(100);

        assertEquals("OctoPrint: Ready", ((TextView) page(activity, FragmentMenu.class).getView().findViewById(R.id.tv_status)).getText().toString());
        assertTrue(page(activity, FragmentJog.class).getView().findViewById(R.id.iv_control_x_left).isEnabled());
        assertTrue(page(activity, FragmentTemperatures.class).getView().findViewById(R.id.iv_picto_fan).isEnabled());
        assertTrue(page(activity, FragmentTemperaturesExtended1.class).getView().findViewById(R.id.iv_picto_printer_head2).isEnabled());

        // "Printing" disables the jog control, and the menu status follows the new state.
        DataLayerBus.phoneSendsMessage("/printoid/mobile_info", info("Printing"));
        idle(100);
        assertFalse(page(activity, FragmentJog.class).getView().findViewById(R.id.iv_control_x_left).isEnabled());
        assertEquals("OctoPrint: Printing", ((TextView) page(activity, FragmentMenu.class).getView().findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void themeAndLanguageComeFromTheConnectReply()
    {
        DataMap configuration = configuration(true, 1);
        configuration.putInt("theme_ordinal", 1);
        configuration.putInt("language", 1);
        MainWearActivity activity = start(configuration).get();

        // Theme ordinal 1 becomes theme index 2; language 1 is stored under language-index and
        // switches the default locale to French.
        assertEquals(2, activity.getThemeIndex());
        assertEquals(1, activity.getSettings().getInt("language-index", 0));
        assertEquals(Locale.FRENCH, Locale.getDefault());
        View menu = page(activity, FragmentMenu.class).getView().findViewById(R.id.container);
        // The menu background takes the level-0 colour of theme 2.
        assertEquals(ContextCompat.getColor(activity, R.color.color_level_0_theme_2), ((ColorDrawable) menu.getBackground()).getColor());
        // Icons are tinted, so none is left with a null or transparent drawable.
        assertTrue(((ImageView) menu.findViewById(R.id.iv_goto_jog)).getDrawable().isStateful());

        // The next process start applies the stored language.
        Locale.setDefault(Locale.ENGLISH);
        ((Printoid) activity.getApplicationContext()).onCreate();
        // Re-running Printoid.onCreate restores French from the stored index.
        assertEquals(Locale.FRENCH, Locale.getDefault());
        // The default locale is global to the JVM, so it is set back for later tests.
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void imageWithoutPictureGetsItsBackgroundThemed()
    {
        Context context = RuntimeEnvironment.getApplication();
        ImageView image = new ImageView(context);
        image.setBackgroundColor(ContextCompat.getColor(context, R.color.color_level_0));

        // Theme 2 with true turns the plain level-0 background colour into its theme-2 equivalent.
        ThemeManager.applyTheme(context, image, 2, true);

        assertEquals(ContextCompat.getColor(context, R.color.color_level_0_theme_2), ((ColorDrawable) image.getBackground()).getColor());
    }
}

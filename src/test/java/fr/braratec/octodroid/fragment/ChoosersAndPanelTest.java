/*
 * Drives the home screen's profile selector, serial port chooser and development right panel by
 * clicks, on a landscape screen of 960 by 600 dp. Each test starts an OctoPrintServer through
 * ScreensTestSupport, starts a home activity pointed at it, and stops the server afterwards.
 * Results are read from three places: the flags on MainActivity's actions, PrinterProfile after a
 * reload, and what the server records.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import fr.braratec.octodroid.api.Memory;
import fr.braratec.octodroid.config.PrinterProfile;
import stub.octoprint.OctoPrintServer;

/**
 * The profile selector, the serial port chooser and the development right panel as the home
 * screen shows them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class ChoosersAndPanelTest
{
    private OctoPrintServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception
    {
        // The server has to be up before the home activity, which is started against it.
        mServer = ScreensTestSupport.startServer();
        mActivity = ScreensTestSupport.startHome(mServer, false);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    @Test
    public void selectorSwitchesTheProfileAndLeadsToTheEditor()
    {
        // A second profile named Spare is written, then profile 0 is selected again, so the
        // selector opens with the first row marked.
        PrinterProfile.createNewProfile(mActivity);
        PrinterProfile.setPrinterName("Spare");
        PrinterProfile.updateSelectedProfile(mActivity);
        PrinterProfile.selectProfile(mActivity, 0);

        mActivity.getActions().onPrinterProfileSelectorClicked();
        final View root = mActivity.getFragments().getPrinterProfileSelector().getView();
        final LinearLayout rows = (LinearLayout) root.findViewById(R.id.ll_profiles_container);
        assertEquals(2, rows.getChildCount());
        // Rows follow profile index, so row 0 is the selected first profile.
        assertTrue(rows.getChildAt(0).findViewById(R.id.tv_item_name).isSelected());

        final TextView spare = (TextView) rows.getChildAt(1).findViewById(R.id.tv_item_name);
        assertEquals("Spare", spare.getText().toString());
        // Clicking the name picks that profile; idling the main looper lets the work the click
        // posted run before the checks.
        spare.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mActivity.getActions().mPrinterProfileSelectorShowing);
        // The choice is read after a reload, so it must have been written to storage and not only
        // set in memory.
        PrinterProfile.load(mActivity);
        assertEquals(1, PrinterProfile.getSelectedProfileIndex());
        assertEquals("Spare", PrinterProfile.getPrinterName());

        mActivity.getActions().onPrinterProfileSelectorClicked();
        // The same selector also leads to the profiles editor.
        mActivity.getFragments().getPrinterProfileSelector().getView().findViewById(R.id.button_go_to_profiles).performClick();
        assertTrue(mActivity.getActions().mPrinterProfilesShowing);
    }

    @Test
    public void portChooserRemembersAndConnectsOnTheChosenPort() throws Exception
    {
        // The printer is closed, so it is not yet connected; the server offers three ports and one
        // more printer profile.
        mServer.setState(OctoPrintServer.CLOSED);
        mServer.setPorts("/dev/ttyUSB0", "/dev/ttyACM0", "/dev/ttyS0");
        mServer.addPrinterProfile("mk3", "Mk3", true, 1);
        // Memory.Printer receives the server's profiles as decoded from its JSON, so the chooser
        // has printer profiles to list.
        Memory.Printer.setProfiles(ApiDecode.decodePrinterProfiles(ApiDecode.fetchJson("printerprofiles")));

        // Shown with the ports the connector found; the chooser reads them again from the server,
        // off the UI thread.
        mActivity.getActions().startTTYChooser(new String[] {"/dev/ttyUSB0", "/dev/ttyACM0"});
        final View root = mActivity.getFragments().getTTYChooser().getView();
        final Spinner ports = (Spinner) root.findViewById(R.id.spinnerSerialPort);
        final Spinner profiles = (Spinner) root.findViewById(R.id.spinnerProfiles);
        // Four entries means AUTO first and then the three server ports, which shows the list was
        // read from the server and not taken from the two ports passed in.
        await(() -> ports.getAdapter().getCount() == 4);
        assertEquals("AUTO", ports.getAdapter().getItem(0));
        assertEquals(2, profiles.getAdapter().getCount());

        // Index 2 is the second server port, after AUTO and the first port; it is the port checked
        // below.
        ports.setSelection(2);
        profiles.setSelection(1);
        ((SwitchCompat) root.findViewById(R.id.switch_save)).setChecked(true);
        ((SwitchCompat) root.findViewById(R.id.switch_auto_connect)).setChecked(true);
        // Connecting with save and auto-connect on closes the chooser and stores the chosen port
        // in the profile.
        root.findViewById(R.id.button_connect).performClick();

        assertFalse(mActivity.getActions().mTTYChooserShowing);
        PrinterProfile.load(mActivity);
        assertEquals("/dev/ttyACM0", PrinterProfile.getPreferredTTY());
        // The connect request reaches the server asynchronously, so the test waits for it.
        await(() -> "/dev/ttyACM0".equals(mServer.getConnectedPort()));
    }

    @Test
    public void portChooserWithoutItsPortListStaysOnConnect()
    {
        mActivity.getActions().startTTYChooser(new String[] {"/dev/ttyUSB0"});
        // Shown again in full screen while the server is down: its port list cannot be read.
        mServer.stop();
        // Passing true shows the chooser full screen; pending fragment transactions are run so its
        // view exists before the click.
        mActivity.getFragments().getSwitcher().switchTtyChooser(mActivity.getFragments().getTTYChooser(), true);
        mActivity.getSupportFragmentManager().executePendingTransactions();
        mActivity.getFragments().getTTYChooser().getView().findViewById(R.id.button_connect).performClick();
        // With no port list read, Connect leaves the chooser open.
        assertTrue(mActivity.getActions().mTTYChooserShowing);
    }

    @Test
    public void developmentPanelOpensTheMailAndTheWebSite()
    {
        // initPanels fills the right panel, and idling runs the work it posted, so the development
        // panel's view is ready.
        mActivity.getRightPanel().initPanels();
        shadowOf(Looper.getMainLooper()).idle();
        final View root = mActivity.getFragments().getDevelopmentRightPanel().getView();

        // Any part of a card answers.
        final ViewGroup contact = (ViewGroup) root.findViewById(R.id.cv_contact);
        // Clicks the card's first child rather than the card, so the click must pass from inner
        // views to the card.
        contact.getChildAt(0).performClick();
        Intent mail = shadowOf(mActivity).getNextStartedActivity();
        // The mail intent may come wrapped in a chooser; the actual intent then sits in
        // EXTRA_INTENT.
        if(Intent.ACTION_CHOOSER.equals(mail.getAction()))
        {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Starting the mail also closes the right panel.
        assertFalse(mActivity.getActions().mRightPanelShowing);

        // The website card opens the in-app browser on the URL from resources rather than starting
        // another activity.
        root.findViewById(R.id.cv_website).performClick();
        assertTrue(mActivity.getActions().mWebBrowserShowing);
        final WebView web = (WebView) mActivity.getFragments().getWebBrowser().getView().findViewById(R.id.wv_web_browser);
        assertEquals(mActivity.getString(R.string.screens_web_site_url), shadowOf(web).getLastLoadedUrl());
    }
}

/*
 * Drives the control quarter of the home screen against an OctoPrintServer whose default printer
 * profile has two extruders and whose printer is operational. Values go in through text fields and
 * buttons. Results are read from what the server recorded: extrusion per tool, offsets, G-code
 * lines and raw requests. Sends are asynchronous, so checks poll with await.
 */
package fr.braratec.octodroid.fragment;

import static fr.braratec.octodroid.fragment.ScreensTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.braratec.octodroid.MainActivity;
import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.ApiDecode;
import stub.octoprint.OctoPrintServer;

/**
 * The control quarter's tools on the connected home screen, against a two-extruder printer.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlToolsTest
{
    private OctoPrintServer mServer;
    private View mRoot;

    @Before
    public void setUp() throws Exception
    {
        mServer = ScreensTestSupport.startServer();
        mServer.addPrinterProfile("_default", "Default", true, 2);
        mServer.setState(OctoPrintServer.OPERATIONAL);
        final MainActivity home = ScreensTestSupport.startHome(mServer, false);
        // The server's printer profiles as the poll hands them: two extruders.
        home.onPrinterProfilesFromOctoPrintReady(ApiDecode.decodePrinterProfiles(ApiDecode.fetchJson("printerprofiles")));
        mRoot = home.getFragments().getControl().getView();
        // Waits until the extrude button is enabled, so no test presses a control before the
        // screen is ready.
        await(() -> mRoot.findViewById(R.id.btn_control_extrude).isEnabled());
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private void send(int field, String value, int button)
    {
        // Each helper call fills one field and then presses its button.
        ScreensTestSupport.setText(mRoot, field, value);
        mRoot.findViewById(button).performClick();
    }

    private boolean requested(String text)
    {
        // Searches the text of all logged requests, so a match may be any part of any request.
        return mServer.getRequests().toString().contains(text);
    }

    @Test
    public void extrudesAndRetracts()
    {
        send(R.id.et_control_length, "5", R.id.btn_control_extrude);
        await(() -> mServer.getExtruded(0) == 5);
        send(R.id.et_control_length, "1.5", R.id.btn_control_retract);
        // Extruding 5 and then retracting 1.5 leaves 5 - 1.5 = 3.5 on tool 0.
        await(() -> mServer.getExtruded(0) == 3.5);
    }

    @Test
    public void selectsToolOneThenZero()
    {
        final ViewGroup tools = (ViewGroup) mRoot.findViewById(R.id.rg_control_tools);
        assertEquals(View.VISIBLE, tools.getChildAt(1).getVisibility());
        // Each tool button sends a request naming that tool, first tool1 and then tool0.
        tools.getChildAt(1).performClick();
        await(() -> requested("\"tool\": \"tool1\""));
        tools.getChildAt(0).performClick();
        await(() -> requested("\"tool\": \"tool0\""));
        send(R.id.et_control_length, "2", R.id.btn_control_extrude);
        // Back on tool 0, the 2 mm extrusion is counted on tool 0.
        await(() -> mServer.getExtruded(0) == 2);
    }

    @Test
    public void setsFeedAndFlowRates()
    {
        send(R.id.et_control_feedrate, "120", R.id.btn_control_feedrate);
        send(R.id.et_control_flowrate, "95", R.id.btn_control_flowrate);
        // Feed and flow rates go out as M220 and M221, each with the value after S.
        await(() -> mServer.getGcode().contains("M220 S120") && mServer.getGcode().contains("M221 S95"));
    }

    @Test
    public void setsBedAndToolOffsets()
    {
        send(R.id.et_control_bed_offset, "-3", R.id.btn_control_bed_offset);
        ((ViewGroup) mRoot.findViewById(R.id.rg_control_tools)).getChildAt(1).performClick();
        send(R.id.et_control_tool_offset, "4.5", R.id.btn_control_tool_offset);
        await(() -> mServer.getBedOffset() == -3 && mServer.getToolOffset(1) == 4.5);
    }

    @Test
    public void turnsTheMotorsOff()
    {
        mRoot.findViewById(R.id.btn_control_motors_off).performClick();
        // One button sends both M18 and M84.
        await(() -> mServer.getGcode().contains("M18") && mServer.getGcode().contains("M84"));
    }

    @Test
    public void aFieldWithoutANumberSaysSoAndSendsNothing()
    {
        // An empty field and a non-numeric one are both refused.
        send(R.id.et_control_length, "", R.id.btn_control_extrude);
        send(R.id.et_control_feedrate, "fast", R.id.btn_control_feedrate);
        final EditText feedrate = (EditText) mRoot.findViewById(R.id.et_control_feedrate);
        assertEquals(feedrate.getContext().getString(R.string.tools_not_a_number), feedrate.getError().toString());
        // Both fields show the same error text.
        assertEquals(feedrate.getError(), ((EditText) mRoot.findViewById(R.id.et_control_length)).getError());

        // With a number there, the one feed rate that reaches the server is that one.
        send(R.id.et_control_feedrate, "90", R.id.btn_control_feedrate);
        await(() -> mServer.getGcode().contains("M220 S90"));
        // Splitting the log text on M220 gives two parts only when M220 appears once, so "fast"
        // sent nothing; for example "[M105, M220 S90]" splits into two parts.
        assertEquals(2, mServer.getGcode().toString().split("M220").length);
        // Nothing was extruded on tool 0 (compared with a delta of 0).
        assertEquals(0, mServer.getExtruded(0), 0);
    }
}

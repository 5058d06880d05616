/*
 * Checks that SlicerProfileDetails.toJson turns the setter values into a data object, and that
 * multi-line G-code scripts with quotes, carriage returns and tabs survive escaping.
 */
package fr.braratec.octodroid.api.slicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class SlicerProfileDetailsTest
{
    @Test
    public void profileJsonCarriesSettingsAndEscapedScripts() throws Exception
    {
        SlicerProfileDetails profile = new SlicerProfileDetails();
        profile.setLayerHeight(0.2d);
        profile.setBedTemperature(65);
        profile.setStartGcode("G28 ; \"home\"\nG1 Z5");
        profile.setEndGcode("M104 S0\r\n\tM84");

        String json = profile.toJson();
        // Carriage returns and tabs may appear only escaped in the output.
        assertFalse(json.contains("\r") || json.contains("\t"));
        // toJson gives members without outer braces, so braces are added before parsing.
        JSONObject data = new JSONObject("{" + json + "}").getJSONObject("data");

        assertEquals(0.2d, data.getDouble("layer_height"), 1e-9);
        assertEquals(65, data.getInt("print_bed_temperature"));
        // retraction_combing is never set here, so this value comes from the profile alone.
        assertEquals("all", data.getString("retraction_combing"));
        // Scripts are JSON arrays: the start script is element 3 and the end script element 0,
        // each decoding back to the exact text set.
        assertEquals("G28 ; \"home\"\nG1 Z5", data.getJSONArray("start_gcode").getString(3));
        assertEquals("M104 S0\r\n\tM84", data.getJSONArray("end_gcode").getString(0));
    }
}

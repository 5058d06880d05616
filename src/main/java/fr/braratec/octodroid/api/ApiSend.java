package fr.braratec.octodroid.api;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import fr.braratec.octodroid.R;
import fr.braratec.octodroid.api.http.ClientConnection;
import fr.braratec.octodroid.command.Command;
import fr.braratec.octodroid.config.AppConfig;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.OctoFilesTool;
import fr.braratec.octodroid.tool.StringTool;

import java.io.File;

import unnamed.CommandResponseHandler;

/**
 * This class provides a HTTP API entry point to OctoPrint. <br>
 * <br><b>POST commands</b> allow to send one or more GCODE commands.<br>
 * Multiple commands are separated with commas or line breaks.<br>
 * Underlying functions:<br>
 *      - {@link #sendCommandGcode(Context, String)}<br>
 *      - {@link #postGcodeCommands(Context, String, String, String, boolean)}<br>
 * <br><b>cURL commands</b> are advanced commands packed inside a {@link Command} object.<br>
 * Underlying functions:<br>
 *      - {@link #sendCurlCommand(Context, Command)}<br>
 *
 */
public class ApiSend extends Api {

    // ============================================================== API OPERATIONS =============================================================

    /**
     * Connect to a given <b>serial PORT</b> (<i>if not empty</i>) and <b>BAUDRATE</b> using the String format.<br>
     * <ul>
     * <li><b>save</b> is a flag which can be used to indicate that port the <b>baudrate</b> shall be stored in the settings (<b>true/false</b>)</li>
     * <li><b>autoconnect</b> is a flag which can be used to indicate whether the given <b>port</b> should be used for automatic connections in the future (<b>true/false</b>)</li>
     * </ul>
     * @param saveParameters <b>save</b> flag as <i>String</i>, indicating to save <b>SERIAL</b> and <b>PORT</b> in the settings of the OctoPrint server.
     * @param autoConnectParameters <b>autoconnect</b> flag as <i>String</i>, indicating to allow for future automatic connections.
     * @param baudRateValue <b>BAUDRATE</b> as <i>String</i>
     * @param portValue <b>PORT</b> as <i>String</i>
     * @return <i>boolean</i> - The command result from OctoPrint, as <b>true</b> if successful, false otherwise.
     */
    public static boolean connect(@NonNull final Context context, @NonNull final String saveParameters, @NonNull final String autoConnectParameters, @NonNull final String baudRateValue, @Nullable final String portValue) {
        // The body is built by string concatenation, not a JSON library. baudRateValue,
        // saveParameters and autoConnectParameters are inserted unquoted, so they must already be
        // JSON literals, such as "115200" and "true" or "false".
        final String parametersBody;

        // With PORT defined.
        if (!TextUtils.isEmpty(portValue)) {
            // Only "/" is escaped, as the JSON escape "\/". For example "/dev/ttyUSB0" is sent as
            // "\/dev\/ttyUSB0". The port must not contain quotes or backslashes, or the body stops
            // being valid JSON.
            parametersBody = "{\n  \"command\": \"connect\",\n  \"port\": \"" + portValue.replace("/", "\\/") + "\",\n  \"baudrate\": " + baudRateValue + ",\n  \"save\": " + saveParameters + ",\n  \"autoconnect\": " + autoConnectParameters + "\n}";
        }
        // With PORT undefined.
        else {
            // Both null and "" land here, because TextUtils.isEmpty covers both. The "port" key is
            // left out entirely rather than sent as an empty string.
            parametersBody = "{\n  \"command\": \"connect\",\n  \"baudrate\": " + baudRateValue + ",\n  \"save\": " + saveParameters + ",\n  \"autoconnect\": " + autoConnectParameters + "\n}";
        }

        // The target is always the stored user IP and API key. Only the success flag is returned,
        // and the result message is dropped.
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "connection", parametersBody).success;
    }

    /**
     * Disconnect the OctoPrint server from the attached 3D printer.<br>
     * Equivalent to: curl <b>IP</b>:<b>PORT</b>/api/connection -d '{"command":"disconnect"}'.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean disconnect(@NonNull final Context context) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "connection", "{\n  \"command\": \"disconnect\"\n}").success;
    }

    /**
     * Jog the X axis of the print head.
     * @param quantity <b>quantity</b> (<i>mm</i>).
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goX(@NonNull final Context context, @NonNull final String quantity) {
        // quantity goes in unquoted, so it must be a JSON number, such as "10" or "-0.1". A comma
        // decimal such as "0,1" makes the body invalid. Each jog request moves a single axis.
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"jog\",\n  \"x\": " + quantity + "\n}").success;
    }

    /**
     * Jog the Z axis of the print head.
     * @param quantity <b>quantity</b> (<i>mm</i>).
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goZ(@NonNull final Context context, @NonNull final String quantity) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"jog\",\n  \"z\": " + quantity + "\n}").success;
    }

    /**
     * Jog the Y axis of the print head.
     * @param quantity <b>quantity</b> (<i>mm</i>).
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goY(@NonNull final Context context, @NonNull final String quantity) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"jog\",\n  \"y\": " + quantity + "\n}").success;
    }

    /**
     * Home the print head with both X, Y, and Z axis.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goHomeXYZ(@NonNull final Context context) {
        // Homing differs from the other axis variants only in the "axes" array.
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"home\",\n  \"axes\": [\"x\", \"y\", \"z\"]\n}").success;
    }

    /**
     * Home the print head (X, Y and Z axis).
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goHome(@NonNull final Context context) {
        return goHomeXYZ(context);
    }

    /**
     * Home the print head with both X, Y axis.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goHomeXY(@NonNull final Context context) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"home\",\n  \"axes\": [\"x\", \"y\"]\n}").success;
    }

    /**
     * Home the print head with Y axis.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goHomeY(@NonNull final Context context) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"home\",\n  \"axes\": [\"y\"]\n}").success;
    }

    /**
     * Home the print head with Z axis.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goHomeZ(@NonNull final Context context) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"home\",\n  \"axes\": [\"z\"]\n}").success;
    }

    /**
     * Home the print head with X axis.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean goHomeX(@NonNull final Context context) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/printhead", "{\n  \"command\": \"home\",\n  \"axes\": [\"x\"]\n}").success;
    }

    /**
     * Start printing a file.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     * */
    public static boolean startPrint(@NonNull final Context context) {
        // Passing null for both falls back to the stored user IP and API key.
        return startPrint(context, null, null);
    }

    /**
     * Start printing a file on a given url.<br>
     * null as parameter is equivalent to: {@link #startPrint(Context)}
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean startPrint(@NonNull final Context context, @Nullable final String url, @Nullable final PrinterProfile.Profile profile) {

        // url and profile fall back independently. A non-empty url with a null profile sends the
        // stored user API key to that other host.
        final String targetIp = TextUtils.isEmpty(url) ? Memory$User.getIp() : url;
        // The profile only supplies the API key. The host always comes from url or from the stored
        // IP.
        final String apiKey = profile != null ? profile.getApiKey() : Memory$User.getApiKey();

        // Printing request on a specific URL.
        return postJson(context, targetIp, apiKey, "job", "{\n  \"command\": \"start\"\n}").success;
    }

    /**
     * Pause printing a file.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean pausePrint(@NonNull final Context context) {
        return pausePrint(context, null, null);
    }

    /**
     * Pause printing a file url.<br>
     * null as parameter is equivalent to: {@link #pausePrint(Context)}
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean pausePrint(@NonNull final Context context, @Nullable final String url, @Nullable final PrinterProfile.Profile profile) {

        // Same host and key fallback as startPrint.
        final String targetIp = TextUtils.isEmpty(url) ? Memory$User.getIp() : url;
        // Pause, resume and toggle all send "command": "pause". Only the "action" value tells them
        // apart.
        final String apiKey = profile != null ? profile.getApiKey() : Memory$User.getApiKey();

        // Printing request on a specific URL.
        return postJson(context, targetIp, apiKey, "job", "{\n  \"command\": \"pause\",\n  \"action\": \"pause\"\n}").success;
    }

    /**
     * Resume a paused print process.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean resumePrint(@NonNull final Context context) {
        return resumePrint(context, null, null);
    }

    /**
     * Resume a paused print from a given url.<br>
     * null as parameter is equivalent to: {@link #resumePrint(Context)}
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean resumePrint(@NonNull final Context context, @Nullable final String url, @Nullable final PrinterProfile.Profile profile) {

        // Same host and key fallback as startPrint. The action value here is "resume".
        final String targetIp = TextUtils.isEmpty(url) ? Memory$User.getIp() : url;
        final String apiKey = profile != null ? profile.getApiKey() : Memory$User.getApiKey();

        // Printing request on a specific URL.
        return postJson(context, targetIp, apiKey, "job", "{\n  \"command\": \"pause\",\n  \"action\": \"resume\"\n}").success;
    }

    /**
     * Toggle pause a paused print process.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean togglePrint(@NonNull final Context context) {
        return togglePrint(context, null, null);
    }

    /**
     * Toggle pause a paused print url.<br>
     * null as parameter is equivalent to: {@link #togglePrint(Context)}
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean togglePrint(@NonNull final Context context, @Nullable final String url, @Nullable final PrinterProfile.Profile profile) {

        // Same host and key fallback as startPrint. The action value here is "toggle".
        final String targetIp = TextUtils.isEmpty(url) ? Memory$User.getIp() : url;
        final String apiKey = profile != null ? profile.getApiKey() : Memory$User.getApiKey();

        // Printing request on a specific URL.
        return postJson(context, targetIp, apiKey, "job", "{\n  \"command\": \"pause\",\n  \"action\": \"toggle\"\n}").success;
    }

    /**
     * Restart printing a file.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean restartPrint(@NonNull final Context context) {
        return restartPrint(context, null, null);
    }

    /**
     * Restart printing a file on a given url.<br>
     * null as parameter is equivalent to: {@link #restartPrint(Context)}
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean restartPrint(@NonNull final Context context, @Nullable final String url, @Nullable final PrinterProfile.Profile profile) {

        // Same host and key fallback as startPrint. The job command here is "restart".
        final String targetIp = TextUtils.isEmpty(url) ? Memory$User.getIp() : url;
        final String apiKey = profile != null ? profile.getApiKey() : Memory$User.getApiKey();

        // Printing request on a specific URL.
        return postJson(context, targetIp, apiKey, "job", "{\n  \"command\": \"restart\"\n}").success;
    }

    /**
     * Cancel printing a file.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean stopPrint(@NonNull final Context context) {
        return stopPrint(context, null, null);
    }

    /**
     * Cancel printing a file on a given url.<br>
     * null as parameter is equivalent to: {@link #stopPrint(Context)}
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean stopPrint(@NonNull final Context context, @Nullable final String url, @Nullable final PrinterProfile.Profile profile) {

        // Same host and key fallback as startPrint. Stopping sends the job command "cancel".
        final String targetIp = TextUtils.isEmpty(url) ? Memory$User.getIp() : url;
        final String apiKey = profile != null ? profile.getApiKey() : Memory$User.getApiKey();

        // Printing request on a specific URL.
        return postJson(context, targetIp, apiKey, "job", "{\n  \"command\": \"cancel\"\n}").success;
    }


    /**
     * Sets the <b>target temperature</b> of the <b>HEATED BED</b> to the desired value.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean setBedTemperature(@NonNull final Context context, @NonNull final String temperature) {
        // temperature is inserted unquoted, so it must be a JSON number string, for example "60".
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/bed", "{\n  \"command\": \"target\",\n  \"target\": " + temperature + "\n}").success;
    }

    /**
     * For <b>HEATED BED</b>, sets a temperature <b>offset</b> to apply to the target temperature.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean setBedOffset(@NonNull final Context context, @NonNull final String offset) {
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/bed", "{\n  \"command\": \"offset\",\n  \"offset\": " + offset + "\n}").success;
    }

    /**
     * Sets the target temperature of <b>EXTRUDER TOOL</b> to the desired value.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean setExtTemperature(@NonNull final Context context, int extrNum,
                                            @NonNull final String temperature) {

        // The key is "tool" followed by extrNum, inside a "targets" object. For example, extrNum 0
        // and "210" give "tool0": 210.
        final String parametersBody = "{\n  \"command\": \"target\",\n  \"targets\": {\n    \"tool" + extrNum + "\": " + temperature + "\n  }\n}";

        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/tool", parametersBody).success;
    }

    /**
     * For <b>EXTRUDER TOOL</b>, sets a temperature <b>offset</b> to apply to the target temperature.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean setExtOffset(@NonNull final Context context, int extrNum,
                                       @NonNull final String offset) {

        // Same key scheme as setExtTemperature, inside an "offsets" object. For example, extrNum 1
        // and "-5" give "tool1": -5.
        final String parametersBody = "{\n  \"command\": \"offset\",\n  \"offsets\": {\n    \"tool" + extrNum + "\": " + offset + "\n  }\n}";

        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/tool", parametersBody).success;
    }

    /**
     * Selects the current <b>EXTRUDER TOOL</b>.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean selectTool(@NonNull final Context context, int extrNum) {

        // Unlike the temperature calls, the tool name here is a quoted string value. For example,
        // extrNum 1 gives "tool": "tool1".
        final String parametersBody = "{\n  \"command\": \"select\",\n  \"tool\": \"tool" + extrNum + "\"\n}";

        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/tool", parametersBody).success;
    }

    /**
     * Extrudes the following amount of filament (in mm) using the currently selected <b>EXTRUDER TOOL</b>.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean extrude(@NonNull final Context context, @NonNull final String amount) {

        // amount goes in unquoted, so it must be a JSON number string.
        final String parametersBody = "{\n  \"command\": \"extrude\",\n  \"amount\": " + amount + "\n}";

        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "printer/tool", parametersBody).success;
    }

    /**
     * Sets the speed of the <b>FAN</b>.
     * @param fanSpeed : The speed to set on the <b>FAN</b>.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean setFanSpeed(@NonNull final Context context, int fanNum, int fanSpeed) {

        // -------- 1) Multi-fans support.
        if (AppConfig.getFansCount() > 1) {
            // Only a fan count above 1 adds the fan id and number. The literal double quotes are
            // part of the string passed on. For example, fanSpeed 255 gives M106 S255 followed by
            // the id from AppConfig and the fan number.
            return sendCommandGcode(context, String.format(AppConfig.getLocale(),"\"M106 S%d %s%d\"", fanSpeed, AppConfig.getFanCountId(), fanNum));
        }

        // -------- 2) Basic support.
        return sendCommandGcode(context, String.format(AppConfig.getLocale(),"\"M106 S%d\"", fanSpeed));
    }

    /**
     * Changes the <b>FEEDRATE</b> used during printing.
     * @param factor : The new <b>FEEDRATE FACTOR</b> value, in percent.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean setFeedrate(@NonNull final Context context, int factor) {
        // factor is a percentage. For example, 100 gives "M220 S100" wrapped in quotes.
        return sendCommandGcode(context, String.format(AppConfig.getLocale(),"\"M220 S%d\"", factor));
    }

    /**
     * Changes the <b>FLOWRATE</b> used during printing.
     * @param factor : The new <b>FLOWRATE FACTOR</b> value, in percent.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean setFlowrate(@NonNull final Context context, int factor) {
        // Same format as setFeedrate, with M221 in place of M220.
        return sendCommandGcode(context, String.format(AppConfig.getLocale(),"\"M221 S%d\"", factor));
    }

    /**
     * This command is used to turn off stepper motors that are currently energised ( <b>M18</b>, equivalent to <b>M84</b>).
     */
    public static boolean stopMotors(@NonNull final Context context) {
        // Because of the comma, postGcodeCommands takes its multi-command path and sends M18 and
        // M84 as two entries.
        return sendCommandGcode(context, "M18,M84");
    }

    /**
     * Slice an SD/local file.
     * @param slicer the slicer to use
     * @param gcode path and name of the generated GCode file
     * @param printerProfile the printer profile to slice for
     * @param profile the slicing profile to slice with
     * @param behaviour what to do after slicing has finished; can be one of <i>NOTHING</i>, <i>SELECT</i> to select the file after slicing, or <i>PRINT</i> to select and print the file after slicing
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean sliceFile(@NonNull final Context context, @NonNull final String fileName, @NonNull final String fileOrigin, @NonNull final String slicer,  @NonNull final String gcode, @NonNull final String printerProfile, @NonNull final String profile, @NonNull final Api$AfterSlicing behaviour) {
        // The string values are inserted inside quotes without escaping, so none of them may
        // contain a double quote. The body is left open after the trailing ",\n", and exactly one
        // flag line below closes it.
        String parametersBody = "{\n  \"command\": \"slice\",\n  \"slicer\": \"" + slicer + "\",\n  \"gcode\": \""
                + gcode + "\",\n  \"printerProfile\": \"" + printerProfile + "\",\n  \"profile\": \""
                + profile + "\",\n";

        // PRINT sends only "print": true, with no "select" key.
        if(behaviour == Api$AfterSlicing.PRINT) {
            parametersBody += "  \"print\": true\n";
        } else if (behaviour == Api$AfterSlicing.SELECT) {
            parametersBody += "  \"select\": true\n";
        } else {
            // Every behaviour other than PRINT and SELECT sends "select": false.
            parametersBody += "  \"select\": false\n";
        }

        parametersBody += "}";

        // fileName and fileOrigin are appended to the path as they are. No "~" encoding is applied
        // here, unlike printFile.
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "files/" + fileOrigin + "/" + fileName, parametersBody).success;
    }

    /**
     * Add a slicing profile to slicer.
     * @param slicer Slicer name (<i>i.e.: slic3r</i>).
     * @param profileId Slicing Profile name.
     * @param slicingConfigFile Profile content sent as the request body.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean addSlicerProfile(@NonNull final Context context, @NonNull final String slicer, @NonNull final String profileId, @NonNull final String slicingConfigFile) {
        // slicingConfigFile is sent unchanged as the PUT body, with request logging off.
        return putRequest(context, Memory$User.getIp(), Memory$User.getApiKey(), "slicing/" + slicer + "/profiles/" + profileId, slicingConfigFile, false).success;
    }

    /**
     * Deletes the <b>SLICING PROFILE</b> <i>profileId</i> for the slicer <i>slicer</i>.
     * @param slicer Slicer name (<i>i.e.: slic3r</i>).
     * @param profileId Slicing Profile name.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean deleteSlicerProfile(@NonNull final Context context, @NonNull final String slicer, @NonNull final String profileId) {

        // A DELETE request carries no body.
        final Api$Result response = Api.sendRequest(context, Memory$User.getIp(), Memory$User.getApiKey(), "slicing/" + slicer + "/profiles/" + profileId, null, false, false, Api$CommandType.DELETE);

        return response.success;
    }

    /**
     * Sets the Timelapse configuration.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean sendTimelapseConfig(@NonNull final Context context, @NonNull Memory$TimelapseConfig$Type type, int fps, int postRoll, boolean capturePostRoll, int interval, double retractionZHop) {

        // Every branch must leave its last field without a trailing comma, so that the final "}"
        // yields valid JSON.
        String parametersBody;

        // OFF sends only "type". Since OFF is neither TIMED nor ZHOP, nothing else is appended
        // after it.
        if (type == Memory$TimelapseConfig$Type.OFF) {
            parametersBody = "{\n  \"type\":\"" + type.type + "\"\n";
        }
        else {
            // This branch ends with a comma, so any non-OFF type must have a closing field
            // appended below. TIMED and ZHOP each add one.
            parametersBody = "{\n  \"type\":\"" + type.type + "\",\n";
            parametersBody += "  \"fps\":" + fps + ",\n";
            parametersBody += "  \"postRoll\":" + postRoll + ",\n";
        }

        if (type == Memory$TimelapseConfig$Type.TIMED) {
            parametersBody += "  \"capturePostRoll\":" + capturePostRoll + ",\n";
            parametersBody += "  \"interval\":" + interval + "\n";
        }
        else if (type == Memory$TimelapseConfig$Type.ZHOP) {
            // A double is concatenated with Double.toString, which does not depend on locale. For
            // example, 0.2 becomes "0.2", which is a valid JSON number.
            parametersBody += "  \"retractionZHop\":" + retractionZHop + "\n";
        }

        parametersBody += "}";

        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "timelapse", parametersBody).success;
    }

    /**
     * Renders the unrendered timelapse.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean renderTimelapse(@NonNull final Context context, @NonNull final String fileName) {

        // fileName is appended to the URL path without any encoding.
        return postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "timelapse/unrendered/" + fileName, "{\n  \"command\": \"render\"\n}").success;
    }

    /**
     * Selects and prints a file from the given location.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean printFile(@NonNull final Context context, @NonNull final String filename, @NonNull final String location) {

        // "~" is encoded for the URL path.
        final String newFileName = filename.contains("~") ? filename.replace("~", "%7E") : filename;
        // "select" together with "print": true loads the file and starts it in one request.
        final Api$Result response = postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "files/" + location + "/" + newFileName, "{\n  \"command\": \"select\",\n  \"print\": true\n}");
        return response.success;
    }

    /**
     * Selects a file from the given location without printing it.<br>
     * After it's loaded, {@link #startPrint(Context)} is able to print it.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean loadFile(@NonNull final Context context, @NonNull final String filename, @NonNull final String location) {
        // Only "~" is percent-encoded. For example, "a~b.gcode" becomes "a%7Eb.gcode". Other
        // characters, such as spaces, pass through unchanged.
        final String newFileName = filename.contains("~") ? filename.replace("~", "%7E") : filename;
        // Same request as printFile, but with "print": false, so the file is only selected.
        final Api$Result response = postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "files/" + location + "/" + newFileName, "{\n  \"command\": \"select\",\n  \"print\": false\n}");
        return response.success;
    }

    /**
     * Move a local file to a destination location.
     * Folders included in the path need to be separated by "/"
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean moveFile(@NonNull final Context context, @NonNull final String filename, @NonNull final String destination) {
        // destination is quoted but not escaped, so it must not contain double quotes.
        String parametersBody = "{\n  \"command\": \"move\",\n  \"destination\":\"" + destination + "\"\n}";

        // The origin is always "local", and filename is not "~"-encoded.
        final Api$Result response = postJson(context, Memory$User.getIp(), Memory$User.getApiKey(), "files/" + "local" + "/" + filename, parametersBody);
        return response.success;
    }

    /**
     * Delete a file starting with a known path.
     * @return true if successful, false otherwise.
     */
    public static boolean deleteFile(@NonNull final Context context, @NonNull final String fileName, @NonNull final String location, boolean isFolder) {

        // Folder names get the same "~" encoding as file names.
        final String newFileName = fileName.contains("~") ? fileName.replace("~", "%7E") : fileName;
        final String url = "files/" + location + "/" + newFileName;

        // The API key comes from PrinterProfile, not Memory$User. isFolder only chooses which
        // message resource is passed on.
        Api$Result response = Api.deleteRequest(context, Memory$User.getIp(), PrinterProfile.getApiKey(), url, isFolder ? R.string.folder_delete_ok : R.string.file_delete_ok);

        return response.success;
    }

    /**
     * Delete a specific timelapse file from Timelapses library.
     * @return true if successful, false otherwise.
     */
    public static boolean deleteTimelapse(@NonNull final Context context, @NonNull final String fileName) {

        final String url = "timelapse/" + fileName;

        // fileName is appended to the URL path without any encoding.
        Api$Result response = Api.deleteRequest(context, Memory$User.getIp(), PrinterProfile.getApiKey(), url, R.string.timelapse_delete_ok);

        return response.success;
    }

    /**
     * Upload a file to the 3D printer.
     * @param location <b>local</b> (vs. <i>sdcard</i>)
     * @return <b>true</b> if the upload was started. Progress can be followed with an {@link ApiSend$OnFileUploadStatus} via the <i>listener</i>.
     */
    public static boolean upload3DFile(@NonNull final Context context, @NonNull final AsyncHttpClient asyncHttpClient, @NonNull final String baseIp, @NonNull final File pathFile, @Nullable final String userDefinedPath, @NonNull final String location, @Nullable final ApiSend$OnFileUploadStatus listener) {

        // The check uses only the file name, before any network access.
        if (!OctoFilesTool.isValidOctoPrintFile(pathFile.getName())) {

            // 415: unsupported media type.
            if (listener != null) {
                // The listener receives 415 even though no request was sent. With a null listener,
                // the only signal is the false return.
                listener.onFileUploadError(415);
            }

            return false;
        }

        // The host is the baseIp argument, not the stored user IP. The SSL setting is read from
        // PrinterProfile.
        final String url = formatAPIIp(baseIp, "files/"+location, PrinterProfile.isEnableSSL());

        // success reports whether the upload started. Completion and progress arrive through the
        // listener.
        final Api$Result response = Api.uploadFile(context, asyncHttpClient, url, pathFile, userDefinedPath, listener);

        return response.success;
    }

    /**
     * Create a custom folder into the 3D printer local file storage (on the OctoPrint server).
     * @param folderName Name of the folder to create.
     * @param path Optional path where you want to create the sub-folder, otherwise null to create at root level.
     * @param listener A listener to receive the status of the request.
     * @return always true, the request runs asynchronously.
     */
    public static boolean createFolder(@NonNull final Activity activity, @NonNull final String baseIp, @NonNull final String folderName, @Nullable final String path, @Nullable final ApiSend$OnCommandListener listener) {

        // As with uploads, baseIp and the profile SSL flag decide the URL.
        final String url = formatAPIIp(baseIp, "files/local", PrinterProfile.isEnableSSL());

        // Each call creates a new client with DEFAULT_TIMEOUT for both timeouts.
        final AsyncHttpClient asyncHttpClient = ClientConnection.getAsyncHttpClient(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
        final RequestParams params = new RequestParams();

        // The data goes as RequestParams fields, not as a JSON body.
        params.put("foldername", folderName);

        if (!TextUtils.isEmpty(path)) {
            // "path" is added only when it is non-empty. Otherwise the folder is created at the
            // root.
            params.put("path", path);
        }

        // The request is asynchronous. Its outcome reaches the listener through
        // CommandResponseHandler after this method has returned.
        asyncHttpClient.post(url, params, new CommandResponseHandler(activity, listener));

        // This is always true, whatever the request later does.
        return true;
    }

    /**
     * Send any command using the 3D Printer REST API.
     * @param context the App context.
     * @param systemCommand path of the command to send.
     * @return <b>true</b> if sent with success, <b>false</b> otherwise.
     */
    public static boolean sendSystemCommand(@NonNull final Context context, @NonNull final String systemCommand) {
        // systemCommand is used as the URL path, with no body and with logging off.
        final Api$Result response = postRequest(context, Memory$User.getIp(), Memory$User.getApiKey(), systemCommand, null, false);
        return response.success;
    }

    /**
     * Send a curl command packed inside a {@link Command} object.
     * @param command cURL command packed inside a {@link Command} class.
     * @return an {@link Api$Result} object, as true if successful, false otherwise.
     */
    public static Api$Result sendCurlCommand(@NonNull final Context context, @NonNull final Command command) {

        // A request is sent only when an HTTP method is set.
        if (command.curlType == null) {
            return new Api$Result(false, "not a valid cURL command - HTTP method is missing");
        }

        // -------- 1) Adjusting the url. Removing the starting "/" as well as a trailing "/".
        final String fullURL;

        // The length check keeps a lone "/" as it is. For example, "/job/" and "/job" become "job".
        if (command.command.length() > 1 && command.command.startsWith("/")) {
            fullURL = command.command.substring(1, command.command.endsWith("/") ? command.command.length()-1 : command.command.length());
        }
        else {
            fullURL = command.command;
        }

        // -------- 2) Format JSON: wrap the argument in braces when missing.
        String parameterCommand = command.argument;

        // The opening and closing braces are each added only if missing. For example, "a" becomes
        // "{a}", "{a" becomes "{a}", and "" becomes "{}".
        if (!parameterCommand.startsWith("{")) {
            parameterCommand = String.format(AppConfig.getLocale(),"{%s", parameterCommand);
        }

        final String jsonString = !parameterCommand.endsWith("}") ? String.format(AppConfig.getLocale(),"%s}", parameterCommand) : parameterCommand;

        switch (command.curlType) {

            // -------- 3) Fetching data.
            case GET:
                // GET ignores both jsonString and context. Logging is on for every cURL request.
                final Api$Response response = getRequest(Memory$User.getIp(), fullURL, Memory$User.getApiKey(), true);
                // Only HTTP_NO_ERROR counts as success. The message is the response body on
                // success and the extra message otherwise.
                final boolean success = response.error == Api$HttpError.HTTP_NO_ERROR;
                return new Api$Result(success, success ? response.body : response.extraMessage);
            case PUT:
                return putRequest(context, Memory$User.getIp(), Memory$User.getApiKey(), fullURL, jsonString, true);
            case DELETE:
                return sendRequest(context, Memory$User.getIp(), Memory$User.getApiKey(), fullURL, jsonString, true, false, Api$CommandType.DELETE);
            default:
                // POST, and any method not listed above, goes through postRequest.
                return postRequest(context, Memory$User.getIp(), Memory$User.getApiKey(), fullURL, jsonString, true);
        }
    }

    // ============================================================= API CALLS =============================================================

    /**
     * Send basic GCODE commands to the 3D printer.
     * @return The command result from OctoPrint, as true if successful, false otherwise.
     */
    public static boolean sendCommandGcode(@NonNull final Context context, @NonNull final String commands) {

        // Multiple commands are separated by commas or line breaks.
        final Api$Result response = postGcodeCommands(context, Memory$User.getIp(), Memory$User.getApiKey(), commands, false);
        // The result message is dropped, and only the success flag is returned.
        return response.success;
    }

    /* ------------------------------------------------------- BASE ------------------------------------------------------- */

    /**
     * Send basic GCODE commands to the 3D printer.
     * @param clientIP      IP address to send the POST command.
     * @param apiKey        API key.
     * @param commands      the GCODE commands to send.
     * @param debug         HTTP requests calls logging.
     * @return the command result from OctoPrint.
     */
    static Api$Result postGcodeCommands(@NonNull final Context context, @NonNull final String clientIP, @NonNull final String apiKey, @NonNull final String commands, final boolean debug) {

        // This accumulates the "commands" array entries for the multi-command path.
        String paramEncoded = "";

        // -------- 1) JSON with a single command.
        if (!commands.contains(",") && !commands.contains("\n")) {

            // The single-command path is taken only when the text has neither a comma nor a line
            // break.
            final String formattedCommand = StringTool.formatGCODECommand(commands);

            // The formatted command is inserted as the JSON value unquoted, so
            // formatGCODECommand's output must be a JSON value by itself.
            final String parametersBody = "{\n  \"command\": " + formattedCommand + "\n}";

            return sendRequest(context, clientIP, apiKey, "printer/command", parametersBody, debug, false, Api$CommandType.POST);
        }
        // -------- 2) JSON with multiple commands.
        else {

            // == 1 ==
            // Construct the list of commands.
            String[] commandArray;

            // ", " is checked before ",", so "G28, G1" does not leave " G1" with a leading space.
            // Only one delimiter kind is used per call.
            if (commands.contains(", ")) {
                commandArray = commands.split(", "); // With a space.
            }
            else if (commands.contains(",")) {
                // Java's split drops trailing empty strings, so "G28," yields only "G28". A
                // leading comma still yields an empty first entry.
                commandArray = commands.split(","); // Without space.
            }
            else if (commands.contains("\n")) {
                // This is reached only when there are no commas at all. With commas present, line
                // breaks stay inside the pieces.
                commandArray = commands.split("\n"); // With line break.
            }
            else {
                commandArray = commands.split(" ");  // Space as delimiter.
            }

            // == 2 ==
            // Format each command.
            for (int i = 0; i < commandArray.length; i++) {
                // For example, "M18,M84" yields two entries, one formatted from "M18" and one from
                // "M84".
                final String formattedCommand = StringTool.formatGCODECommand(commandArray[i]);

                if (i < commandArray.length-1) {
                    paramEncoded = paramEncoded + "    " + formattedCommand + ",\n"; // Each command in the loop get "," and line break at the end...
                }
                else {
                    paramEncoded = paramEncoded + "    " + formattedCommand;           // ...except for the last one.
                }
            }

            // == 3 ==
            // Build the parameters body.
            final String formattedCommands = "{\n  \"commands\": [\n" + paramEncoded + "\n  ]\n}";

            // The resulting body is {"commands": [ … ]}, with one formatted entry per line.
            return sendRequest(context, clientIP, apiKey, "printer/command", formattedCommands, debug, false, Api$CommandType.POST);
        }
    }

}

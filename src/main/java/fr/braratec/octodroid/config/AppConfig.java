/*
 * Process-wide app settings kept in one ordered map that starts from DEFAULTS. load fills it from
 * the "app-config" preferences and save writes it back; toJson and loadFromJson carry the same map
 * as a JSON copy for a printer profile. The type of each default (Boolean, Integer, Float or
 * String) decides how the value is read, stored and cast by the getters. set marks changes until
 * the next load or save. All access to the map goes through synchronized methods.
 */
package fr.braratec.octodroid.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fr.braratec.octodroid.tool.data.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The settings of the app. They are kept in the "app-config" preferences, and each printer profile
 * keeps its own copy as JSON (toJson / loadFromJson).
 */
public final class AppConfig
{
    /** The order is a contract: the phone sends the ordinal to the watch. */
    public enum SortMethod
    {
        /**
         * The ordinal is what the watch receives, so new values go at the end only; reordering
         * would change the meaning of values already sent.
         */
        ALPHABETICAL, ALPHABETICAL_INVERTED, NEWEST_FIRST, OLDEST_FIRST, SHORTEST_FIRST, LONGEST_FIRST, MOST_SUCCESS, LESS_SUCCESS
    }

    /** The order is a contract: theme index = ordinal + 1 (resources suffixed "_theme_<index>"). */
    public enum Theme
    {
        /**
         * Theme index 1 is DARK and 2 is LIGHT; the default index of 1 therefore gives DARK.
         */
        DARK, LIGHT
    }

    /** Orientation of the home screen; DEFAULT leaves it to the device. */
    public enum ScreenOrientation
    {
        DEFAULT, PORTRAIT, REVERSE_PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE
    }

    /** Layout of the physical keyboard used to drive the printer. */
    public enum KeyboardType
    {
        AZERTY, QWERTY, QWERTZ
    }

    // Stored keys, with their default values.
    private static final String THEME_INDEX            = "theme-index";
    private static final String SCREEN_ORIENTATION     = "screen-orientation";
    private static final String KEYBOARD_TYPE          = "keyboard-type";
    private static final String MOVE_DISTANCE          = "move-distance";
    private static final String EXTRUSION_LENGTH       = "extrusion-length";
    private static final String INVERT_X               = "invert-x";
    private static final String INVERT_Y               = "invert-y";
    private static final String INVERT_Z               = "invert-z";
    private static final String EXTRUDERS_COUNT        = "extruders-count";
    private static final String HOT_BED                = "hot-bed";
    private static final String MAX_HOT_BED            = "max-hot-bed";
    /**
     * This prefix is followed by the head number 0 to 9, for example "max-printer-head-3".
     */
    private static final String MAX_PRINTER_HEAD       = "max-printer-head-";
    private static final String FANS_COUNT             = "fans-count";
    private static final String FAN_COUNT_ID           = "fan-count-id";
    private static final String AUTO_CONFIG            = "auto-config";
    private static final String AUTOSTART_OVERLAY      = "autostart-overlay";
    private static final String CHECK_CONNECTION       = "check-connection";
    private static final String FIX_CONNECTION         = "fix-octoprint-connection";
    private static final String FULL_SCREEN            = "full-screen";
    private static final String MENU_BUTTON            = "menu-button";
    private static final String NOTIFS                 = "notifs";
    private static final String OVERLAY                = "overlay";
    private static final String PASSWORD_LOCKER        = "password-locker";
    private static final String ALWAYS_PROMPT_TTY      = "always-prompt-tty";
    /**
     * This prefix is followed by a quick-action name, for example "qa-files".
     */
    private static final String QA                     = "qa-";

    /**
     * The insertion order here is the order of keys(), and of the rows on the settings screen.
     * Each value's class is also the storage type of its setting.
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    static
    {
        DEFAULTS.put(THEME_INDEX, 1);
        DEFAULTS.put(SCREEN_ORIENTATION, ScreenOrientation.DEFAULT.name());
        DEFAULTS.put(KEYBOARD_TYPE, KeyboardType.QWERTY.name());
        // The float suffix matters: a Double default would reach the String branch of load and
        // save and fail the cast.
        DEFAULTS.put(MOVE_DISTANCE, 10f);
        DEFAULTS.put(EXTRUSION_LENGTH, 5f);
        DEFAULTS.put(INVERT_X, false);
        DEFAULTS.put(INVERT_Y, false);
        DEFAULTS.put(INVERT_Z, false);
        DEFAULTS.put(EXTRUDERS_COUNT, 1);
        DEFAULTS.put(HOT_BED, true);
        DEFAULTS.put(MAX_HOT_BED, 120);
        // There are ten heads, which is the same count as Memory.TemperatureHistoric.TOOLS.
        for (int i = 0; i < 10; i++)
            DEFAULTS.put(MAX_PRINTER_HEAD + i, 280);
        DEFAULTS.put(FANS_COUNT, 1);
        DEFAULTS.put(FAN_COUNT_ID, "P");
        DEFAULTS.put(AUTO_CONFIG, true);
        DEFAULTS.put(AUTOSTART_OVERLAY, false);
        DEFAULTS.put(CHECK_CONNECTION, true);
        DEFAULTS.put(FIX_CONNECTION, false);
        DEFAULTS.put(FULL_SCREEN, false);
        DEFAULTS.put(MENU_BUTTON, true);
        DEFAULTS.put(NOTIFS, true);
        DEFAULTS.put(OVERLAY, false);
        DEFAULTS.put(PASSWORD_LOCKER, false);
        DEFAULTS.put(ALWAYS_PROMPT_TTY, false);
        for (String qa : new String[] {"lock-screen", "connect", "streaming", "commands", "web-app", "profiles", "files", "timelapses"})
            DEFAULTS.put(QA + qa, true);
    }

    /**
     * Starts as a copy of the defaults so that getters work before load runs.
     */
    private static final Map<String, Object> sValues = new LinkedHashMap<>(DEFAULTS);

    /**
     * Only read and written inside synchronized methods, so it needs no volatile.
     */
    private static boolean sHasChanged = false;

    private AppConfig()
    {
    }

    // ------------------------------------------------------------------------------------------
    // Storage
    // ------------------------------------------------------------------------------------------

    /**
     * Reads the stored settings; missing ones get their default.
     */
    public static synchronized void load(@NonNull Context context)
    {
        final SharedPreferences prefs = PreferencesManager.getAppConfig(context);
        // Only keys present in DEFAULTS are read, so stored keys outside it are ignored. A stored
        // value of another type than its default makes SharedPreferences throw ClassCastException.
        for (Map.Entry<String, Object> e : DEFAULTS.entrySet())
        {
            final Object def = e.getValue();
            final String key = e.getKey();
            if (def instanceof Boolean)
                sValues.put(key, prefs.getBoolean(key, (Boolean) def));
            else if (def instanceof Integer)
                sValues.put(key, prefs.getInt(key, (Integer) def));
            else if (def instanceof Float)
                sValues.put(key, prefs.getFloat(key, (Float) def));
            else
                sValues.put(key, prefs.getString(key, (String) def));
        }
        // A fresh load counts as unchanged.
        sHasChanged = false;
    }

    /**
     * Stores the settings.
     */
    public static synchronized void save(@NonNull Context context)
    {
        final SharedPreferences.Editor editor = PreferencesManager.getAppConfig(context).edit();
        for (Map.Entry<String, Object> e : sValues.entrySet())
        {
            final Object v = e.getValue();
            if (v instanceof Boolean)
                editor.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Integer)
                editor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Float)
                editor.putFloat(e.getKey(), (Float) v);
            else
                editor.putString(e.getKey(), (String) v);
        }
        // commit writes synchronously and its boolean result is ignored, so the flag below is
        // cleared even if the write failed.
        editor.commit();
        sHasChanged = false;
    }

    /**
     * @return the settings as JSON (the copy a printer profile keeps).
     */
    public static synchronized String toJson()
    {
        // Boolean, Integer, Float and String values become their JSON counterparts, with keys in
        // map order.
        return new JSONObject(sValues).toString();
    }

    /**
     * Takes the settings of a JSON copy (missing or unreadable ones keep their default) and
     * stores them.
     */
    public static synchronized void loadFromJson(@NonNull Context context, @Nullable String json)
    {
        // A null, empty or unparsable copy leaves an empty object, so every setting falls back to
        // its default.
        JSONObject obj = new JSONObject();
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                obj = new JSONObject(json);
            }
            catch (JSONException e)
            {
                obj = new JSONObject();
            }
        }
        // Values come from the copy or from DEFAULTS, never from the current values: a key missing
        // in the copy is reset to its default.
        for (Map.Entry<String, Object> e : DEFAULTS.entrySet())
        {
            final Object def = e.getValue();
            final String key = e.getKey();
            if (def instanceof Boolean)
                sValues.put(key, obj.optBoolean(key, (Boolean) def));
            else if (def instanceof Integer)
                sValues.put(key, obj.optInt(key, (Integer) def));
            else if (def instanceof Float)
                sValues.put(key, (float) obj.optDouble(key, (Float) def));
            else
                sValues.put(key, obj.optString(key, (String) def));
        }
        // The loaded copy immediately overwrites the stored preferences and clears the change
        // flag.
        save(context);
    }

    /**
     * @return true when a setter changed a value since the last load or save.
     */
    public static synchronized boolean hasChanged()
    {
        return sHasChanged;
    }

    public static synchronized String string()
    {
        return "AppConfig" + sValues;
    }

    /**
     * @return the keys of the settings, in their order (the app settings screen shows one row
     * each)
     */
    public static Set<String> keys()
    {
        // Returns the live key view of DEFAULTS, with no copy.
        return DEFAULTS.keySet();
    }

    /**
     * @return the choices of a setting taken from a list, or null. The theme index is the choice's
     * ordinal + 1; the other settings store the choice's name.
     */
    @Nullable
    public static Enum<?>[] choices(String key)
    {
        // A key with no list of choices gives null, so callers treat the setting as free text, a
        // number or a switch.
        switch (key)
        {
            case THEME_INDEX:        return Theme.values();
            case SCREEN_ORIENTATION: return ScreenOrientation.values();
            case KEYBOARD_TYPE:      return KeyboardType.values();
            default:                 return null;
        }
    }

    /**
     * @return the value of a setting: a Boolean, Integer, Float or String, as its default
     */
    public static synchronized Object get(String key)
    {
        // An unknown key gives null, and the typed getters below would then fail on unboxing.
        return sValues.get(key);
    }

    /**
     * @param value a value of the same type as the setting's default
     */
    public static synchronized void set(String key, Object value)
    {
        // A null value throws NullPointerException here. Equality includes the type, so Integer 1
        // and Float 1.0f count as different and are stored. An equal value leaves the change flag
        // alone.
        if (!value.equals(sValues.get(key)))
        {
            sValues.put(key, value);
            sHasChanged = true;
        }
    }

    private static boolean bool(String key)
    {
        // Throws ClassCastException when the stored value is not a Boolean, for example after set
        // stored a String.
        return (Boolean) get(key);
    }

    private static int integer(String key)
    {
        return (Integer) get(key);
    }

    // ------------------------------------------------------------------------------------------
    // Settings of older versions, kept inside the app settings (migration to the profiles).
    // ------------------------------------------------------------------------------------------

    public static boolean compatIsEnableSSL(@NonNull Context context, @Nullable String json)
    {
        // These old keys are not in DEFAULTS, so they are never in the settings map and are read
        // directly, either from the preferences or from a profile's JSON copy.
        return compatBoolean(context, json, "enable-ssl");
    }

    public static boolean compatIsEnableBasicAuth(@NonNull Context context, @Nullable String json)
    {
        return compatBoolean(context, json, "enable-basic-auth");
    }

    public static String compatGetBasicAuthLogin(@NonNull Context context, @Nullable String json)
    {
        return compatString(context, json, "basic-auth-login");
    }

    public static String compatGetBasicAuthPwd(@NonNull Context context, @Nullable String json)
    {
        return compatString(context, json, "basic-auth-pwd");
    }

    /**
     * @param json the settings copy of a profile, or null for the stored settings
     */
    private static boolean compatBoolean(Context context, @Nullable String json, String key)
    {
        // Without a copy the value comes from the stored preferences, and a missing key gives
        // false.
        if (json == null)
            return PreferencesManager.getAppConfig(context).getBoolean(key, false);
        try
        {
            return new JSONObject(json).optBoolean(key, false);
        }
        catch (JSONException e)
        {
            // An unparsable copy reads as false, the same as a missing key.
            return false;
        }
    }

    private static String compatString(Context context, @Nullable String json, String key)
    {
        if (json == null)
            return PreferencesManager.getAppConfig(context).getString(key, "");
        try
        {
            return new JSONObject(json).optString(key, "");
        }
        catch (JSONException e)
        {
            // An unparsable copy reads as "", the same as a missing key.
            return "";
        }
    }

    // ------------------------------------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------------------------------------

    public static Locale getLocale()
    {
        // This follows the device locale and reads no stored setting.
        return Locale.getDefault();
    }

    public static int getThemeIndex()
    {
        return integer(THEME_INDEX);
    }

    public static ScreenOrientation getScreenOrientation()
    {
        try
        {
            // An unknown stored name, for example from an edited JSON copy, makes valueOf throw,
            // and the catch gives DEFAULT.
            return ScreenOrientation.valueOf((String) get(SCREEN_ORIENTATION));
        }
        catch (IllegalArgumentException e)
        {
            return ScreenOrientation.DEFAULT;
        }
    }

    public static KeyboardType getKeyboardType()
    {
        try
        {
            // An unknown stored name falls back to QWERTY, which is also the default.
            return KeyboardType.valueOf((String) get(KEYBOARD_TYPE));
        }
        catch (IllegalArgumentException e)
        {
            return KeyboardType.QWERTY;
        }
    }

    /** @return the jog distance, in mm. */
    public static float getMoveDistance()
    {
        // This cast relies on the Float type kept by load and loadFromJson.
        return (Float) get(MOVE_DISTANCE);
    }

    /** @return the extrusion length, in mm. */
    public static float getExtrusionLength()
    {
        return (Float) get(EXTRUSION_LENGTH);
    }

    public static boolean isEnableInvertX()
    {
        return bool(INVERT_X);
    }

    public static boolean isEnableInvertY()
    {
        return bool(INVERT_Y);
    }

    public static boolean isEnableInvertZ()
    {
        return bool(INVERT_Z);
    }

    public static int getExtrudersCount()
    {
        return integer(EXTRUDERS_COUNT);
    }

    public static void setExtrudersCount(int count)
    {
        set(EXTRUDERS_COUNT, count);
    }

    public static boolean isEnableHotBed()
    {
        return bool(HOT_BED);
    }

    public static void setEnableHotBed(boolean enable)
    {
        set(HOT_BED, enable);
    }

    public static int getMaxHotBed()
    {
        return integer(MAX_HOT_BED);
    }

    public static int getMaxPrinterHead0()
    {
        // The key is built as prefix plus index, here "max-printer-head-0"; the getters 1 to 9
        // differ only in that index.
        return integer(MAX_PRINTER_HEAD + 0);
    }

    public static int getMaxPrinterHead1()
    {
        return integer(MAX_PRINTER_HEAD + 1);
    }

    public static int getMaxPrinterHead2()
    {
        return integer(MAX_PRINTER_HEAD + 2);
    }

    public static int getMaxPrinterHead3()
    {
        return integer(MAX_PRINTER_HEAD + 3);
    }

    public static int getMaxPrinterHead4()
    {
        return integer(MAX_PRINTER_HEAD + 4);
    }

    public static int getMaxPrinterHead5()
    {
        return integer(MAX_PRINTER_HEAD + 5);
    }

    public static int getMaxPrinterHead6()
    {
        return integer(MAX_PRINTER_HEAD + 6);
    }

    public static int getMaxPrinterHead7()
    {
        return integer(MAX_PRINTER_HEAD + 7);
    }

    public static int getMaxPrinterHead8()
    {
        return integer(MAX_PRINTER_HEAD + 8);
    }

    public static int getMaxPrinterHead9()
    {
        return integer(MAX_PRINTER_HEAD + 9);
    }

    public static int getFansCount()
    {
        return integer(FANS_COUNT);
    }

    /** @return the G-code parameter letter that numbers a fan (M106 ... P1). */
    public static String getFanCountId()
    {
        return (String) get(FAN_COUNT_ID);
    }

    public static boolean isEnableAutoConfig()
    {
        return bool(AUTO_CONFIG);
    }

    public static boolean isEnableAutostartOverlay()
    {
        return bool(AUTOSTART_OVERLAY);
    }

    public static boolean isEnableCheckConnection()
    {
        return bool(CHECK_CONNECTION);
    }

    /** @return true to skip the ping step when connecting. */
    public static boolean isEnableFixOctoPrintConnection()
    {
        return bool(FIX_CONNECTION);
    }

    public static boolean isEnableFullScreen()
    {
        return bool(FULL_SCREEN);
    }

    public static boolean isEnableMenuButton()
    {
        return bool(MENU_BUTTON);
    }

    public static boolean isEnableNotifs()
    {
        return bool(NOTIFS);
    }

    public static boolean isEnableOverlay()
    {
        return bool(OVERLAY);
    }

    public static void setEnableOverlay(boolean enable)
    {
        set(OVERLAY, enable);
    }

    public static boolean isEnablePasswordLocker()
    {
        return bool(PASSWORD_LOCKER);
    }

    public static void setEnableAlwaysPromptTty(boolean enable)
    {
        set(ALWAYS_PROMPT_TTY, enable);
    }

    public static boolean isEnableQALockScreen()
    {
        // The quick-action switches all read "qa-" plus their name, and each is on by default.
        return bool(QA + "lock-screen");
    }

    public static boolean isEnableQAConnect()
    {
        return bool(QA + "connect");
    }

    public static boolean isEnableQAStreaming()
    {
        return bool(QA + "streaming");
    }

    public static boolean isEnableQACommands()
    {
        return bool(QA + "commands");
    }

    public static boolean isEnableQAWebApp()
    {
        return bool(QA + "web-app");
    }

    public static boolean isEnableQAProfiles()
    {
        return bool(QA + "profiles");
    }

    public static boolean isEnableQAFiles()
    {
        return bool(QA + "files");
    }

    public static boolean isEnableQATimelapses()
    {
        return bool(QA + "timelapses");
    }
}

/*
 * Holds the selected printer's connection settings in static fields, alongside a list of saved
 * printer profiles, and persists both in one SharedPreferences store as flat keys plus a Gson JSON
 * list. load reads the flat keys and the list, then runs migrations that may rewrite and save
 * data. The setters change a flat field and raise the hasChanged flag only when the value differs;
 * save writes everything only while that flag is up, then asks for a backup. selectProfile copies
 * a list entry into the flat fields, and updateSelectedProfile copies the flat fields back into
 * the entry at selectedProfileIndex. load must run before any method that touches the list,
 * because the list is null until then.
 */
package fr.braratec.octodroid.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.braratec.octodroid.tool.data.DataBackupAgent;
import fr.braratec.octodroid.tool.data.PreferencesManager;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class PrinterProfile {

    /**
     * Well-known SSH port, used as the SSH port default in the flat fields, in load, in the 3.01
     * migration and in every new Profile.
     */
    public static final int DEFAULT_RASPBERRY_PORT = 22;

    /**
     * Zero ports and a zero baudrate mean "not set": the formatted IP getters leave out a port
     * that is 0 or less, and isComplete rejects a zero baudrate.
     */
    private static final int DEFAULT_LAN_PORT          = 0;
    private static final String DEFAULT_IP             = "";
    private static final int DEFAULT_WAN_PORT          = 0;
    private static final int DEFAULT_BAUDRATE          = 0;
    private static final String DEFAULT_API_KEY        = "";
    static final boolean DEFAULT_ENABLE_SSL            = false;
    static final boolean DEFAULT_ENABLE_BASIC_AUTH     = false;
    static final String DEFAULT_BASIC_AUTH_LOGIN       = "";
    static final String DEFAULT_BASIC_AUTH_PWD         = "";
    private static final String DEFAULT_PRINTER_NAME   = "";
    private static final String DEFAULT_PREFERRED_TTY  = "";
    private static final String DEFAULT_SSID           = "";
    private static final String DEFAULT_RASPBERRY_LOGIN = "";
    private static final String DEFAULT_RASPBERRY_PWD  = "";
    /**
     * Null rather than "", so a missing "config-json" key reads back as null and load falls back
     * to AppConfig; a new Profile also starts with a null configJson.
     */
    private static final String DEFAULT_CONFIG_JSON    = null;
    private static final int DEFAULT_SELECTED_PROFILE_INDEX = 0 ;
    private static final String DEFAULT_PROFILE_ID     = "";
    static final boolean DEFAULT_AUTO_TRUST_CERT       = false;
    static final String DEFAULT_CERT_PATH              = "";
    static final boolean DEFAULT_USE_MODERN_TLS        = false;

    /**
     * Flat copy of the selected profile; these are the values the getters return and the flat keys
     * that save writes.
     */
    private static String printerName      = DEFAULT_PRINTER_NAME;
    private static String lanIp            = DEFAULT_IP;
    private static String wanIp            = DEFAULT_IP;
    private static int lanPort             = DEFAULT_LAN_PORT;
    private static int wanPort             = DEFAULT_WAN_PORT;
    private static String apiKey           = DEFAULT_API_KEY;
    private static int baudrate            = DEFAULT_BAUDRATE;
    private static String sshLogin         = DEFAULT_RASPBERRY_LOGIN;
    private static String sshPassword      = DEFAULT_RASPBERRY_PWD;
    private static int sshPort             = DEFAULT_RASPBERRY_PORT;
    private static boolean enableSSL       = DEFAULT_ENABLE_SSL;
    private static boolean enableBasicAuth = DEFAULT_ENABLE_BASIC_AUTH;
    private static String basicAuthLogin   = DEFAULT_BASIC_AUTH_LOGIN;
    private static String basicAuthPwd     = DEFAULT_BASIC_AUTH_PWD;
    private static String preferredTTY     = DEFAULT_PREFERRED_TTY;
    private static String lastKnownWorkingIp = DEFAULT_IP;
    private static String lanSSID          = DEFAULT_SSID;
    /**
     * AppConfig serialized as JSON for the selected profile; selectProfile feeds it back to
     * AppConfig.loadFromJson.
     */
    private static String configJson       = DEFAULT_CONFIG_JSON;
    private static String profileId        = DEFAULT_PROFILE_ID;
    private static boolean autoTrustCert   = DEFAULT_AUTO_TRUST_CERT;
    private static String certPath         = DEFAULT_CERT_PATH;
    private static boolean useModernTLS    = DEFAULT_USE_MODERN_TLS;

    /**
     * Dirty flag: save does nothing unless it is true, and load, save and setChanged are the only
     * places that clear it.
     */
    private static boolean hasChanged      = false;

    /**
     * Null until load runs; getNumberOfConfiguredProfiles and getProfilesCount then answer 0, but
     * every other method that reads the list would throw NullPointerException.
     */
    private static ArrayList<Profile> printerProfilesList;

    /**
     * Position in printerProfilesList of the profile mirrored in the flat fields; selectProfile
     * and updateSelectedProfile do not range-check it, so an out-of-range value makes
     * ArrayList.get throw.
     */
    private static int selectedProfileIndex = DEFAULT_SELECTED_PROFILE_INDEX;

    public static void load(Context context) {
        SharedPreferences settings = PreferencesManager.getOctoPrintProfiles(context);

        // Key names are not uniform: wanPort lives under "port" and lanPort under "lanPort". save
        // writes the same keys, so any rename must change both methods together.
        printerName = settings.getString("printer-name", DEFAULT_PRINTER_NAME);
        lanIp = settings.getString("ip", DEFAULT_IP);
        wanIp = settings.getString("wan-ip", DEFAULT_IP);
        lanPort = settings.getInt("lanPort", DEFAULT_LAN_PORT);
        wanPort = settings.getInt("port", DEFAULT_WAN_PORT);
        apiKey = settings.getString("api-key", DEFAULT_API_KEY);
        baudrate = settings.getInt("baudrate", DEFAULT_BAUDRATE);
        preferredTTY = settings.getString("preferred-tty", DEFAULT_PREFERRED_TTY);
        lastKnownWorkingIp = settings.getString("last-known-working-ip", DEFAULT_IP);
        lanSSID = settings.getString("lan-ssid", DEFAULT_SSID);
        enableSSL = settings.getBoolean("enable-ssl", DEFAULT_ENABLE_SSL);
        enableBasicAuth = settings.getBoolean("enable-basic-auth", DEFAULT_ENABLE_BASIC_AUTH);
        basicAuthLogin = settings.getString("basic-auth-login", DEFAULT_BASIC_AUTH_LOGIN);
        basicAuthPwd = settings.getString("basic-auth-pwd", DEFAULT_BASIC_AUTH_PWD);
        sshLogin = settings.getString("ssh-login", DEFAULT_RASPBERRY_LOGIN);
        sshPassword = settings.getString("ssh-password", DEFAULT_RASPBERRY_PWD);
        sshPort = settings.getInt("ssh-port", DEFAULT_RASPBERRY_PORT);
        profileId = settings.getString("profile-id", DEFAULT_PROFILE_ID);
        autoTrustCert = settings.getBoolean("auto-trust-cert", DEFAULT_AUTO_TRUST_CERT);
        certPath = settings.getString("cert-path", DEFAULT_CERT_PATH);
        useModernTLS = settings.getBoolean("use-modern-tls", DEFAULT_USE_MODERN_TLS);

        String json = settings.getString("config-json", DEFAULT_CONFIG_JSON);
        // No stored config JSON (null or ""): take the current AppConfig and serialize it, so
        // configJson is filled on first start.
        if(TextUtils.isEmpty(json)) {
            AppConfig.load(context);
            json = AppConfig.toJson();
        }
        configJson = json;

        selectedProfileIndex = settings.getInt("selected-profile", DEFAULT_SELECTED_PROFILE_INDEX);

        String jsonPrinterProfileList = settings.getString("profiles-list",null);
        if(!TextUtils.isEmpty(jsonPrinterProfileList)) {
            // The anonymous TypeToken keeps the generic type that erasure would drop, so Gson
            // builds Profile objects instead of maps.
            Type profilesListType = new TypeToken<ArrayList<Profile>>(){}.getType();
            printerProfilesList = new Gson().fromJson(jsonPrinterProfileList, profilesListType);
        }
        else {
            // crée la liste à vide
            printerProfilesList = new ArrayList<>();
        }

        // check compatibility with old versions
        checkCompatibility(context);

        // Cleared last, so the values just read, including any that the migrations changed, count
        // as matching the store.
        hasChanged = false;
    }

    /**
     * Runs each step against the state load just read. The 3.01, 3.11 and 5.17 steps each check
     * for a marker key first and set it once done, so each runs once per install. The list seeding
     * and the profile id step check the data itself on every call.
     */
    private static void checkCompatibility(Context context)
    {
        // Migration de l'imprimante existante vers la nouvelle structure de la printerProfileList
        if(!TextUtils.isEmpty(lanIp))
        {
            // l'ip lanIp existe => on a des infos sur l'imprimante
            if (printerProfilesList.isEmpty()) {
                // printerProfilesList est vide
                // l'imprimante est configurée

                Profile p = new Profile();

                p.preferredTTY = preferredTTY;
                p.printerName = printerName;
                p.ip = lanIp;
                p.lanPort = lanPort;
                p.wanPort = wanPort;
                p.apiKey = apiKey;
                p.baudrate = baudrate;
                printerProfilesList.add(p);
            }
        }

        // check compatibilité 3.01
        SharedPreferences ssh_settings = PreferencesManager.getSshConfig(context);
        // The marker sits in the SSH store, not the profile store. The SSH port there is under
        // "port", a name that means the WAN port in the profile store.
        if(!ssh_settings.contains("compat-3.01")) {
            // il faut migrer
            sshLogin = ssh_settings.getString("ssh-login", DEFAULT_RASPBERRY_LOGIN);
            sshPassword = ssh_settings.getString("ssh-password", DEFAULT_RASPBERRY_PWD);
            sshPort = ssh_settings.getInt("port", DEFAULT_RASPBERRY_PORT);
            // Writes the migrated SSH values into the selected entry and saves them; with an empty
            // list and index 0 it first adds a blank entry.
            updateSelectedProfile(context);
            // apply writes the marker in the background, while save uses commit; both write to the
            // in-memory map at once, so a later contains check in this process sees the key.
            ssh_settings.edit().putBoolean("compat-3.01", true).apply();
            DataBackupAgent.requestBackup(context);
        }

        /*
         * Compatibility version 3.11 and plus
         */
        SharedPreferences ip_settings = PreferencesManager.getOctoPrintProfiles(context);
        if(!ip_settings.contains("compat-3.11")) {
            // il faut migrer
            // Si une IP existe hors 192.* et qu'un port WAN est configuré,
            // ALORS l'IP doit etre placée dans wanIp
            if(!TextUtils.isEmpty(lanIp)) {
                if(!lanIp.startsWith("192.")) {
                    if (wanPort != 0) {
                        wanIp = lanIp;
                        lanIp = "";
                    }
                }
            }

            // Same rule applied to each saved entry, using the entry's own ip and wanPort.
            for(Profile profile: printerProfilesList)
            {
                if(!profile.ip.startsWith("192.")) {
                    if (profile.wanPort != 0) {
                        // l'ip doit etre migré vers WAN si il existe un port WAN configuré
                        profile.wanIp = profile.ip;
                        profile.ip = "";
                    }
                }
            }

            // indique la migration effectuée : enregistre ds les pref
            ip_settings.edit().putBoolean("compat-3.11", true).apply();
            // et positionne haschanged à true pour forcer l'enregistremnt de la printerProfilesList
            hasChanged = true;
            // save only writes when hasChanged is true, which is why the flag is forced just
            // above.
            save(context);
            DataBackupAgent.requestBackup(context);
        }


        /*
         * Compatibility v5.17
         */
        if(!ip_settings.contains("compat-5.17")) {
            // migration des donnees ssl et basicauth

            enableSSL = AppConfig.compatIsEnableSSL(context, null);
            enableBasicAuth = AppConfig.compatIsEnableBasicAuth(context,null);
            basicAuthLogin = AppConfig.compatGetBasicAuthLogin(context,null);
            basicAuthPwd =  AppConfig.compatGetBasicAuthPwd(context,null);

            for(Profile profile: printerProfilesList)
            {
                profile.enableSSL = AppConfig.compatIsEnableSSL(context, profile.getConfigJson());
                profile.enableBasicAuth =AppConfig.compatIsEnableBasicAuth(context,profile.getConfigJson());
                profile.basicAuthLogin = AppConfig.compatGetBasicAuthLogin(context,profile.getConfigJson());
                profile.basicAuthPwd =  AppConfig.compatGetBasicAuthPwd(context,profile.getConfigJson());
            }

            ip_settings.edit().putBoolean("compat-5.17", true).apply();
            hasChanged = true;
            // Writes the migrated SSL and basic-auth values for the flat fields and the whole list
            // in one commit.
            save(context);
            DataBackupAgent.requestBackup(context);
        }

        /*
         * Profile ids: every stored profile gets one (the HTTP clients are kept per profile id).
         * Entries stored without one get it from the Profile constructor when Gson reads them, so
         * a missing flat id is what tells that they must be stored.
         */
        boolean missingId = false;
        for(Profile profile: printerProfilesList)
        {
            if(TextUtils.isEmpty(profile.profileId)) {
                profile.profileId = UUID.randomUUID().toString();
                missingId = true;
            }
        }
        // Example: an entry had no id and got one above, and selectedProfileIndex is 1 in a
        // 3-entry list, so the flat id becomes entry 1's id. With the index out of range the flat
        // id stays unchanged, but the new entry ids are still saved.
        if((missingId || TextUtils.isEmpty(profileId)) && !printerProfilesList.isEmpty()) {
            if(selectedProfileIndex >= 0 && selectedProfileIndex < printerProfilesList.size()) {
                profileId = printerProfilesList.get(selectedProfileIndex).profileId;
            }
            hasChanged = true;
            save(context);
        }


    }

    /**
     * Writes every flat key and the JSON list in one editor. It does not copy the flat fields into
     * the selected entry; call updateSelectedProfile for that. Values set without hasChanged (see
     * setChanged) are not written.
     */
    public static void save(Context context) {
        if (hasChanged) {
            SharedPreferences settings = PreferencesManager.getOctoPrintProfiles(context);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("printer-name", printerName);
            editor.putString("ip", lanIp);
            editor.putString("wan-ip", wanIp);
            editor.putInt("lanPort", lanPort);
            editor.putInt("port", wanPort);
            editor.putString("api-key", apiKey);
            editor.putInt("baudrate", baudrate);
            editor.putString("preferred-tty", preferredTTY);
            editor.putString("last-known-working-ip", lastKnownWorkingIp);
            editor.putString("lan-ssid", lanSSID);
            editor.putBoolean("enable-ssl",enableSSL);
            editor.putBoolean("enable-basic-auth",enableBasicAuth);
            editor.putString("basic-auth-login",basicAuthLogin);
            editor.putString("basic-auth-pwd", basicAuthPwd);
            editor.putString("ssh-login", sshLogin);
            editor.putString("ssh-password", sshPassword);
            editor.putInt("ssh-port", sshPort);
            editor.putString("profile-id", profileId);
            editor.putBoolean("auto-trust-cert", autoTrustCert);
            editor.putString("cert-path", certPath);
            editor.putBoolean("use-modern-tls", useModernTLS);

            editor.putString("config-json", configJson);
            editor.putInt("selected-profile", selectedProfileIndex);

            // Liste des profils
            Type profilesListtype = new TypeToken<ArrayList<Profile>>() {
            }.getType();
            // Gson takes its JSON keys from the Profile field names, so renaming a Profile field
            // makes the stored value for it read back as the constructor default.
            String jsonPrinterProfileString = new Gson().toJson(printerProfilesList, profilesListtype);
            editor.putString("profiles-list", jsonPrinterProfileString);

            // commit writes synchronously, so the store is on disk before the backup is requested.
            editor.commit();
            DataBackupAgent.requestBackup(context);
            hasChanged = false;
        }
    }

    /**
     * Same answer as getProfilesCount: 0 before load, otherwise the list size.
     */
    public static int getNumberOfConfiguredProfiles()
    {
        if(printerProfilesList != null)
        {
            return printerProfilesList.size();
        }
        else
        {
            return 0;
        }
    }

    @NonNull
    public static String[] getNameOfConfiguredProfiles()
    {
        // Names come back in list order, so position i in the array is the index to pass to
        // selectProfile.
        int nb = getNumberOfConfiguredProfiles();
        String [] names = new String[nb];
        for (int i=0; i < nb; i++)
        {
            names[i] = printerProfilesList.get(i).printerName;
        }

        return names;
    }

    public static int getSelectedProfileIndex()
    {
        return  selectedProfileIndex;
    }

    public static int getProfilesCount()
    {
        return printerProfilesList != null ? printerProfilesList.size() : 0;
    }

    /**
     * The new entry has default values everywhere and a fresh random UUID as its id.
     */
    public static  void createNewProfile(Context context) {
        Profile p = new Profile();
        createNewProfile(context,p);
    }

    /**
     * Appends the profile, selects it and copies its defaults into the flat fields. configJson
     * comes from a fresh AppConfig.load, not from the entry, and the entry's own configJson stays
     * as it was until updateSelectedProfile runs. Ends with a save.
     */
    private static void createNewProfile(Context context, Profile profile) {
        // ajout de la liste
        printerProfilesList.add(profile);
        // positionne l'index sur ce profile
        selectedProfileIndex = getProfilesCount() -1;

        // efface les donnees de la config
        printerName          = profile.printerName;
        lanIp                = profile.ip;
        wanIp                = profile.wanIp;
        lanPort              = profile.lanPort;
        wanPort              = profile.wanPort;
        apiKey               = profile.apiKey;
        baudrate             = profile.baudrate;
        preferredTTY = profile.preferredTTY;
        lastKnownWorkingIp   = profile.lastKnownWorkingIp;
        lanSSID              = profile.lanSSID;
        enableSSL            = profile.enableSSL;
        enableBasicAuth      = profile.enableBasicAuth;
        basicAuthLogin       = profile.basicAuthLogin;
        basicAuthPwd         = profile.basicAuthPwd;
        sshLogin             = profile.sshLogin;
        sshPassword          = profile.sshPassword;
        sshPort              = profile.sshPort;
        profileId            = profile.profileId;
        autoTrustCert        = profile.autoTrustCert;
        certPath             = profile.certPath;
        useModernTLS         = profile.useModernTLS;
        AppConfig.load(context);
        configJson           = AppConfig.toJson();
        hasChanged           = true;
        save(context);
    }

    /**
     * profileIndex must be within the list, or ArrayList.get throws. It loads the entry into the
     * flat fields, pushes its config into AppConfig and saves at once.
     */
    public static  void selectProfile(Context context, int profileIndex) {
        // selectionne le profil
        Profile profile= printerProfilesList.get(profileIndex);

        // remplace l'index
        selectedProfileIndex = profileIndex;

        // charge les donnees du profil
        printerName          = profile.printerName;
        lanIp                = profile.ip;
        wanIp                = profile.wanIp;
        lanPort              = profile.lanPort;
        wanPort              = profile.wanPort;
        apiKey               = profile.apiKey;
        baudrate             = profile.baudrate;
        preferredTTY         = profile.preferredTTY;
        lastKnownWorkingIp   = profile.lastKnownWorkingIp;
        lanSSID              = profile.lanSSID;
        sshLogin            = profile.sshLogin;
        sshPassword         = profile.sshPassword;
        sshPort             = profile.sshPort;

        // compatibilité build 5.17
        enableSSL            = profile.enableSSL;
        enableBasicAuth      = profile.enableBasicAuth;
        basicAuthLogin       = profile.basicAuthLogin;
        basicAuthPwd         = profile.basicAuthPwd;
        profileId            = profile.profileId;
        autoTrustCert        = profile.autoTrustCert;
        certPath             = profile.certPath;
        useModernTLS         = profile.useModernTLS;

        // configprofile
        configJson           = profile.configJson;

        // charge la configuration du profil et sauvegarde
        AppConfig.loadFromJson(context,configJson);

        hasChanged           = true;
        save(context);
    }



    /**
     * Reverse of selectProfile: copies the flat fields into the entry at selectedProfileIndex,
     * then saves. This is how the setters' changes reach the stored list.
     */
    public static void updateSelectedProfile(Context context) {
        // check if profile list is empty
        if((selectedProfileIndex == 0) && (printerProfilesList.isEmpty())) {
            printerProfilesList.add(new Profile());
        }
        // recupere l'index selectionné
        Profile profile= printerProfilesList.get(selectedProfileIndex);
        profile.printerName = printerName;
        profile.ip          = lanIp;
        profile.wanIp       = wanIp;
        profile.lanPort     = lanPort;
        profile.wanPort     = wanPort;
        profile.apiKey      = apiKey;
        profile.baudrate    = baudrate;
        profile.preferredTTY = preferredTTY;
        profile.lastKnownWorkingIp = lastKnownWorkingIp;
        profile.lanSSID     = lanSSID;
        profile.sshLogin    = sshLogin;
        profile.sshPassword = sshPassword;
        profile.sshPort     = sshPort;

        // compatibilté build 5.17
        profile.enableSSL   = enableSSL;
        profile.enableBasicAuth = enableBasicAuth;
        profile.basicAuthLogin  = basicAuthLogin;
        profile.basicAuthPwd    = basicAuthPwd;
        // An empty flat id takes the entry's UUID, so the flat fields and the entry share one id;
        // otherwise the flat id overwrites the entry's.
        if(TextUtils.isEmpty(profileId)) {
            profileId = profile.profileId;
        }
        profile.profileId       = profileId;
        profile.autoTrustCert   = autoTrustCert;
        profile.certPath        = certPath;
        profile.useModernTLS    = useModernTLS;

        // charge le configjson si non vide
        if(!TextUtils.isEmpty(configJson)) {
            profile.configJson = configJson;
        }
        else
        {
            // sinon recharge AppConfig
            AppConfig.load(context);
            profile.configJson = AppConfig.toJson();
        }

        hasChanged         = true;
        save(context);
    }


    public static  boolean deleteCurrentProfile(Context context) {
        return deleteProfile(context, getSelectedProfileIndex());
    }

    /**
     * Returns false and changes nothing when the list has one entry or none. Otherwise it selects
     * the entry before the removed one: deleting index 2 of 3 selects 1, and deleting index 0
     * selects the new index 0, which was index 1. selectProfile then saves.
     */
    private static boolean deleteProfile(Context context, int profileIndex) {
        boolean rv = false;
        if(printerProfilesList.size() > 1) {

            printerProfilesList.remove(profileIndex);
            int index = profileIndex == 0? 0: profileIndex -1;
            // selectionne le profil superieur
            selectProfile(context, index);
            rv = true;
        }
        return rv;
    }



    /**
     * Null only when the list is empty; a non-empty list with arg out of range throws from
     * ArrayList.get.
     */
    @Nullable
    public static Profile getProfile(int arg) {
        Profile p = null;
        if(printerProfilesList.size() > 0) {
            p = printerProfilesList.get(arg);
        }
        return p;
    }

    @NonNull
    public static String getPrinterName() {
        return printerName;
    }

    /**
     * Setter pattern used by every plain setter below: the flag is raised only on a real change,
     * so setting the same value leaves a later save as a no-op. Nothing is stored until save runs,
     * and the list entry is not updated until updateSelectedProfile runs.
     */
    public static void setPrinterName(@NonNull String arg) {
        if (!arg.equals(printerName)) {
            printerName = arg;
            hasChanged  = true;
        }
    }

    @NonNull
    public static String getLanIp() {
        return lanIp;
    }

    public static void setLanIp(@NonNull String arg) {
        if (!arg.equals(lanIp)) {
            lanIp = arg;
            hasChanged = true;
        }
    }


    @NonNull
    public static String getWanIp() {
        return wanIp;
    }

    public static void setWanIp(@NonNull String arg) {
        if (!arg.equals(wanIp)) {
            wanIp = arg;
            hasChanged  = true;
        }
    }

    public static int getWanPort() {
        return wanPort;
    }

    public static void setWanPort(int arg) {
        if (arg != wanPort) {
            wanPort = arg;
            hasChanged  = true;
        }
    }

    public static int getLanPort() {
        return lanPort;
    }

    public static void setLanPort(int arg) {
        if (arg != lanPort) {
            lanPort = arg;
            hasChanged  = true;
        }
    }

    @NonNull
    public static String getApiKey() {
        return apiKey;
    }

    public static void setApiKey(@NonNull String arg) {
        if (!arg.equals(apiKey)) {
           apiKey = arg;
            hasChanged = true;
        }
    }

    public static int getBaudrate() {
        return baudrate;
    }

    public static void setBaudrate(int arg) {
        if (arg != baudrate) {
            baudrate = arg;
            hasChanged = true;
        }
    }

    @NonNull
    public static String getLastKnownWorkingIp() {
        return lastKnownWorkingIp;
    }

    public static void setLastKnownWorkingIp(@NonNull String arg) {
        if (!arg.equals(lastKnownWorkingIp)) {
            lastKnownWorkingIp = arg;
            hasChanged = true;
        }
    }

    @NonNull
    public static String getLanSSID() {
        return lanSSID;
    }

    public static void setLanSSID(@NonNull String arg) {
        if (!arg.equals(lanSSID)) {
            lanSSID = arg;
            hasChanged = true;
        }
    }

    @NonNull
    public static String getSshLogin() {
        return sshLogin;
    }

    public static void setSshLogin(@NonNull String arg) {
        if (!arg.equals(sshLogin)) {
            sshLogin = arg;
            hasChanged = true;
        }
    }

    @NonNull
    public static String getSshPassword() {
        return sshPassword;
    }

    public static void setSshPassword(@NonNull String arg) {
        if (!arg.equals(sshPassword)) {
            sshPassword = arg;
            hasChanged = true;
        }
    }

    public static int getSshPort() {
        return sshPort;
    }

    public static void setSshPort(int arg) {
        if (arg != sshPort) {
            sshPort = arg;
            hasChanged = true;
        }
    }

    public static boolean isEnableBasicAuth() {
        return  enableBasicAuth;
    }

    public static void setEnableBasicAuth(boolean flag) {
        if(flag != enableBasicAuth) {
            enableBasicAuth = flag;
            hasChanged = true;
        }
    }

    public static boolean isEnableSSL() {
        return  enableSSL;
    }

    public static void setEnableSSL(boolean flag) {
        if(flag != enableSSL) {
            enableSSL = flag;
            hasChanged = true;
        }
    }

    public static String getBasicAuthLogin() {
        return basicAuthLogin;
    }

    /**
     * Not annotated, but login.equals is called on the argument, so null throws
     * NullPointerException; setBasicAuthPwd works the same way.
     */
    public static void setBasicAuthLogin(String login) {
        if(!login.equals(basicAuthLogin)) {
            basicAuthLogin = login;
            hasChanged = true;
        }
    }

    public static String getBasicAuthPwd() {
        return basicAuthPwd;
    }

    public static void setBasicAuthPwd(String pwd) {
        if(!pwd.equals(basicAuthPwd)) {
            basicAuthPwd = pwd;
            hasChanged = true;
        }
    }

    public static void setConfigJson(@NonNull String arg) {
        // configJson can be null after createNewProfile or load; arg.equals(null) is false, so the
        // new value is taken and flagged.
        if(!arg.equals(configJson)) {
            configJson = arg;
            hasChanged = true;
        }
    }

    public static boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Lets callers force a write after changing state in other ways, or drop pending changes so
     * the next save skips them.
     */
    public static void setChanged(boolean arg) {
        hasChanged = arg;
    }

    //Affichage en fonction du type de réseau LAN/WAN
    public static String getFormattedWanIp() {
        // Example: wanIp "example.org" with wanPort 8080 gives "example.org:8080"; with port 0 it
        // gives "example.org", and an empty wanIp comes back unchanged.
        return TextUtils.isEmpty(wanIp) || (wanPort <= 0) ? wanIp : String.format(Locale.getDefault(), "%s:%d", wanIp, wanPort);
    }

    public static String getFormattedLanIp() {
        return TextUtils.isEmpty(lanIp) || (lanPort <= 0) ? lanIp : String.format(Locale.getDefault(), "%s:%d", lanIp, lanPort);
    }

    @NonNull
    public static String getPreferredTTY() {
        return preferredTTY;
    }

    /**
     * Unlike the plain setters, a change here is pushed into the selected entry and saved at once
     * through updateSelectedProfile.
     */
    public static void setPreferredTTY(Context context, @NonNull String arg) {
        if(!arg.equals(preferredTTY)) {
            preferredTTY = arg;
            updateSelectedProfile(context);
        }
    }

    /**
     * @return the id of the selected profile ("" before the profiles are loaded).
     */
    public static String getProfileId() {
        return profileId;
    }

    /**
     * @return true when any server certificate is taken (self-signed servers).
     */
    public static boolean isAutoTrustCert() {
        return autoTrustCert;
    }

    /**
     * @return the file of the server certificate to trust, "" for the system's checks.
     */
    public static String getCertPath() {
        return certPath;
    }

    public static boolean isUseModernTLS() {
        return useModernTLS;
    }

    /**
     * Keeps the serial port chosen for the printer (null lets the server choose) as the preferred
     * one when remember is true, and stores the selected profile at once. The server printer
     * profile and the auto-connect flag go with the connection request itself.
     */
    public static void saveConnectionSettings(Context context, @Nullable String port, @Nullable String printerProfileId, boolean remember, boolean autoConnect) {
        if(remember) {
            // A null port is stored as "", the default; when remember is false, nothing is changed
            // or saved.
            preferredTTY = port == null ? DEFAULT_PREFERRED_TTY : port;
            updateSelectedProfile(context);
        }
    }

    public static boolean isComplete() {
        return !printerName.equals("") && (!lanIp.equals("") || !wanIp.equals("")) && !apiKey.equals("") && baudrate != 0;
    }

    public static String string() {
        // Lists the flat fields and hasChanged, but not the list, the profile id or the
        // certificate and TLS settings.
        return "PrinterProfile: {" +
               "selectedProfileIndex: " + selectedProfileIndex +
               ", printerName: "        + printerName                +
               ", ip: "                 + lanIp                      +
               ", wanIp: "              + wanIp                      +
               ", lanPort: "            + lanPort                    +
               ", wanPort: "            + wanPort                    +
               ", apiKey: "             + apiKey                     +
               ", baudrate: "           + baudrate                   +
               ", preferredTTY: "       + preferredTTY               +
               ", lastKnownWorkingIp: " + lastKnownWorkingIp         +
               ", lanSSID: "           + lanSSID                    +
               ", sshLogin: "          + sshLogin                   +
               ", sshPassword: "       + sshPassword                +
               ", sshPort: "           + sshPort                    +
               ", enableBasicAuth: "    + enableBasicAuth            +
               ", enableSSL: "      + enableSSL            +
               ", basicAuthLogin: "    + basicAuthLogin               +
               ", basicAuthPwd: "    + basicAuthPwd               +
               ", hasChanged: "         + hasChanged                 +
               " }";
    }

    /**
     * One saved printer; Gson writes its fields into the "profiles-list" key as JSON, and the
     * outer class reads and writes them directly.
     */
    public static class Profile implements  Serializable  {
        String printerName;
        String ip;
        String wanIp;
        int lanPort;
        int wanPort;
        String apiKey;
        int baudrate;
        String preferredTTY;
        String lastKnownWorkingIp;
        String lanSSID;
        String sshLogin;
        String sshPassword;
        int sshPort;
        boolean enableSSL;
        boolean enableBasicAuth;
        String basicAuthLogin;
        String basicAuthPwd;
        String configJson;
        String profileId;
        boolean autoTrustCert;
        String certPath;
        boolean useModernTLS;

        /**
         * Gives every field its default and a new random UUID, so each entry built here has a
         * distinct id.
         */
        Profile() {
        this.printerName = DEFAULT_PRINTER_NAME;
        this.ip            = DEFAULT_IP;
        this.wanIp         = DEFAULT_IP;
        this.lanPort       = DEFAULT_LAN_PORT;
        this.wanPort       = DEFAULT_WAN_PORT;
        this.apiKey        = DEFAULT_API_KEY;
        this.baudrate      = DEFAULT_BAUDRATE;
        this.preferredTTY  = DEFAULT_PREFERRED_TTY;
        this.lastKnownWorkingIp = DEFAULT_IP;
        this.lanSSID       = DEFAULT_SSID;
        this.sshLogin      = DEFAULT_RASPBERRY_LOGIN;
        this.sshPassword   = DEFAULT_RASPBERRY_PWD;
        this.sshPort       = DEFAULT_RASPBERRY_PORT;  // SSH port
        this.enableSSL       = DEFAULT_ENABLE_SSL;
        this.enableBasicAuth       = DEFAULT_ENABLE_BASIC_AUTH;
        this.basicAuthLogin       = DEFAULT_BASIC_AUTH_LOGIN;
        this.basicAuthPwd       = DEFAULT_BASIC_AUTH_PWD;
        this.configJson    = DEFAULT_CONFIG_JSON;
        this.profileId     = UUID.randomUUID().toString();
        this.autoTrustCert = DEFAULT_AUTO_TRUST_CERT;
        this.certPath      = DEFAULT_CERT_PATH;
        this.useModernTLS  = DEFAULT_USE_MODERN_TLS;
    }

        public boolean isEmpty() {
            // Looks only at name, IPs, ports, API key and baudrate; the SSH, SSL and auth fields
            // are ignored, so a fresh Profile counts as empty.
            return printerName.equals("") && ip.equals("") && wanIp.equals("") && lanPort == 0 && wanPort == 0 && apiKey.equals("") && baudrate == 0;
        }

        public boolean isComplete() {
            // Same rule as the outer isComplete, applied to this entry's own fields.
            return !printerName.equals("") && (!ip.equals("") || !wanIp.equals("")) && !apiKey.equals("") && baudrate != 0;
        }

        @NonNull
        public String getConfigJson() {
            // Stored AppConfig JSON of this entry, passed to the AppConfig compat readers in the
            // 5.17 migration.
            return configJson;
        }

        public String getFormattedWanIp() {
            // Same formatting as the outer method, using this entry's wanIp and wanPort.
            return TextUtils.isEmpty(wanIp) || (wanPort <= 0) ? wanIp : String.format(Locale.getDefault(), "%s:%d", wanIp, wanPort);
        }

        public String getFormattedLanIp() {
            return TextUtils.isEmpty(ip) || (lanPort <= 0) ? ip : String.format(Locale.getDefault(), "%s:%d", ip, lanPort);
        }

        public boolean isEnableSSL() {
            return enableSSL;
        }

        public boolean isEnableBasicAuth() { return enableBasicAuth;  }

        public String getBasicAuthLogin() { return basicAuthLogin; }

        public String getBasicAuthPassword() { return basicAuthPwd; }

        public String getApiKey() { return apiKey; }

        public String getProfileId() { return profileId; }

        public boolean isAutoTrustCert() { return autoTrustCert; }

        public String getCertPath() { return certPath; }

        public boolean isUseModernTLS() { return useModernTLS; }




    }
}

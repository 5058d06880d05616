/*
 * Process-wide static holder for the connection values of the active user. Every setter call
 * replaces all six values, with a null string stored as "". Getters never return null, so callers
 * can build requests without null checks.
 */
package fr.braratec.octodroid.api;

/**
 * The connection values of the user in use (address, API key, basic auth, TLS), filled from the
 * preferences by Printoid.getConnectionConfigurationFromPrefs.
 */
public final class Memory$User
{
    /**
     * The fields are volatile so that a value written on one thread is seen by reads on others;
     * each field is still written separately, without a lock.
     */
    private static volatile String  sIp             = "";
    private static volatile String  sApiKey         = "";
    private static volatile boolean sUseBasicAuth   = false;
    private static volatile String  sBasicAuthLogin = "";
    private static volatile String  sBasicAuthPwd   = "";
    private static volatile boolean sUseModernTLS   = false;

    private Memory$User()
    {
    }

    /**
     * @return "host[:port]", never null ("" when unknown).
     */
    public static String getIp()
    {
        return sIp;
    }

    public static String getApiKey()
    {
        return sApiKey;
    }

    public static boolean shouldUseBasicAuth()
    {
        return sUseBasicAuth;
    }

    public static String getBasicAuthLogin()
    {
        return sBasicAuthLogin;
    }

    public static String getBasicAuthPwd()
    {
        return sBasicAuthPwd;
    }

    public static boolean shouldUseModernTLS()
    {
        return sUseModernTLS;
    }

    /**
     * Null strings become "", which is what the getters promise. For example, set(null, "k",
     * false, null, null, false) leaves getIp() returning "".
     */
    public static void set(String ip, String apiKey, boolean useBasicAuth, String login, String pwd, boolean useModernTLS)
    {
        sIp             = ip == null ? "" : ip;
        sApiKey         = apiKey == null ? "" : apiKey;
        sUseBasicAuth   = useBasicAuth;
        sBasicAuthLogin = login == null ? "" : login;
        sBasicAuthPwd   = pwd == null ? "" : pwd;
        sUseModernTLS   = useModernTLS;
    }
}

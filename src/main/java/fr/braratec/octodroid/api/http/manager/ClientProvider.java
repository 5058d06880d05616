package fr.braratec.octodroid.api.http.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fr.braratec.octodroid.Printoid;
import fr.braratec.octodroid.api.http.ClientConnection;
import fr.braratec.octodroid.config.PrinterProfile;
import fr.braratec.octodroid.tool.Log;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * Caches one okhttp client per octoprint profile.
 */
public class ClientProvider {

    /**
     * Keys are profile ids, with "default" used when an id is empty. A stored client is reused on
     * every call until clearAll empties the map.
     */
    @NonNull // Clients by profile id, guarded by lock
    private HashMap<String, OkHttpClient> clientsByProfile = new HashMap<>();

    // Used to lock edits on the data structure above.
    private final Object lock = new Object();

    /**
     * Retrieve an okhttp client for the specified local profile.
     * Uses the default CONFIG otherwise i.e default server config.
     *
     * @param localProfile specs for this client. Uses default profile if null.
     * @return a cached instance of an okhttp client.
     */
    public static OkHttpClient provideFor(@Nullable final PrinterProfile.Profile localProfile) {

        // The method is static, but the cache lives on the instance held by Printoid.
        final ClientProvider clientsManager = Printoid.get().getClients();

        OkHttpClient httpClient;

        // A null profile uses the current profile's id. An empty id becomes "default", so both of
        // these share one cache entry.
        String localProfileId =
                localProfile == null?
                        PrinterProfile.getProfileId():
                        localProfile.getProfileId();

        // Assign proper key to clients heap
        // to ensure every unique CONFIG has its own custom http client
        if (TextUtils.isEmpty(localProfileId)) {
            // Force a value to support default CONFIG
            localProfileId = "default";
        }

        // Try to fetch already existing okhttp client
        // for this CONFIG if any
        httpClient = clientsManager.getCachedClient(localProfileId);

        // If there is no client found for a specific CONFIG
        if (httpClient == null) {

            // We create one that fits its profile
            httpClient = ClientConnection.getOkHttpClient(localProfile);

            // Try to resolve a key for the client list.
            String key = localProfile == null ?
                    PrinterProfile.getProfileId() :
                    localProfile.getProfileId();

            // This resolves to the same value as localProfileId above, so the client is stored
            // under the key it was looked up by.
            if (TextUtils.isEmpty(key)) {
                // Use the default profile id
                key = "default";
            }

            // Fall back to the current profile id if still empty
            if (TextUtils.isEmpty(key)) {

                // Use the default CONFIG id
                key = PrinterProfile.getProfileId();
            }

            // Considering this key may still be empty
            // assign a fallback value anyway.
            if (TextUtils.isEmpty(key)) {

                // Assign default value for the Map
                key = "default";
            }

            // We push back this instance on the pool for next usages.
            synchronized (clientsManager.lock) {

                // Written under the same lock that getCachedClient reads under.
                clientsManager.clientsByProfile.put(key, httpClient);
            }

            Log.i("ClientProvider", "provide new client for profile "+localProfile);
        }
        else {

            Log.d("ClientProvider", "provide existing client for profile "+localProfile);
        }

        return httpClient;
    }

    /**
     * Clears all cached clients.
     */
    public static void clearAll() {

        final ClientProvider clientsManager = Printoid.get().getClients();

        synchronized (clientsManager.lock) {

            // Clients already handed out keep working. The next provideFor builds fresh ones from
            // the current settings.
            clientsManager.clientsByProfile.clear();
        }
    }

    /**
     * Retrieves cached client.
     *
     * @param profileId id of the profile for the client to fetch
     * @return Uses default OctoprintProfile if no CONFIG specified.
     *         or null if not already cached.
     */
    @Nullable
    private OkHttpClient getCachedClient(@Nullable String profileId) {

        // Fall back to the current profile id
        if (TextUtils.isEmpty(profileId)) {

            // Same fallbacks as provideFor, so an empty id reaches the same "default" entry.
            profileId = PrinterProfile.getProfileId();
        }

        // Try to resolve id from global
        if(TextUtils.isEmpty(profileId)) {

            // Force a value to support default config
            profileId = "default";
        }

        // containsKey and get run under one lock, so a clearAll cannot slip in between them.
        synchronized (lock) {
            if (clientsByProfile.containsKey(profileId)) {

                // Return the instance of the associated http client
                return clientsByProfile.get(profileId);
            }
        }

        // There's no client available for this CONFIG
        return null;
    }
}

package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Server host names (no scheme; an optional ":port" is kept), read from the default
 * SharedPreferences so a launcher or a test can point them at another server. Callers add the
 * scheme and path. Web pages are only loaded from hosts matching [a-z0-9-]*.dialmyapp.com.
 */
public class RestClientConfiguration {
    /**
     * Covers every service that has no per-service key of its own.
     */
    public static final String KEY_API_SERVER_HOST = "DMA_API_SERVER_HOST";
    /** Followed by a service name, e.g. DMA_API_SERVER_HOST_phone_address. */
    public static final String KEY_API_SERVER_HOST_PREFIX = "DMA_API_SERVER_HOST_";
    public static final String KEY_STORAGE_SERVER_HOST = "DMA_STORAGE_SERVER_HOST";
    /** Followed by a service name, e.g. DMA_STORAGE_SERVER_HOST_phone_address3. */
    public static final String KEY_STORAGE_SERVER_HOST_PREFIX = "DMA_STORAGE_SERVER_HOST_";
    public static final String KEY_GA_SERVER_HOST = "DMA_GA_SERVER_HOST";
    public static final String KEY_IVR_SERVER_HOST = "DMA_IVR_SERVER_HOST";

    /**
     * Defaults, used only when the matching key is absent.
     */
    public static final String DEFAULT_API_SERVER_HOST = "api.dialmyapp.com";
    public static final String DEFAULT_STORAGE_SERVER_HOST = "storage.dialmyapp.com";
    public static final String DEFAULT_GA_SERVER_HOST = "ga.dialmyapp.com";
    public static final String DEFAULT_IVR_SERVER_HOST = "ivr.dialmyapp.com";

    private RestClientConfiguration() {
    }

    public static String getAPIServerHost(Context context) {
        // A new PreferencesHolder on each call and nothing cached here, so a changed key applies
        // from the next call.
        return getAPIServerHost(new PreferencesHolder(context));
    }

    public static String getAPIServerHost(PreferencesHolder preferences) {
        return preferences.getString(KEY_API_SERVER_HOST, DEFAULT_API_SERVER_HOST);
    }

    /**
     * The API host of one service; falls back to the general API host.
     */
    public static String getAPIServerHost(PreferencesHolder preferences, String serviceName) {
        // Example: with only DMA_API_SERVER_HOST=test.dialmyapp.com set, service phone_address
        // gets test.dialmyapp.com; with neither key set it gets api.dialmyapp.com.
        return preferences.getString(KEY_API_SERVER_HOST_PREFIX + serviceName, getAPIServerHost(preferences));
    }

    /**
     * The storage (CDN) host of one service; falls back to the general storage host.
     */
    public static String getStorageServerHost(Context context, String serviceName) {
        PreferencesHolder preferences = new PreferencesHolder(context);
        // The fallback has two levels: the per-service key, then DMA_STORAGE_SERVER_HOST, then the
        // default. The inner lookup runs even when the service key is set.
        return preferences.getString(KEY_STORAGE_SERVER_HOST_PREFIX + serviceName,
                preferences.getString(KEY_STORAGE_SERVER_HOST, DEFAULT_STORAGE_SERVER_HOST));
    }

    public static String getGAServerHost(Context context) {
        // No per-service override exists for this host.
        return new PreferencesHolder(context).getString(KEY_GA_SERVER_HOST, DEFAULT_GA_SERVER_HOST);
    }

    public static String getIVREndCallServerHost(Context context) {
        // No per-service override exists for this host either.
        return new PreferencesHolder(context).getString(KEY_IVR_SERVER_HOST, DEFAULT_IVR_SERVER_HOST);
    }
}

package org.fenberex.dialmyapp.api;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The SDK's two global switches, read from the default SharedPreferences so they work before any
 * BaseApplication exists. The host app (or a test) sets them by writing the keys.
 */
public class DMAController {
    /** When true the SDK does nothing: no application object, no interception, no web views. */
    public static final String KEY_STOPPED_STATE = "DMA_STOPPED_STATE";
    /** When false, call broadcasts are not handled (no interception). */
    public static final String KEY_INTERCEPTING_STATE = "DMA_INTERCEPTING_STATE";

    /**
     * Only static reads; never instantiated.
     */
    private DMAController() {
    }

    public static boolean getStoppedState(Context context) {
        // Default false: with the key unset, the SDK runs.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_STOPPED_STATE, false);
    }

    public static boolean getStoredInterceptingState(Context context) {
        // Default true: interception stays on until the key is written as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INTERCEPTING_STATE, true);
    }
}

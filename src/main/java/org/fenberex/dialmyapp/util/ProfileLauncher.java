package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Remembers when the user skipped a profile page (the page's "onSkipClick").
 */
public class ProfileLauncher {

    /**
     * Followed by the profile name; the value is the time of the last skip in milliseconds.
     */
    public static final String SKIP_EVENT_TIME = "DMA_SKIP_EVENT_TIME_";

    public static void saveSkipEventTime(Context context, String profile) {
        new PreferencesHolder(context).putLong(SKIP_EVENT_TIME + profile, System.currentTimeMillis());
    }
}

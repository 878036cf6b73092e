package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.os.Bundle;

import org.fenberex.dialmyapp.util.XiaomiUtils;

/**
 * Invisible activity XiaomiUtils starts from the background to learn whether MIUI lets the app
 * open screens from there. Coming up at all is the answer: it clears the flag XiaomiUtils stored
 * before the start, then closes.
 */
public class LaunchTransparentActivity extends Activity {
    /**
     * Extra key name, kept equal to its value.
     */
    public static final String XIAOMI_LAUNCH_FROM_BG_FLAG = "XIAOMI_LAUNCH_FROM_BG_FLAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null XiaomiUtils leaves nothing to clear, but the activity still finishes.
        XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(this);
        if (xiaomiUtils != null) {
            xiaomiUtils.clearLaunchFromBackgroundFlag(this);
        }
        // Finished from onCreate, so the transparent screen is never shown for long and has no
        // state to restore.
        finish();
    }
}

package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.os.Bundle;

import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Invisible activity XiaomiUtils starts from the background to learn whether MIUI lets the app
 * open screens from there. Coming up at all is the answer: it clears the flag XiaomiUtils stored
 * before the start, then closes.
 */
public class LaunchTransparentActivity extends Activity {
    public static final String XIAOMI_LAUNCH_FROM_BG_FLAG = "XIAOMI_LAUNCH_FROM_BG_FLAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(this);
        if (xiaomiUtils != null) {
            xiaomiUtils.clearLaunchFromBackgroundFlag(this);
        } else {
            // XiaomiUtils only exists on MIUI; the stored flag is removed the same way.
            new PreferencesHolder(this).remove(XIAOMI_LAUNCH_FROM_BG_FLAG);
        }
        finish();
    }
}

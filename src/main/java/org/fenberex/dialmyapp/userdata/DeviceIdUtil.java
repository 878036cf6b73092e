package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The id the SDK reports for this device (and derives its AES key from). It must not change
 * between runs, so it is ANDROID_ID, or, where that is missing or the value shared by many old
 * devices, a random UUID generated once and kept in the default SharedPreferences.
 */
public class DeviceIdUtil {
    public static final String KEY_GENERATED_DEVICE_ID = "DMA_GENERATED_DEVICE_ID";
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private DeviceIdUtil() {
    }

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID also falls back to the stored UUID.
        if (!TextUtils.isEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        // The lock stops two first callers in this process from storing different UUIDs.
        synchronized (DeviceIdUtil.class) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String generated = preferences.getString(KEY_GENERATED_DEVICE_ID, null);
            if (generated == null) {
                generated = UUID.randomUUID().toString();
                // commit() writes synchronously, so the id is saved before it is returned and
                // reported.
                preferences.edit().putString(KEY_GENERATED_DEVICE_ID, generated).commit();
            }
            return generated;
        }
    }
}

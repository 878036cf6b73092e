package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * The user's consent to send private data (own number, device ids), kept in the default
 * SharedPreferences where PhoneNumberDetectionManager reads it.
 */
public class RequestSendPrivateInfoHelper {

    public static final String DMA_SEND_PRIVATE_INFO = "DMA_SEND_PRIVATE_INFO";

    public static void setSendPrivateInfoValue(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DMA_SEND_PRIVATE_INFO, value).apply();
    }

    public static boolean isSendPrivateInfoAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DMA_SEND_PRIVATE_INFO, BuildConfig.SEND_PRIVATE_INFO);
    }
}

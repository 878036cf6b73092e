package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;

public class SimUtil {

    /**
     * ICCID of the first active SIM, "" when unknown or READ_PHONE_STATE is not granted (from
     * API 29 the platform gives it to privileged apps only).
     */
    public static String getIccId(Context context) {
        if (!PermissionUtils.checkPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = subscriptionManager != null ? subscriptionManager.getActiveSubscriptionInfoList() : null;
                if (subscriptions != null) {
                    for (SubscriptionInfo info : subscriptions) {
                        if (!TextUtils.isEmpty(info.getIccId())) {
                            return info.getIccId();
                        }
                    }
                }
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String serial = telephonyManager != null ? telephonyManager.getSimSerialNumber() : null;
            return serial != null ? serial : "";
        } catch (SecurityException e) {
            BaseApplication.i("getIccId: " + e.getMessage());
            return "";
        }
    }
}

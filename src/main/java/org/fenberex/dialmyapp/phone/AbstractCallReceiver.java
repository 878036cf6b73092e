package org.fenberex.dialmyapp.phone;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.IntercommunicationWorkHelper;
import org.fenberex.dialmyapp.app.Receiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.RhinoHelper;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Base of the call receivers registered by PhoneManager. onReceive looks the called number up
 * and, for a phone of a loaded profile, builds the call bundle and hands it to the subclass
 * through a Handler on the main looper: what 0 polls the call state, what 1 ends the call and
 * starts the activity (see callReceiverHandleMessage of the subclass).
 */
public abstract class AbstractCallReceiver implements Receiver {

    protected static final int WHAT_ANALIZE = 0;

    // Daily interception cap, active when dma_do_not_intercept_after_x_calls_within_day is set
    private static final String KEY_DO_NOT_INTERCEPT_AFTER_X_CALLS = "dma_do_not_intercept_after_x_calls_within_day";
    private static final String KEY_X_CALLS_WITHIN_DAY = "dma_x_calls_within_day";
    private static final int DEFAULT_X_CALLS_WITHIN_DAY = 3;
    private static final String COUNTERS_FILE = "DMA_OUTGOING_CALL_COUNTERS";
    private static final String KEY_COUNTERS_DAY = "counters_day";

    protected final PhoneManager phoneManager;
    protected final String name;
    protected final BaseApplication application;
    protected KeyguardManager keyguardManager;
    protected TelephonyManager telephonyManager;

    public AbstractCallReceiver(PhoneManager phoneManager, String name) {
        this.phoneManager = phoneManager;
        this.name = name;
        this.application = phoneManager.application;
        this.keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        this.telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onReceive(ReceivingManager manager, final AppReceiver caller, final Intent intent) {
        final String originalPhoneNumber = getPhoneNumber(intent);
        if (TextUtils.isEmpty(originalPhoneNumber)) {
            i("no phone number in " + intent.getAction());
            return;
        }
        if (phoneManager.consumeIgnoreIntercept(originalPhoneNumber)) {
            i("number dialled by the page itself, no interception: " + originalPhoneNumber);
            return;
        }

        // Separators typed or formatted by the dialer are not part of the stored phones
        final String phoneNumber = PhoneNumberUtils.stripSeparators(originalPhoneNumber);
        reportPhone(phoneNumber);

        application.get(CompanyProfileManager.class).getPhone(phoneNumber, new ITypedCallback<CompanyPhone>() {
            @Override
            public void onSucceed(CompanyPhone phone) {
                if (phone == null) {
                    i("Phone not found: " + phoneNumber);
                    return;
                }
                if (onPhoneFound(phoneNumber, originalPhoneNumber, phone)
                        && shouldAbortBroadcast() && caller != null && caller.isOrderedBroadcast()) {
                    caller.abortBroadcast();
                }
            }
        });
    }

    /**
     * Returns true when the call is intercepted (now, or later through StartProfileIfCallInProgress).
     */
    private boolean onPhoneFound(String phoneNumber, String originalPhoneNumber, CompanyPhone phone) {
        if (!shouldProcessThisState(phone)) {
            i("should not process this state");
            return false;
        }
        if (!RhinoHelper.shouldDoInterception(application, phoneNumber, phone)) {
            return false;
        }
        if (!Utils.isDayTimeEligibleForInterception(phone, phone.companyProfile.getTimezone())) {
            i("date time is not eligible for interception");
            return false;
        }
        if (phone.isSilentMode()) {
            return false;
        }

        String profileName = phone.companyProfile.getName();
        if (phone.openAfterDelay() > 0) {
            Bundle data = new Bundle();
            data.putString("phoneNumber", phoneNumber);
            data.putString("contact_point", phoneNumber);
            data.putBoolean("hangup_call", phone.isHangup());
            data.putString("url", getWorkingUrl(phone));
            data.putString("profile", profileName);
            data.putString("profile json", profileName);
            data.putString("originalPhoneNumber", originalPhoneNumber);
            WakeUpServiceJob.scheduleJobOnceWorkManager("StartProfileIfCallInProgress_" + System.currentTimeMillis(),
                    phone.openAfterDelay() * 1000, 10 * 1000L, data, application);
            return true;
        }

        if (application.getPreferences().getBoolean(KEY_DO_NOT_INTERCEPT_AFTER_X_CALLS, BuildConfig.DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_DAY)
                && ignoreInterceptAfterXCalls(phoneNumber, application) && !phoneNumber.startsWith("**")) {
            i("Ignore intercept because of the rule to not intercept more than X calls a day");
            return false;
        }

        Bundle data = new Bundle();
        data.putString("contact_point", phoneNumber);
        // a USSD code is always hung up
        data.putBoolean("hangup_call", phone.isHangup() || phoneNumber.startsWith("**"));
        data.putString("originalPhoneNumber", originalPhoneNumber);

        JSONObject intentJson = getOutgoingIntent(phone);
        if (intentJson != null) {
            data.putString("intent", intentJson.toString());
        } else {
            String workingUrl = getWorkingUrl(phone);
            if (TextUtils.isEmpty(workingUrl)) {
                i("no working url for " + phoneNumber);
                return false;
            }
            if (workingUrl.startsWith("zip://") && workingUrl.contains(".zip/")
                    && !WellknownManager.isWellknownZipUrl(workingUrl) && !isZipAvailable(workingUrl)) {
                i("Skipping call interception as the zip with the profile view is not available yet - " + workingUrl);
                return false;
            }
            data.putString("url", workingUrl);
            data.putString("profile json", profileName);
        }

        checkBeforeSendingHandlerMessage(phone, application);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                callReceiverHandleMessage(msg, this);
            }
        };
        Message message = handler.obtainMessage(WHAT_ANALIZE, 0, 0, application);
        message.setData(data);
        handler.sendMessage(message);

        // tell the other DMA apps on the device that this call is intercepted
        if (IntercommunicationHelper.isEnabled(application)) {
            WakeUpServiceJob.scheduleJobOnceWorkManager(IntercommunicationWorkHelper.TAG + "_" + System.currentTimeMillis(),
                    IntercommunicationHelper.getWorkExtras(phoneNumber), application);
        }
        return true;
    }

    /**
     * The phone's own outgoing-intent overrides the profile's; null when neither defines one.
     */
    private JSONObject getOutgoingIntent(CompanyPhone phone) {
        try {
            JSONObject intentJson = phone.getJSON().optJSONObject("outgoing-intent");
            if (intentJson == null)
                intentJson = phone.companyProfile.getJSON().optJSONObject("outgoing-intent");
            return intentJson;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isZipAvailable(String url) {
        String httpUrl = "http://" + url.substring("zip://".length());
        String zipUrl = httpUrl.substring(0, httpUrl.indexOf(".zip/") + ".zip".length());
        return application.get(ZipCacheManager.class).getIfCached(zipUrl) != null;
    }

    /**
     * Counts the interceptions of the number today and tells whether it passed the daily cap
     * (pref dma_x_calls_within_day, 3 by default). The counters start again every day.
     */
    public static synchronized boolean ignoreInterceptAfterXCalls(String phoneNumber, BaseApplication application) {
        SharedPreferences counters = application.getSharedPreferences(COUNTERS_FILE, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(counters.getString(KEY_COUNTERS_DAY, null))) {
            counters.edit().clear().putString(KEY_COUNTERS_DAY, today).apply();
        }
        int calls = counters.getInt(phoneNumber, 0) + 1;
        counters.edit().putInt(phoneNumber, calls).apply();
        return calls > application.getPreferences().getInt(KEY_X_CALLS_WITHIN_DAY, DEFAULT_X_CALLS_WITHIN_DAY);
    }

    public static synchronized void clearCounters(BaseApplication application) {
        application.getSharedPreferences(COUNTERS_FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    protected void i(String message) {
        BaseApplication.i(name + ": " + message);
    }

    protected abstract String getPhoneNumber(Intent intent);

    protected abstract String getWorkingUrl(CompanyPhone phoneItem);

    protected abstract boolean shouldProcessThisState(CompanyPhone phoneItem);

    protected abstract void checkBeforeSendingHandlerMessage(CompanyPhone phoneItem, Context context);

    /**
     * TelephonyManager.CALL_STATE_* this receiver works in.
     */
    protected abstract int getState();

    protected abstract void reportPhone(String phoneNumber);

    protected abstract void callReceiverHandleMessage(Message msg, Handler handler);

    protected abstract void startActivity(Bundle data, Context context);

    /**
     * True to stop an ordered broadcast (NEW_OUTGOING_CALL) from reaching lower-priority receivers
     * once the call is intercepted.
     */
    protected abstract boolean shouldAbortBroadcast();
}

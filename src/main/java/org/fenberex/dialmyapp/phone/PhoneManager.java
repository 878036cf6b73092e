package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.fenberex.dialmyapp.app.ReceivingSubsystem;
import org.fenberex.dialmyapp.util.PermissionUtils;

/**
 * The call subsystem: registers the outgoing-call receiver and ends calls.
 */
public class PhoneManager extends ReceivingSubsystem {

    public static final String NAME = "PhoneManager";

    /**
     * The raw target of a tel: link the page itself is dialling (set by PlatformWebViewClient).
     * The next interception of that number is skipped, and the value is used up by it.
     */
    public final AtomicReference<String> ignoreIntercept = new AtomicReference<String>();

    private final OutgoingCallReceiver outgoingCallReceiver;

    public PhoneManager(Context context) {
        super(context, NAME);
        outgoingCallReceiver = new OutgoingCallReceiver(this);
    }

    @Override
    protected void configureReceivers() {
        super.configureReceivers();
        registerReceiver(Arrays.asList("android.intent.action.NEW_OUTGOING_CALL",
                TelephonyManager.ACTION_PHONE_STATE_CHANGED), outgoingCallReceiver);
    }

    /**
     * Ends the current call. Returns false when it could not be ended (no permission, no call
     * API, or the platform refused).
     */
    public boolean endCall() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.ANSWER_PHONE_CALLS)) {
                    i("endCall: ANSWER_PHONE_CALLS is not granted");
                    return false;
                }
                TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
                return telecomManager != null && telecomManager.endCall();
            }
            // before API 28 only the hidden ITelephony interface can end a call
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephony = getITelephony.invoke(telephonyManager);
            return (Boolean) telephony.getClass().getMethod("endCall").invoke(telephony);
        } catch (Exception e) {
            i("endCall failed: " + e);
            return false;
        }
    }

    /**
     * True (once) when the number is the one the page dialled through its tel: link.
     */
    boolean consumeIgnoreIntercept(String phoneNumber) {
        String raw = ignoreIntercept.getAndSet(null);
        if (TextUtils.isEmpty(raw)) {
            return false;
        }
        // the same "prefix:number" split as PlatformWebViewClient does before dialling
        int pPos = raw.indexOf(':');
        String dialled = Uri.decode(pPos != -1 ? raw.substring(pPos + 1) : raw);
        if (PhoneNumberUtils.compare(dialled, phoneNumber)) {
            return true;
        }
        i("ignoreIntercept " + dialled + " does not match " + phoneNumber);
        return false;
    }

    /**
     * Stores the user's own number reported by a page URL. The first of the two query values that
     * is a plausible MSISDN is used.
     */
    public void setPhoneNumberFromUrl(String to, String ph) {
        for (String number : new String[]{to, ph}) {
            if (PhoneNumberDetectionManager.validateMSISDN(application, number) != null) {
                i("own phone number from url: " + number);
                application.get(PhoneNumberDetectionManager.class).setOwnPhoneNumber(number);
                return;
            }
        }
    }
}

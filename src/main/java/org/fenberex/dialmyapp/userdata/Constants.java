package org.fenberex.dialmyapp.userdata;

import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The action set below is unmodifiable, so handling another action means changing it here and in
 * the manifest.
 */
public class Constants {

    /**
     * The call actions the manifest routes to AppReceiver; it hands them to ReceivingManager
     * whenever the library runs and interception is on.
     */
    public static final Set<String> ALWAYS_HANDLING_ACTIONS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "android.intent.action.NEW_OUTGOING_CALL",
            TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
}

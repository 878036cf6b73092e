/*
 * Manifest-level receiver that hands intents with the intercommunication action to
 * IntercommunicationHelper.processIntent. The action is matched ignoring case, an empty action is
 * only logged, and any Throwable is caught and logged so a bad intent cannot crash the receiving
 * process.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.fenberex.dialmyapp.util.IntercommunicationHelper;

public class PhoneUpdateReceiver extends BroadcastReceiver {
    public static String ACTION_INTERCOMMUNICATION = "org.fenberex.dialmyapp.ACTION_INTERCOMMUNICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            // A non-empty action other than ACTION_INTERCOMMUNICATION is ignored silently; only a
            // missing or empty one is logged.
            if (!TextUtils.isEmpty(action)) {
                if (ACTION_INTERCOMMUNICATION.equalsIgnoreCase(action)) {
                    IntercommunicationHelper.processIntent(context, intent);
                }
            } else {
                BaseApplication.i("PhoneUpdateReceiver: unknown onReceive action!");
            }
        } catch (Throwable t) {
            BaseApplication.i("Exception in PhoneUpdateReceiver: " + t);
        }
    }
}

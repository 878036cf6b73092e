/*
 * Broadcast receiver that either handles an intent immediately or hands it to WakeUpServiceJob,
 * depending on two preferences whose defaults come from BuildConfig. Handling checks the stopped
 * and intercepting states and then passes the intent to the application's ReceivingManager.
 * intentToString renders intents for the logs.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.userdata.Constants;
import org.fenberex.dialmyapp.webview.BuildConfig;

public final class AppReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

        // With job mode on, only NEW_OUTGOING_CALL is handled inline, and only when its own job
        // preference is off; every other action is scheduled. With job mode off, every action is
        // handled inline.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_receiver", BuildConfig.USE_JOB_SCHEDULER_FOR_RECEIVER)) {
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_new_outgoing_call", BuildConfig.USE_JOB_SCHEDULER_FOR_OUTGOING_CALL) &&
                    "android.intent.action.NEW_OUTGOING_CALL".equalsIgnoreCase(intent.getAction())) {

                BaseApplication.i("executing action=" + intent.getAction() + "synchronously");
                onReceiveProcessing(context, intent);
                BaseApplication.i("finish executing action=" + intent.getAction() + "synchronously");
            } else {
                // The name is the action plus the current time in milliseconds, so repeated
                // broadcasts of the same action get distinct names.
                WakeUpServiceJob.scheduleJobOnceWorkManagerIntent(intent.getAction() + System.currentTimeMillis(), intent, context,
                        false);
            }
        } else {
            onReceiveProcessing(context, intent);
        }
    }

    public final void onReceiveProcessing(Context context, Intent intent) {
        try {
            BaseApplication.i("@AppReceiver action: " + intent.getAction() + " intent:" + intentToString(intent));

            // If stopped, or if intercepting is not stored as enabled, the broadcast is ignored.
            if (DMAController.getStoppedState(context))
                return;

            if (!DMAController.getStoredInterceptingState(context))
                return;

            BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application == null)
                return;
            // Both branches pass the intent to ReceivingManager with this receiver; listed actions
            // only add a log line.
            if (Constants.ALWAYS_HANDLING_ACTIONS.contains(intent.getAction())) {
                BaseApplication.i("@AppReceiver action is processed. ALWAYS_HANDLING_ACTIONS");
                application.get(ReceivingManager.class).onReceive(this, intent);
            } else {
                application.get(ReceivingManager.class).onReceive(this, intent);
            }
        } catch (Throwable throwable) {
            // Any failure, including one inside ReceivingManager, is logged at info level and
            // swallowed, so it never escapes onReceive.
            BaseApplication.i("catch in AppReceiver" + throwable);
        }
    }

    /**
     * Example: action "A" with no data and extras {n=5} gives "action: A data: null extras: n=5 ".
     * A null intent or any exception gives an empty string.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        }
        try {
            StringBuilder result = new StringBuilder();
            result.append("action: ");
            result.append(intent.getAction());
            result.append(" data: ");
            result.append(intent.getDataString());
            result.append(" extras: ");
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    result.append(key);
                    result.append("=");
                    result.append(intent.getExtras().get(key));
                    result.append(" ");
                }
            }
            return result.toString();
        } catch (Throwable e) {
            BaseApplication.i("catch in intentToString" + e);
            return "";
        }
    }
}

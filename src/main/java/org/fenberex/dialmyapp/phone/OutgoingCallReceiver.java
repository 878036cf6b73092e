/*
 * Intercepts outgoing calls and hands them to the superclass's shared receive path. A call is
 * caught either from a new-outgoing-call broadcast or, when the build allows it, from a
 * phone-state change to off-hook. Handler messages then run in two stages. A WHAT_ANALIZE message
 * re-posts itself every 50 ms while the phone still reports idle, and a message with what=1
 * reaches tryEndCall and then startActivity. One Bundle is handed from message to message, so keys
 * such as TriesCount, hangup_call and contact_point build up along the chain. prevState and the
 * static ifOutgoingCallsProcessing flag carry over between broadcasts and decide which kind of
 * broadcast is acted on.
 */
package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.StartActivityWorker;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * The outgoing-call broadcast receiver.
 * Listens for outgoing calls using either the new-outgoing-call broadcasts or
 * the phone state broadcasts.
 */

public class OutgoingCallReceiver extends AbstractCallReceiver {

    /**
     * Tries are counted only while the phone still reports idle. With the default of 30 and the
     * fixed 50 ms DEFAULT_TRY_DELAY, the receiver waits about 30 × 50 ms = 1.5 s before moving on
     * anyway. The limit can be overridden in preferences under KEY_MAX_NUMBER_OF_TRIES.
     */
    private static final int DEFAULT_MAX_NUMBER_OF_TRIES = 30;
    private static final String KEY_MAX_NUMBER_OF_TRIES = "DMA_MAX_NUMBER_OF_TRIES_OCR";

    /**
     * Fixed poll interval in milliseconds; unlike the other delays it has no preference key.
     */
    private static final int DEFAULT_TRY_DELAY = 50;

    /**
     * Milliseconds between seeing the call leave idle and running tryEndCall; 0 unless overridden
     * through KEY_FINAL_DELAY.
     */
    private static final int DEFAULT_FINAL_DELAY = 0;
    private static final String KEY_FINAL_DELAY = "DMA_FINAL_DELAY_OCR";

    private static final int DEFAULT_END_CALL_DELAY = 0;
    private static final String KEY_END_CALL_DELAY = "DMA_END_CALL_DELAY_OCR";

    private static final int DEFAULT_SPEAKER_ON_DELAY = 50;
    private static final String KEY_SPEAKER_ON_DELAY = "DMA_SPEAKER_ON_DELAY_OCR";

    private static final String DO_NOT_START_ACTIVITY = "doNotStartActivity";
    private static final String TRIES_COUNT = "TriesCount";

    /**
     * The "state" extra of the previous broadcast, updated at the end of every onReceive and also
     * on the keyguard path. The off-hook check uses it to tell an answered incoming call (previous
     * RINGING) from an outgoing one.
     */
    private String prevState = null;

    /**
     * Static and volatile, so it is shared by all instances and visible across threads. It is set
     * on the first new-outgoing-call broadcast and nothing in this class clears it, so from then
     * on phone-state broadcasts no longer start interception in this process.
     */
    private static volatile boolean ifOutgoingCallsProcessing = false;

    public OutgoingCallReceiver(PhoneManager phoneManager) {
        super(phoneManager, "OutgoingCallReceiver");
    }

    public OutgoingCallReceiver(PhoneManager phoneManager, String name) {
        super(phoneManager, name);
    }

    @Override
    public void onReceive(ReceivingManager manager, AppReceiver caller, Intent intent) {
        if (intent == null) {
            BaseApplication.i("intent is null, quitting");
            return;
        }

        i("onReceiveAction=" + intent.getAction() + " state=" + intent.getStringExtra("state"));

        // While the keyguard restricts input the call is left alone, but prevState is still
        // recorded so the next RINGING/OFFHOOK comparison stays correct.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            i("skipping call interception");
            try {
                prevState = intent.getStringExtra("state");
            } catch(Throwable th) {
            }
            return;
        }

        // getState() always returns CALL_STATE_IDLE in this class, so this branch runs for every
        // new-outgoing-call broadcast unless a subclass overrides getState.
        if (getState() == TelephonyManager.CALL_STATE_IDLE && "android.intent.action.NEW_OUTGOING_CALL".equalsIgnoreCase(intent.getAction())) {
            ifOutgoingCallsProcessing = true;
            callSuperOnReceive(manager, caller, intent);
        }
        if (!ifOutgoingCallsProcessing && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
            // Off-hook after any state other than RINGING means the user placed the call. Off-hook
            // right after RINGING is an answered incoming call and is skipped.
            if (BuildConfig.ALLOW_OFFHOOK_INTERCEPTION && (!"RINGING".equalsIgnoreCase(prevState)) && "OFFHOOK".equalsIgnoreCase(intent.getStringExtra("state"))) {
                callSuperOnReceive(manager, caller, intent);
            }
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // With getState() fixed to idle here, this end-of-call branch runs only in a subclass that
        // reports CALL_STATE_OFFHOOK.
        if ((getState() == TelephonyManager.CALL_STATE_OFFHOOK)
                && TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state)) {
            // end of outgoing call
            super.onReceive(manager, caller, intent);
        }

        // Recorded last so the checks above compare against the previous broadcast rather than the
        // current one.
        try {
            prevState = intent.getStringExtra("state");
        } catch(Throwable th) {
        }
    }

    private void callSuperOnReceive(ReceivingManager manager, AppReceiver caller, Intent intent) {
        super.onReceive(manager, caller, intent);
    }

    @Override
    protected String getPhoneNumber(Intent intent) {
        // New-outgoing-call broadcasts carry the dialled number in EXTRA_PHONE_NUMBER; phone-state
        // broadcasts carry it, when present, in "incoming_number".
        if ("android.intent.action.NEW_OUTGOING_CALL".equalsIgnoreCase(intent.getAction())) {
            return intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
        }
        else {
            return intent.getStringExtra("incoming_number");
        }
    }

    @Override
    protected String getWorkingUrl(CompanyPhone phoneItem) {
        return phoneItem.getOutgoingUrl();
    }

    @Override
    protected boolean shouldProcessThisState(CompanyPhone phoneItem) {
        // Phones marked to show after the call finishes are not handled by this receiver at call
        // start.
        return !phoneItem.isShowAfterFinish();
    }

    @Override
    protected void checkBeforeSendingHandlerMessage(CompanyPhone phoneItem, Context context) {
    }


    @Override
    protected int getState() {
        return TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    protected void reportPhone(String phoneNumber) {
    }

    @Override
    protected void callReceiverHandleMessage(Message msg, Handler handler) {
        BaseApplication.i("in callReceiverHandleMessage");
        Context context = (Context)msg.obj;
        // WHAT_ANALIZE polls the real call state; message 1 is the final step, which goes to
        // tryEndCall.
        if (msg.what == WHAT_ANALIZE) {
            boolean isIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            i("Idle: " + isIdle);

            if (isIdle) {
                // try again, up to the maximum number of tries
                Message message = handler.obtainMessage(WHAT_ANALIZE, 0, 0, context);
                // The same Bundle is handed on with setData, so TriesCount keeps rising across
                // re-posts. With the default limit, the 31st idle check sees triesCount 31 > 30
                // and posts message 1 instead of polling again.
                if (msg.getData() != null) {
                    int triesCount = msg.getData().getInt(TRIES_COUNT, 0);
                    triesCount++;
                    if (triesCount > application.getPreferences().getInt(KEY_MAX_NUMBER_OF_TRIES, DEFAULT_MAX_NUMBER_OF_TRIES)) {
                        message = handler.obtainMessage(1, 0, 0, context);
                        message.setData(msg.getData());
                        handler.sendMessageDelayed(message, DEFAULT_TRY_DELAY);
                        return;
                    }
                    msg.getData().putInt(TRIES_COUNT, triesCount);
                }
                message.setData(msg.getData());
                handler.sendMessageDelayed(message, DEFAULT_TRY_DELAY);
            }
            else {
                // the call is no longer idle, so end it after the final delay
                i("Final delay");
                // The context stays in obj and the accumulated Bundle in data, because tryEndCall
                // and startActivity read both.
                Message message = handler.obtainMessage(1, 0, 0, context);
                message.setData(msg.getData());
                handler.sendMessageDelayed(message, application.getPreferences().getInt(KEY_FINAL_DELAY, DEFAULT_FINAL_DELAY));
            }
        } else if (msg.what == 1) {
            tryEndCall(msg);
        }
    }

    protected void tryEndCall(Message msg) {
        i("try end call");
        Bundle data = msg.getData();
        // the call must be ended if a USSD code was detected
        String contactPoint = data.getString("contact_point");
        // A contact point starting with "**", or a hangup_call that is already true, leaves
        // hangup_call true in the Bundle. startActivity then copies that value into the activity
        // intent.
        if ((contactPoint != null && contactPoint.startsWith("**")) || (data.getBoolean("hangup_call"))) {
            msg.getData().putBoolean("hangup_call", true);
        }
        startActivity(msg.getData(), (Context)msg.obj);
    }

    @Override
    protected void startActivity(Bundle data, Context context) {
        i("in startActivity");
        // An "intent" entry, when present, is a JSON description handed to
        // application.startActivity; if it fails to parse, null is passed on instead.
        String activityIntentStr = data.getString("intent");
        if (activityIntentStr != null) {
            JSONObject activityIntentJSON = null;
            try {
                activityIntentJSON = new JSONObject(activityIntentStr);
            } catch (JSONException e) {
            }
            i("startactivity " + activityIntentJSON);
            application.startActivity(activityIntentJSON);
        } else {
            // Without an "intent" entry, OutgoingCallActivity is opened with the Bundle's values
            // copied as extras; missing keys arrive as null or false.
            final Intent activityIntent = new Intent(application, OutgoingCallActivity.class);
            activityIntent.putExtra("contact_point", data.getString("contact_point"));
            activityIntent.putExtra("hangup_call", data.getBoolean("hangup_call"));
            activityIntent.putExtra("url", data.getString("url"));
            activityIntent.putExtra("profile json", data.getString("profile json"));
            activityIntent.putExtra("originalPhoneNumber", data.getString("originalPhoneNumber"));
            // NEW_TASK is needed to start an activity from the application context rather than
            // from an activity. CLEAR_TOP closes any activities above an existing instance in that
            // task.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i("start activity" + activityIntent.toString());
            // Optional delay in milliseconds read from preferences, 0 by default, before the work
            // is enqueued.
            int sleepMillis = application.getPreferences().getInt("DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR", 0);
            application.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    // WorkManager input Data holds only simple values, so the intent travels to
                    // StartActivityWorker as an intent: URI string. The work runs expedited, or as
                    // ordinary work once the expedited quota is used up.
                    WorkRequest startActivityWorkRequest =
                            new OneTimeWorkRequest.Builder(StartActivityWorker.class)
                                    .setInputData(new Data.Builder()
                                            .putString("activityIntentString", activityIntent.toUri(Intent.URI_INTENT_SCHEME))
                                            .build())
                                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                    .build();
                    WorkManager
                            .getInstance(context)
                            .enqueue(startActivityWorkRequest);
                }
            }, sleepMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected boolean shouldAbortBroadcast() {
        return true;
    }
}

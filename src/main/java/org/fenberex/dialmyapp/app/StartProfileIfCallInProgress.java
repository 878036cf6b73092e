package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

/**
 * Runs the delayed profile that LoadProfileActivity scheduled for a phone with an open-after-delay
 * (work "StartProfileIfCallInProgress_<time>"): LoadProfileActivity is started again for the
 * phone, with ignoreOpenAfterDelay so it shows the profile instead of scheduling it again. A
 * bundle without ignorePhoneState is shown only while the call is still going on; the after-finish
 * bundle (ignorePhoneState) belongs to a call that is over by design.
 */
public class StartProfileIfCallInProgress extends Subsystem {
    public static final String TAG = "StartProfileIfCallInProgress";

    public StartProfileIfCallInProgress(Context context) {
        super(context, TAG);
    }

    @Override
    protected void handleIntent(Intent intent) {
        try {
            // Missing extras act as an empty bundle, which is not after-finish and has no profile.
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            boolean afterFinish = data.getBoolean("ignorePhoneState", false);
            // The call state is read when the delayed work runs, not when the delay was scheduled.
            int callState = ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
            // Only an idle phone stops a bundle that is not after-finish; RINGING and OFFHOOK both
            // go on to show the profile.
            if (!afterFinish && callState == TelephonyManager.CALL_STATE_IDLE) {
                i("call is over, delayed profile " + data.getString("profile") + " not shown");
                return;
            }
            i("showing delayed profile " + data.getString("profile") + " for " + data.getString("phoneNumber"));
            // Only the phone is looked up again: with the "profile" extra LoadProfileActivity would
            // show the profile a second time and end the call.
            data.remove("profile");
            // LoadProfileActivity reads the call state as an int. A bundle that does not carry the
            // state the delay was scheduled from gets it here: an after-finish phone is handled in
            // OFFHOOK, other phones in RINGING or IDLE.
            if (!data.containsKey("state")) {
                // For a bundle that is not after-finish, a call already answered (OFFHOOK) is
                // passed on as IDLE.
                data.putInt("state", afterFinish ? TelephonyManager.CALL_STATE_OFFHOOK
                        : callState == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.CALL_STATE_RINGING
                        : TelephonyManager.CALL_STATE_IDLE);
            }
            // putExtra comes after putExtras, so ignoreOpenAfterDelay is true even if the bundle
            // carried false.
            Intent start = new Intent(application, LoadProfileActivity.class)
                    .putExtras(data)
                    .putExtra("ignoreOpenAfterDelay", true);
            startActivity(start);
        } finally {
            // This is posted on every path, including the early return and an exception, so
            // whoever waits for this subsystem always gets the event.
            EventBus.getDefault().post(new SubsystemFinishedEvent(name));
        }
    }
}

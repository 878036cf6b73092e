package org.fenberex.dialmyapp.messages;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;

/**
 * The push side of the SDK. The push service (here: whoever plays it) calls onNewToken when it
 * gives this device a token and onMessageReceived for every push. The token is reported to the
 * backend together with the SIM data and the own number, which is why a report is forced again
 * once READ_PHONE_STATE is granted (forceReportLater).
 */
public class GCMManager extends ValueReportingSubsystem {

    public static final String NAME = "GCMManager";
    public static final String REGISTER_PATH = "/push.register";
    public static final String PUSH_TOKEN = "DMA_PUSH_TOKEN";
    /**
     * Key of a push naming the subsystem it is meant for; pushes without it are profile messages.
     */
    public static final String SUBSYSTEM = "subsystem";

    public GCMManager(Context context) {
        super(context, NAME, REGISTER_PATH);
    }

    /**
     * Stores the token the push service issued and reports it at once.
     */
    public void onNewToken(String token) {
        preferences.putString(PUSH_TOKEN, token);
        execute(new Runnable() {
            @Override
            public void run() {
                trySendUpdate(true);
            }
        });
    }

    /**
     * A push arrival. The payload is a JSON object; with a "subsystem" key it goes to that
     * subsystem's onMessage (e.g. {"subsystem":"CompanyProfileManager","cmd":"update",
     * "profiles":[...]}), otherwise to MessageManager as a profile message. Malformed payloads and
     * unknown subsystems are ignored.
     */
    public void onMessageReceived(String payload) {
        final JSONObject message;
        try {
            message = new JSONObject(payload);
        } catch (JSONException ex) {
            e("malformed push ignored: " + payload);
            return;
        }
        final String target = message.optString(SUBSYSTEM, MessageManager.NAME);
        final Subsystem subsystem = application.subsystemsByName.get(target);
        if (subsystem == null) {
            e("push for unknown subsystem ignored: " + target);
            return;
        }
        // Another SDK app on this device has just intercepted or continued a call, so the
        // message the backend pushed about it is left to that app.
        if (subsystem instanceof MessageManager
                && (IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(application)
                || IntercommunicationHelper.isInIgnorePushPeriodAfterCcEvent(application))) {
            i("push ignored after an interception by another app: " + payload);
            return;
        }
        subsystem.onMessage(message);
    }

    /**
     * Schedules a forced registration report in the given number of minutes.
     */
    public void forceReportLater(int minutes) {
        Bundle extras = new Bundle();
        extras.putBoolean(FORCE, true);
        scheduleWakeupOnce(TimeUnit.MINUTES.toMillis(minutes), extras);
    }

    /**
     * Nothing is reported before the push service gave a token.
     */
    @Override
    protected Object wantToSend() {
        String token = preferences.getString(PUSH_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        try {
            JSONObject registration = new JSONObject();
            registration.put("token", token);
            registration.put("me", application.getDmaDeviceId());
            registration.put("package", application.getPackageName());
            registration.put("sim", application.get(SIM.class).toJson());
            registration.put("phone", application.get(PhoneNumberDetectionManager.class).getOwnNumber());
            return wantToSend(registration.toString());
        } catch (JSONException ex) {
            e(ex);
            return null;
        }
    }

    @Override
    protected boolean doSend(Object data) throws Exception {
        NetRequestData request = new NetRequestData(RequestMethod.POST, url);
        request.addHeader("Content-Type", "application/json");
        request.setBody((String) data);
        request.setParser(new StringResponseParser());
        NetResponseData response = netConnection.runSyncTask(request);
        if (response.getBody() == null) {
            i("push registration failed " + url);
            return false;
        }
        scheduleNextUpdate((String) data, System.currentTimeMillis());
        return true;
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_NEED_TO_UPDATE_PERIOD;
    }
}

package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;

/**
 * Reports the user data (UserData: device, SIM, own number with consent, profile preferences) to
 * the backend and shares it with the other SDK apps on the device.
 */
public class UserDataManager extends ValueReportingSubsystem {

    public static final String NAME = "UserDataManager";
    public static final String USER_DATA_PATH = "/user.data";
    /**
     * The period getDefaultUpdatePeriod returns: one day, 86,400,000 ms.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(1);

    public UserDataManager(Context context) {
        super(context, NAME, USER_DATA_PATH);
    }

    @Override
    protected void onStartup() {
        super.onStartup();
        // Reported once per update period, the first time right after the first start.
        scheduleRepeatingWakeup(0, updatePeriod, new Bundle());
        // On the first launch the other SDK apps are told about this one; they answer with
        // their own phone update data.
        IntercommunicationHelper.checkFirstTimeLaunchLogic(application);
    }

    /**
     * The device data shared with the other SDK apps (sharePhoneUpdateToAll drops "me"); it has no
     * own number and no profile preferences.
     */
    public JSONObject getPhoneUpdateData() throws JSONException {
        return new UserData(application).toJson(true, false);
    }

    /**
     * The full user data; unchanged data is not reported again unless forced.
     */
    @Override
    protected Object wantToSend() {
        try {
            return wantToSend(new UserData(application).toJson(true, true).toString());
        } catch (JSONException e) {
            // A JSON error is logged, and null is returned instead of a report.
            e(e);
            return null;
        }
    }

    /**
     * data is the JSON text of the user data. The device part is shared with the other SDK apps,
     * then the user data is posted together with what those apps shared ("dma_apps").
     */
    @Override
    protected boolean doSend(Object data) throws Exception {
        // This app's device data is shared first, so it is already out before the shared data of
        // all apps is read and added to the report.
        IntercommunicationHelper.sharePhoneUpdateToAll(application, getPhoneUpdateData());
        JSONObject report = new JSONObject((String) data);
        report.put("dma_apps", IntercommunicationHelper.readSharedPhoneUpdateData(application, false, true));

        NetRequestData request = new NetRequestData(RequestMethod.POST, url);
        request.addHeader("Content-Type", "application/json");
        request.setBody(report.toString());
        request.setParser(new StringResponseParser());
        NetResponseData response = netConnection.runSyncTask(request);
        // A null body means the request failed. The report then counts as not sent, and no next
        // update is scheduled.
        if (response.getBody() == null) {
            i("user data report failed " + url);
            return false;
        }
        // Reached only after an answer, with the exact text that was posted and the time it was
        // posted.
        scheduleNextUpdate((String) data, System.currentTimeMillis());
        return true;
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_UPDATE_PERIOD;
    }
}

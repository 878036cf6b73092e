package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;

/**
 * Fetches the server configuration of this device and applies it: "set_props" writes the tunable
 * preferences (through PhoneUtils.parseConfig), then every reporting subsystem picks up its update
 * period ("UPDATE_INTERVAL_FROM_SERVER_&lt;name&gt;", one of those props) and, from
 * "requires_charging": {"&lt;name&gt;": true|false}, its charging constraint.
 */
public class ConfigurationDataManager extends ValueReportingSubsystem {

    public static final String NAME = "ConfigurationDataManager";
    public static final String CONFIG_PATH = "/config.get";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(1);

    public ConfigurationDataManager(Context context) {
        super(context, NAME, CONFIG_PATH);
    }

    /**
     * Asks for the configuration once per update period (the first time right after the first
     * start).
     */
    @Override
    protected void onStartup() {
        super.onStartup();
        // Delay 0 makes the first request right away, then one every updatePeriod.
        scheduleRepeatingWakeup(0, updatePeriod, new Bundle());
    }

    @Override
    protected Object wantToSend() {
        return application.getDmaDeviceId();
    }

    /**
     * data is the device id the configuration is asked for.
     */
    @Override
    protected boolean doSend(Object data) throws Exception {
        // Both values are URL-encoded; a package such as com.example.app goes out unchanged, since
        // dots need no encoding.
        String url = this.url + "?id=" + URLEncoder.encode((String) data, "UTF-8")
                + "&package=" + URLEncoder.encode(application.getPackageName(), "UTF-8");
        NetRequestData request = new NetRequestData(RequestMethod.GET, url);
        request.setParser(new JsonResponseParser());
        NetResponseData response = netConnection.runSyncTask(request);
        // A null body means the request or its parsing failed; false is returned and the
        // last-update time is not moved.
        if (response.getBody() == null) {
            i("configuration not loaded " + url);
            return false;
        }
        // The cast relies on JsonResponseParser producing a JSONObject for this request.
        applyConfiguration((JSONObject) response.getBody());
        updateLastUpdateValue(System.currentTimeMillis());
        return true;
    }

    private void applyConfiguration(JSONObject config) {
        i("applying configuration " + config);
        // set_props must be applied before the loop, because configureUpdatePeriodFromServer reads
        // the update intervals these props write.
        if (config.has("set_props")) {
            application.get(PhoneUtils.class).parseConfig(config);
        }
        // Null when the key is missing or not an object; every charging constraint then stays as
        // it is.
        JSONObject requiresCharging = config.optJSONObject("requires_charging");
        List<Map.Entry<String, Subsystem>> subsystems;
        // The entries are copied under the map's lock, so a subsystem registering meanwhile cannot
        // break the iteration, and the configure calls run without the lock held.
        synchronized (application.subsystemsByName) {
            subsystems = new ArrayList<Map.Entry<String, Subsystem>>(application.subsystemsByName.entrySet());
        }
        // This manager is a ValueReportingSubsystem too, so it also picks up its own period when
        // it is in the map.
        for (Map.Entry<String, Subsystem> entry : subsystems) {
            if (entry.getValue() instanceof ValueReportingSubsystem) {
                ValueReportingSubsystem subsystem = (ValueReportingSubsystem) entry.getValue();
                subsystem.configureUpdatePeriodFromServer();
                // Subsystems not named keep their constraint; a value that is neither a boolean
                // nor "true"/"false" counts as false.
                if (requiresCharging != null && requiresCharging.has(entry.getKey())) {
                    subsystem.configureRequiresChargingFromServer(requiresCharging.optBoolean(entry.getKey()));
                }
            }
        }
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_UPDATE_PERIOD;
    }
}

/*
 * Adds change detection and rate limiting to a reporting subsystem. Each instance keeps its last
 * sent data and update timestamp in preferences, under keys prefixed with its name. trySendUpdate
 * decides whether to report, and wantToSend drops a payload equal to the saved one unless a forced
 * send is pending. The update period comes from a server-configured preference with a subclass
 * default. A change to it, or to the charging requirement, rebuilds the periodic WakeUpServiceJob
 * work under the subsystem's name.
 */
package org.fenberex.dialmyapp.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fenberex.dialmyapp.util.AppUtils;

public abstract class ValueReportingSubsystem extends ReportingSubsystem {

    public static final String FORCE = "force";
    public static final String PREF_LAST_UPDATE = "_lastUpdate";
    public static final String PREF_SAVED_DATA = "_savedData";

    public final static String PREF_REQUIRES_CHARGING = "_requires_charging";
    public static final String PREF_NETWORK_TYPE_CONNECTED = "_network_type_connected";
    public static final String PREF_NETWORK_TYPE_METERED = "_network_type_metered";
    public static final String UPDATE_INTERVAL_FROM_SERVER = "UPDATE_INTERVAL_FROM_SERVER_";
    private static final int SECONDS_IN_MINUTE = 60;
    private static final float UPDATE_PERIOD_COEF = 0.9f;
    private static final String KEY_UPDATE_PERIOD_COEF = "DMA_KEY_UPDATE_PERIOD_COEF_VRS";
    private static final float UPDATE_PERIOD_RANDOM_PART_COEF = 0.2f;
    private static final String KEY_UPDATE_PERIOD_RANDOM_PART_COEF = "DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS";
    protected long updatePeriod;
    private AppUtils appUtils;
    protected static Long DEFAULT_NEED_TO_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(2);

    public static Long getDefaultNeedToUpdatePeriod() {
        return DEFAULT_NEED_TO_UPDATE_PERIOD;
    }

    /**
     * Set by a forced trySendUpdate and consumed by the next wantToSend, so each force bypasses
     * the duplicate check once.
     */
    protected final AtomicBoolean force =  new AtomicBoolean(false);
    protected final String lastUpdateKey;
    protected final String savedDataKey;

    public ValueReportingSubsystem(Context context, String name, String endpoint) {
        super(context, name, endpoint);
        // getDefaultUpdatePeriod is called here during superclass construction. A subclass
        // override therefore runs before that subclass's own fields are initialized and must not
        // rely on them.
        configureUpdatePeriod();
        lastUpdateKey = name + PREF_LAST_UPDATE;
        savedDataKey = name + PREF_SAVED_DATA;
    }

    @Override
    protected void onStartup() {
        super.onStartup();
    }

    protected void tryLater(long updateAt, boolean force) {
        Bundle extras = new Bundle();
        extras.putBoolean(FORCE, force);
    }

    @Override
    protected void tryReport() {
    }

    /**
     * A forced call always reports; trySendUpdate(false) reports only once the minimum update
     * period has passed, and wantToSend then drops unchanged data.
     */
    public void trySendUpdate(boolean force) {
        if (force) {
            i("try send update");
            forgetLastData();
            this.force.set(true);
            super.tryReport();
        } else if (checkIfMinUpdatePeriodPassed()) {
            super.tryReport();
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        i(".handleIntent()");
        trySendUpdate(intent.getBooleanExtra(FORCE, false));
    }

    protected Object wantToSend(String dataJson) {
        String savedData = preferences.getString(savedDataKey, null);
        // getAndSet clears the flag on every call, so a pending force applies to exactly one
        // payload. Example: if the saved data equals the new JSON and no force is pending, null is
        // returned and nothing is sent.
        boolean forced = force.getAndSet(false);
        if (!forced && dataJson != null && dataJson.equals(savedData))
            return null;
        return dataJson;
    }

    protected void forgetLastData() {
        preferences.putString(savedDataKey, "");
        preferences.putLong(lastUpdateKey, 0);
    }

    public void scheduleNextUpdate() {
        double randomCoef = application.getPreferences().getFloat(KEY_UPDATE_PERIOD_RANDOM_PART_COEF, UPDATE_PERIOD_RANDOM_PART_COEF) * Math.random();
        // The period is stretched by a random share below the coefficient, which is 0.2 unless
        // overridden in preferences. Example: updatePeriod of 60 minutes and Math.random() of 0.5
        // give randomCoef 0.1, a 66-minute period, logged as 66 min.
        long timePeriod = (long)((randomCoef + 1.0)*updatePeriod);
        i("Scheduling next update in " + timePeriod / (SECONDS_IN_MINUTE * 1000) + " min");
        tryLater(System.currentTimeMillis() + timePeriod, false);
    }

    protected void scheduleNextUpdate(String currentData, long currentUpdateTimestamp) {
        // Saving the data and timestamp first makes the next wantToSend compare against this
        // payload. The delay is counted from currentUpdateTimestamp, not from now.
        preferences.putString(savedDataKey, currentData);
        preferences.putLong(lastUpdateKey, currentUpdateTimestamp);
        double randomCoef = application.getPreferences().getFloat(KEY_UPDATE_PERIOD_RANDOM_PART_COEF, UPDATE_PERIOD_RANDOM_PART_COEF) * Math.random();
        long timePeriod = (long)((randomCoef + 1.0)*updatePeriod);
        i("Scheduling next update in " + timePeriod / (SECONDS_IN_MINUTE * 1000) + " min");
        tryLater(currentUpdateTimestamp + timePeriod, false);
    }

    protected void updateLastUpdateValue(long currentUpdateTimestamp) {
        preferences.putLong(lastUpdateKey, currentUpdateTimestamp);
    }

    @Override
    public void onPackageReplaced() {
        trySendUpdate(false);
    }

    protected boolean getRequiresChargingFromPref(String subsystemName) {
        return preferences.getBoolean(subsystemName+PREF_REQUIRES_CHARGING, false);
    }

    protected void setRequiresChargingToPref(Boolean requiresCharging) {
        // This key matches the one WakeUpServiceJob reads as action plus PREF_REQUIRES_CHARGING,
        // so the charging constraint applies only when the job action equals this subsystem's
        // name.
        preferences.putBoolean(name + PREF_REQUIRES_CHARGING, requiresCharging);
    }

    public void configureRequiresChargingFromServer(Boolean requiresCharging) {
        boolean currentValue = getRequiresChargingFromPref(name);
        // The comparison unboxes requiresCharging, so it must not be null. The preference is
        // written before rescheduling because the job reads it when building constraints, and
        // force makes the existing periodic work be replaced.
        if (requiresCharging != currentValue) {
            setRequiresChargingToPref(requiresCharging);
            WakeUpServiceJob.scheduleRepeatingJobWorkManager(name, updatePeriod, new Bundle(), true, application);
        }
    }

    protected Long getConfiguredUpdatePeriod(String subsystemName) {
        return preferences.getLong(UPDATE_INTERVAL_FROM_SERVER+subsystemName, getDefaultUpdatePeriod());
    }

    public void configureUpdatePeriod() {
        updatePeriod = getConfiguredUpdatePeriod(name);
    }

    public void configureUpdatePeriodFromServer() {
        Long newUpdatePeriod = getConfiguredUpdatePeriod(name);
        // Rescheduling happens only when the stored period differs from the one in use. Equal
        // values leave the existing work untouched.
        if (!newUpdatePeriod.equals(updatePeriod)) {
            configureUpdatePeriod();
            WakeUpServiceJob.scheduleRepeatingJobWorkManager(name, updatePeriod, new Bundle(), true, application);
        }
    }

    @Override
    protected void scheduleUpdateWhenNetworkNotAvailable() {
        scheduleNextUpdate();
    }

    /**
     * synchronized keeps two callers on the same instance from both passing in one window. The
     * minimum defaults to one hour and the last time to 0, so the first call passes, and a passing
     * call stores the current time. Example: last 1,000,000 ms and now 2,000,000 ms give a
     * difference of 1,000,000, below 3,600,000, so the result is false. An exception leaves the
     * result true.
     */
    protected synchronized boolean checkIfMinUpdatePeriodPassed() {
        boolean result = true;
        try {
            long minPeriod = preferences.getLong(name + "_minUpdatePeriod", AlarmManager.INTERVAL_HOUR);
            long lastupdate = preferences.getLong(name + "_newlastupdate", 0);
            if (System.currentTimeMillis() - lastupdate < minPeriod) {
                BaseApplication.i(name + " update cancel. minimal update period is not passed yet");
                result = false;
            } else {
                preferences.putLong(name + "_newlastupdate", System.currentTimeMillis());
            }
        } catch (Throwable tr) {
            BaseApplication.i("exception in udpatePeriod mechanism "+tr.getMessage());
        }
        return result;
    }

    protected boolean checkComponentAllowed() {
        return true;
    }

    abstract protected Long getDefaultUpdatePeriod();
}

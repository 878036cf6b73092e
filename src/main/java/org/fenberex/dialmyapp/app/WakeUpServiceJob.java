/*
 * Schedules and cancels WorkManager work for subsystems identified by an action string. Periodic
 * work runs DialMyAppWorker as unique work named and tagged with the action. One-time work runs
 * DialMyAppWorker or DialMyAppIntentWorker, tagged with one_time_start_ plus the action. Each
 * public scheduling entry point runs its builder on the main thread, posting there when called
 * from elsewhere, and the builders check isWorkScheduled by tag before enqueueing. Constraints
 * come from per-action preferences, and extras become WorkManager Data with force and action
 * added.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class WakeUpServiceJob {

    public static final String TAG = "one_time_start";
    public static final String TAG_NOW = "one_time_start_now";
    private String action = null;
    CountDownLatch countDownLatch = new CountDownLatch(0);

    public static void scheduleRepeatingJobWorkManager(final String action, final long restartAfter, final Bundle extras, final Context context) {
        scheduleRepeatingJobWorkManager(action, 0, restartAfter, extras, false, context);
    }

    public static void scheduleRepeatingJobWorkManager(final String action, final long delay, final long restartAfter, final Bundle extras, final Context context) {
        scheduleRepeatingJobWorkManager(action, delay, restartAfter, extras, false, context);
    }

    public static void scheduleRepeatingJobWorkManager(final String action, final long restartAfter, final Bundle extras, final boolean force, final Context context) {
        scheduleRepeatingJobWorkManager(action, 0, restartAfter, extras, force, context);
    }

    /**
     * Called on the main thread, this builds and enqueues the work before returning. From any
     * other thread the work is posted to the main looper and this returns first. Either way every
     * builder runs on the main thread, so isWorkScheduled always takes its 200 ms timed wait.
     */
    public static void scheduleRepeatingJobWorkManager(final String action, final long delay, final long restartAfter, final Bundle extras, final boolean force, final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            scheduleRepeatingJobWorkManagerThread(action, delay, restartAfter, extras, force, context);
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleRepeatingJobWorkManagerThread(action, delay, restartAfter, extras, force, context);
                }
            });
        }
    }

    private static void scheduleRepeatingJobWorkManagerThread(final String action, final long delay, final long restartAfter, final Bundle extras, final boolean force, final Context context) {
        try {
            WorkManager workManager = getWorkManager(context);
            // The check uses the action as its tag, which the periodic request also carries. force
            // skips the check and later selects UPDATE, which replaces the existing work's spec
            // under the same unique name. Without force, KEEP leaves existing work in place even
            // if the check timed out and reported nothing scheduled.
            if (isWorkScheduled(action, context) && !force) {
                BaseApplication.i("WorkManager job already exists action=" + action);
                return;
            }
            BaseApplication.i("WakeUpServiceJob create action=" + action);
            Data data = copyFromBundleToData(extras, action);
            // restartAfter is the repeat interval in milliseconds. WorkManager raises intervals
            // below its 15-minute minimum to that minimum.
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(DialMyAppWorker.class, restartAfter, TimeUnit.MILLISECONDS)
                    .setInputData(data).addTag(action);
            // A delay of 0, which the shorter overloads pass, leaves the first run without an
            // initial delay.
            if (delay != 0) {
                builder.setInitialDelay(delay, TimeUnit.MILLISECONDS);
            }
            // These keys are the action followed by the ValueReportingSubsystem suffixes, so the
            // subsystem name used there must equal the action.
            boolean requiresCharging = new PreferencesHolder(context).getBoolean(action + ValueReportingSubsystem.PREF_REQUIRES_CHARGING, false);
            boolean connected = new PreferencesHolder(context).getBoolean(action + ValueReportingSubsystem.PREF_NETWORK_TYPE_CONNECTED, false);
            boolean metered = new PreferencesHolder(context).getBoolean(action + ValueReportingSubsystem.PREF_NETWORK_TYPE_METERED, false);
            Constraints.Builder constraintBuilder = new Constraints.Builder();
            if (requiresCharging) {
                constraintBuilder.setRequiresCharging(true);
            }
            if (connected) {
                constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            }
            // METERED is set after CONNECTED, so it wins when both preferences are true.
            if (metered) {
                constraintBuilder.setRequiredNetworkType(NetworkType.METERED);
            }
            if (!requiresCharging && !connected && !metered) {
                builder.setConstraints(Constraints.NONE);
            }
            // When none of the three preferences is set, this builder yields constraints with no
            // requirements.
            builder.setConstraints(constraintBuilder.build());
            if (force) {
                workManager.enqueueUniquePeriodicWork(action, ExistingPeriodicWorkPolicy.UPDATE, builder.build());
            }
            else {
                workManager.enqueueUniquePeriodicWork(action, ExistingPeriodicWorkPolicy.KEEP, builder.build());
            }

        } catch (Throwable ex) {
            // Failures are only logged, so callers get no signal that scheduling failed.
            BaseApplication.i("WakeUpServiceJob exception: " + ex);
        }
    }

    public static void scheduleJobOnceWorkManager(final String action, final Bundle extras, final Context context) {
        scheduleJobOnceWorkManager(action, 0, 0, extras, context);
    }

    /**
     * Schedules an immediate one-time run whose Data holds only force and action.
     */
    public static void scheduleJobOnceWorkManager(final String action, final Context context) {
        scheduleJobOnceWorkManager(action, 0, 0, new Bundle(), context);
    }

    public static void scheduleJobOnceWorkManager(final String action, final long delay, final long windowSize, final Bundle extras, final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            scheduleJobOnceWorkManagerThread(action, delay, windowSize, extras, context);
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleJobOnceWorkManagerThread(action, delay, windowSize, extras, context);
                }
            });
        }
    }

    /**
     * With checkTagExistance false, the request is enqueued even when work with the same tag is
     * pending, so several runs can coexist.
     */
    public static void scheduleJobOnceWorkManagerIntent(final String action, final Intent intent, final Context context, final boolean checkTagExistance) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            scheduleJobOnceIntentWorkManagerThread(action, intent, context, checkTagExistance);
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleJobOnceIntentWorkManagerThread(action, intent, context, checkTagExistance);
                }
            });
        }
    }

    /**
     * Cancels only one-time work, whose tag is one_time_start_ plus the action.
     */
    public static void cancelJobByTag(String action, Context context) {
        try {
            WorkManager workManager = getWorkManager(context);
            workManager.cancelAllWorkByTag(TAG+"_"+action);
        } catch (Throwable ex) {
            BaseApplication.i("WakeUpServiceJob exception: " + ex);
        }
    }

    /**
     * Uses the bare action, which is the tag every periodic request from this class carries.
     */
    public static void cancelPeriodicJobByTag(String action, Context context) {
        try {
            WorkManager workManager = getWorkManager(context);
            workManager.cancelAllWorkByTag(action);
        } catch (Throwable ex) {
            BaseApplication.i("WakeUpServiceJob exception: " + ex);
        }
    }

    private static void scheduleJobOnceIntentWorkManagerThread(String action, Intent intent, final Context context, final boolean checkTagExistance) {
        try {
            WorkManager workManager = getWorkManager(context);
            // A null manager is turned into an exception here, so it ends in the logged catch.
            if (workManager == null) throw new IllegalStateException("WorkManager is null");
            if (!checkTagExistance || !isWorkScheduled(TAG+"_"+action, context)) {
                BaseApplication.i("WakeUpServiceJob workmanager create action=" + TAG+"_"+action);
                // The intent's action, data URI, type and package are flattened into extras under
                // intent_ keys so that DialMyAppIntentWorker receives them through Data. A null
                // type or package is stored as null, and copyFromBundleToData then drops it
                // because null matches none of its types.
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putString("intent_action", intent.getAction());
                if (intent.getData() != null) {
                    extras.putString("intent_data", intent.getData().toString());
                }
                extras.putString("intent_type", intent.getType());
                extras.putString("intent_package", intent.getPackage());
                Data data = copyFromBundleToData(extras, action);
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DialMyAppIntentWorker.class)
                        .addTag(TAG+"_"+action).setInitialDelay(10, TimeUnit.MILLISECONDS).setInputData(data);
                workManager.enqueue(builder.build());
            }
            else {
                BaseApplication.i("WorkManager job already exists action="+TAG+"_"+action);
            }
        } catch (Throwable ex) {
            BaseApplication.i("WakeUpServiceJob exception: " + ex);
        }
    }

    private static void scheduleJobOnceWorkManagerThread(String action, long delay, long windowSize, Bundle extras, final Context context) {
        try {
            WorkManager workManager = getWorkManager(context);
            if (workManager == null) throw new IllegalStateException("WorkManager is null");
            // Unlike the intent variant, this always checks the tag, so a pending or running
            // one-time job for the action blocks another.
            if (!isWorkScheduled(TAG+"_"+action, context)) {
                BaseApplication.i("WakeUpServiceJob workmanager create action=" + TAG+"_"+action);
                Data data = copyFromBundleToData(extras, action);
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DialMyAppWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS).addTag(TAG+"_"+action).setInputData(data);
                // This connected preference is keyed with the one_time_start_ prefix, separate
                // from the periodic key for the same action.
                boolean connected = new PreferencesHolder(context).getBoolean(TAG + "_" + action + ValueReportingSubsystem.PREF_NETWORK_TYPE_CONNECTED, false);
                Constraints.Builder constraintBuilder = new Constraints.Builder();
                if (connected) {
                    constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                }
                else {
                    builder.setConstraints(Constraints.NONE);
                }
                builder.setConstraints(constraintBuilder.build());
                workManager.enqueue(builder.build());
            }
            else {
                BaseApplication.i("WorkManager job already exists action="+TAG+"_"+action);
            }
        } catch (Throwable ex) {
            BaseApplication.i("WakeUpServiceJob exception: " + ex);
        }
    }


    /**
     * Only String, Boolean, Double, Integer, Long and String[] values are copied; other types and
     * nulls are dropped, and a null Bundle adds nothing. force and action are written last, so
     * they override extras with the same keys. Example: extras {count: 3, list: an ArrayList}
     * become {count: 3, force: true, action: the action}.
     */
    private static Data copyFromBundleToData(Bundle extras, String action) {
        Data.Builder builder = new Data.Builder();
        if (extras != null)
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                builder.putString(key, (String) value);
            }
            if (value instanceof Boolean) {
                builder.putBoolean(key, (Boolean) value);
            }
            if (value instanceof Double) {
                builder.putDouble(key, (Double) value);
            }
            if (value instanceof Integer) {
                builder.putInt(key, (Integer) value);
            }
            if (value instanceof Long) {
                builder.putLong(key, (Long) value);
            }
            if (value instanceof String[]) {
                builder.putStringArray(key, (String[]) value);
            }
        }
        builder.putBoolean("force", true);
        builder.putString("action", action);
        return builder.build();
    }

    /**
     * getInstance throws when WorkManager has not been initialized, and the method then
     * initializes it with a default Configuration and retries. Both failures are swallowed, so the
     * result can be null. The log line runs whenever the first attempt failed.
     */
    public static WorkManager getWorkManager(Context context) {
        WorkManager workManager = null;
        try {
            workManager = WorkManager.getInstance();
        } catch (Throwable tr) {
        }
        if (workManager == null) {
            try {
                WorkManager.initialize(context, new Configuration.Builder().build());
                workManager = WorkManager.getInstance();
            }
            catch (Throwable tr) {}
            BaseApplication.i("WorkManager getInstance() returned null, now: " + workManager);
        }
        return workManager;
    }

    // true when any work info returned for the tag is running or enqueued
    private static boolean isWorkScheduled(String tag, Context context)
    {
        WorkManager workManager = getWorkManager(context);
        // A missing WorkManager counts as scheduled, so callers skip enqueueing instead of
        // failing.
        if (workManager == null) return true;
        boolean running = false;
        ListenableFuture<List<WorkInfo>> lifs = workManager.getWorkInfosByTag(tag);
        List<WorkInfo> lwis = null;
        try {
            // On the main thread the wait is capped at 200 ms to keep it from blocking. Elsewhere
            // it waits for the result.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                lwis = lifs.get(200, TimeUnit.MILLISECONDS);
            }
            else {
                lwis = lifs.get();
            }
            for(WorkInfo wi:lwis){
                WorkInfo.State state = wi.getState();
                // Periodic work sits in ENQUEUED between runs, so existing periodic work counts.
                // Blocked, finished or cancelled work does not.
                running |= state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return true;
        } catch (TimeoutException e) {
            // A timeout reports nothing scheduled, so the caller enqueues. Execution or
            // interruption errors report scheduled, so the caller skips.
            BaseApplication.i("TimeoutException in get statuses tag="+tag);
            e.printStackTrace();
            return false;
        }
        return running;
    }
}

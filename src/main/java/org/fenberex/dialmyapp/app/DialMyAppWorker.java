/*
 * WorkManager worker that delivers its input data to one named Subsystem and blocks until that
 * subsystem reports completion. doWork resolves the subsystem from the input's "action" value and
 * registers on the default EventBus. It then starts handleIntentAsync with the input copied into
 * extras and awaits countDownLatch. The latch opens on a matching SubsystemFinishedEvent, a
 * 60-second timeout on the shared executor, or onStopped, whichever comes first.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

public class DialMyAppWorker extends Worker {
    /**
     * Count of one: the first of event, timeout or stop releases doWork, and later countDowns do
     * nothing.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);
    private String action=null;
    WorkerParameters workerParameters;

    public DialMyAppWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.workerParameters = workerParameters;
    }

    @Override
    public Result doWork() {
        // A stopped state ends the work as success without touching any subsystem.
        if(DMAController.getStoppedState(getApplicationContext()))
            return Result.success();

        if(Looper.myLooper() == null)
            Looper.prepare();

        BaseApplication.i("Application defined:" +InjectingRef.ifApplicationDefined(getApplicationContext()));
        BaseApplication.i("WakeUpServiceJob in onRunJob " + workerParameters);

        try {
            BaseApplication.i("WakeUpServiceJob  in onRunJob main thread" + workerParameters);
            if (InjectingRef.getApplicationInstance(getApplicationContext()) == null) {
                BaseApplication.i("WakeUpServiceJob  getApplicationInstance null");
                return Result.failure();
            }
            if(workerParameters.getInputData() != null)
                action = workerParameters.getInputData().getString("action");

            BaseApplication.i("WakeUpServiceJob started WakeUpServiceJob " + action);
            if (action != null) {
                // Drops everything from the first underscore on; for example, "Sync_1699" becomes
                // "Sync". A leading underscore (idx 0) or no underscore (-1) leaves the action
                // unchanged.
                int idx = action.indexOf("_");
                if(idx > 0) {
                    this.action = this.action.substring(0, idx);
                    BaseApplication.i("WakeUpServiceJob started real action = " + action);
                }
                // Exact-key lookup; onEvent later matches the finished name while ignoring case.
                Subsystem subsystem = InjectingRef.getApplicationInstance(getApplicationContext()).subsystemsByName.get(action);
                if(subsystem != null) {
                    // Registered before the async call, so a finish event posted quickly is not
                    // missed.
                    EventBus.getDefault().register(this);
                    Intent intent = new Intent();
                    if(workerParameters.getInputData() != null)
                        intent.putExtras(copyToBundle(workerParameters.getInputData()));
                    // The intent carries only extras; no action, data or type is set.
                    subsystem.handleIntentAsync(intent);
                }
            }
            // Scheduled even when no subsystem was found, so whenever the application is present
            // the wait below ends within about 60 seconds.
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        } catch (Throwable t) {
            return Result.failure();
        }
        try {
            // Blocks the worker thread; an interruption fails the work.
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        } finally {
            // Released by the 60 s timeout or a stop, the worker no longer awaits the event.
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
        }
        return Result.success();
    }

    @Subscribe(sticky=false)
    public void onEvent(SubsystemFinishedEvent event) {
        try {
            BaseApplication.i("SubsystemFinishedEvent received:" + event.getSubsystemName());
            // Only the awaited subsystem's event releases the latch; the worker unregisters first
            // so no later events reach it.
            if(action != null && action.equalsIgnoreCase(event.getSubsystemName())) {
                EventBus.getDefault().unregister(this);
                countDownLatch.countDown();
            }
        } catch (Throwable t) {
            BaseApplication.i("exception in WakeUpServiceJob:" + t);
        }
    }
    /**
     * The timer fires on the shared executor's delayed path and hands the runnable to doExecute;
     * with no application, nothing is scheduled.
     */
    private void executeDelayed(final Runnable runnable, final long delay, final TimeUnit timeUnit ) {
        if(InjectingRef.getApplicationInstance(getApplicationContext()) == null)
            return;
        final SharedExecutor sharedExecutor =  InjectingRef.getManager(getApplicationContext()).get(SharedExecutor.class);
        sharedExecutor.doExecuteDelayed(new Runnable() {
            @Override
            public void run() {
                sharedExecutor.doExecute(runnable);
            }
        }, delay, timeUnit);
    }

    /**
     * Copies only String, Boolean, Double, Integer, Long and String[] values and drops other
     * types; the "action" key itself is copied too.
     */
    private static Bundle copyToBundle(Data data) {
        Bundle bundle = new Bundle();
        if( data !=null && data.getKeyValueMap() != null && data.getKeyValueMap().keySet() != null) {
            Map<String, Object> map = data.getKeyValueMap();
            for (String key : map.keySet()) {
                Object object = map.get(key);

                if (object instanceof String) {
                    bundle.putString(key, (String) object);
                }
                if (object instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) object);
                }
                if (object instanceof Double) {
                    bundle.putDouble(key, (Double) object);
                }
                if (object instanceof Integer) {
                    bundle.putInt(key, (Integer) object);
                }
                if (object instanceof Long) {
                    bundle.putLong(key, (Long) object);
                }
                if (object instanceof String[]) {
                    bundle.putStringArray(key, (String[]) object);
                }
            }
        }
        return bundle;
    }

    @Override
    public void onStopped() {
        // A stop by WorkManager releases doWork, whose finally block then unregisters from
        // EventBus.
        super.onStopped();
        countDownLatch.countDown();
    }
}

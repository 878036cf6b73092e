/*
 * WorkManager worker that rebuilds a broadcast Intent from its input data and runs it through
 * AppReceiver.onReceiveProcessing on the worker thread. The input key "action" decides whether any
 * intent is built. The keys "intent_action", "intent_data", "intent_type" and "intent_package" set
 * the intent's fields, and every supported input value is also copied in as an extra. Afterwards
 * the worker schedules a 60-second countdown on the shared executor and awaits countDownLatch,
 * which onStopped also releases.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class DialMyAppIntentWorker extends Worker {
    /**
     * Created with a count of zero, so the await() in doWork returns without waiting; countDown on
     * a zero latch leaves it at zero.
     */
    CountDownLatch countDownLatch = new CountDownLatch(0);
    /**
     * Read from input key "action"; onEvent compares subsystem names to it, ignoring case.
     */
    private String action = null;

    WorkerParameters workerParameters;

    public DialMyAppIntentWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.workerParameters = workerParameters;
    }

    @Override
    public Result doWork() {
        // A stopped state ends the work as success, so WorkManager does not retry it.
        if (DMAController.getStoppedState(getApplicationContext())) {
            return Result.success();
        }
        // Worker threads start without a Looper; one is prepared so that Looper.myLooper() is
        // non-null for code run from here.
        if(Looper.myLooper() == null)
            Looper.prepare();
    
        BaseApplication.i("Application defined:" +InjectingRef.ifApplicationDefined(getApplicationContext()));
        BaseApplication.i("WakeUpServiceJob in onRunJob " + workerParameters);

        try {
            BaseApplication.i("WakeUpServiceJob  in onRunJob main thread" + workerParameters);
            // A missing application fails the work before any intent is built.
            if (InjectingRef.getApplicationInstance(getApplicationContext()) == null) {
                BaseApplication.i("WakeUpServiceJob  getApplicationInstance null");
                return Result.failure();
            }
            if (workerParameters.getInputData() != null) {
                action = workerParameters.getInputData().getString("action");
            }
            BaseApplication.i("WakeUpServiceJob before started WakeUpServiceJob " + action);
            // Without "action" nothing is processed, but the countdown below is still scheduled.
            if (action != null) {
                Intent intent = new Intent();
                intent.setAction(workerParameters.getInputData().getString("intent_action"));
                // A URI that fails to parse only skips the data; the rest of the intent is still
                // built.
                try {
                    if (workerParameters.getInputData().getString("intent_data") != null)
                        intent.setData(Uri.parse(workerParameters.getInputData().getString("intent_data")));
                } catch (Throwable throwable) {
                    BaseApplication.i("error parsing uri" + throwable);
                }
                intent.setType(workerParameters.getInputData().getString("intent_type"));
                intent.setPackage(workerParameters.getInputData().getString("intent_package"));
                // All input values become extras, including the "action" and "intent_*" keys.
                intent.putExtras(copyToBundle(workerParameters.getInputData()));

                // A new AppReceiver runs the same state checks and ReceivingManager handoff as a
                // live broadcast, synchronously on this thread.
                new AppReceiver().onReceiveProcessing(getApplicationContext(), intent);

                BaseApplication.i("WakeUpServiceJob finish WakeUpServiceJob " + action);
            }
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        } catch (Throwable t) {
            // Any exception before the wait fails the work.
            return Result.failure();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    @Subscribe(sticky=false)
    public void onEvent(SubsystemFinishedEvent event) {
        try {
            BaseApplication.i("SubsystemFinishedEvent received:" + event.getSubsystemName());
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
     * Copies only String, Boolean, Double, Integer, Long and String[] values, and leaves out keys
     * of any other type. The types do not overlap, so each key is put at most once. Null data
     * gives an empty bundle.
     */
    private static Bundle copyToBundle(Data data) {
        Bundle bundle = new Bundle();
        if (data != null && data.getKeyValueMap() != null && data.getKeyValueMap().keySet() != null) {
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
        // Called when WorkManager stops the worker; counts the latch down.
        super.onStopped();
        countDownLatch.countDown();
    }
}

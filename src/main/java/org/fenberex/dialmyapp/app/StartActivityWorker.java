/*
 * Launches an activity described by an intent URI in the worker's input data, running as a
 * foreground worker with a minimal notification. doWork registers the worker on the default
 * EventBus, starts the activity, then posts two delayed tasks on a main-thread Handler: a repeat
 * start and a final timer that runs the background-start restriction check and unregisters. An
 * ActivityStarted event that arrives first cancels both posted tasks and unregisters, so whichever
 * comes first ends the wait. doWork returns right away, and the posted tasks run later on the main
 * looper.
 */
package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.webview.R;

public class StartActivityWorker extends Worker {

    private static final int STOP_SELF_DELAY = 2500;
    private static final int START_ACTIVITY_SECOND_TIME_DELAY = 1800;
    /**
     * Created on the main looper in each doWork call. onEvent clears it with a null token, which
     * removes both the repeat start and the timer.
     */
    private Handler mHandler;

    public StartActivityWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        BaseApplication.i("StartActivityWorker foreground info");
        Notification notification = null;
        // Android O and later need a channel id in the builder. Older versions use the
        // channel-less constructor with the same content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(getApplicationContext(), "org.fenberex.dialmyapp.app.ringer_channel")
                    .setContentTitle(getApplicationContext().getString(R.string.app_name_notification)).setContentText("")
                    .setSmallIcon(R.drawable.dma_transparent_icon).setWhen(System.currentTimeMillis()).build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(getApplicationContext().getString(R.string.app_name_notification)).setContentText("")
                    .setSmallIcon(R.drawable.dma_transparent_icon).setWhen(System.currentTimeMillis()).build();
        }
        // WorkManager uses notification id 1 if it promotes this worker to the foreground.
        return new ForegroundInfo(1, notification);
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        BaseApplication.i("StartActivityWorker foreground info async");
        // Wraps the synchronously built info in an already-completed future, so the async path
        // returns the same notification.
        return Futures.immediateFuture(getForegroundInfo());
    }

    @Override
    public Result doWork() {
        mHandler = new Handler(Looper.getMainLooper());
        // Registering before any start means an ActivityStarted event cannot be missed. Every
        // branch below that posts nothing unregisters again.
        EventBus.getDefault().register(this);
        BaseApplication.i("StartActivityWorker start");
        try {
            String activityIntentString = getInputData().getString("activityIntentString");
            BaseApplication.i("StartActivityWorker, intent=" + activityIntentString);
            if (activityIntentString != null) {
                // URI_INTENT_SCHEME parsing expects the string form that Intent.toUri produces
                // with the same flag. A malformed string ends in the URISyntaxException branch.
                final Intent activityIntent = Intent.parseUri(activityIntentString, Intent.URI_INTENT_SCHEME);
                getApplicationContext().startActivity(activityIntent);
                initTimer();
                // start the activity a second time in case the first attempt was blocked
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.i("StartActivityWorker, repeat open Activity");
                        getApplicationContext().startActivity(activityIntent);
                    }
                }, START_ACTIVITY_SECOND_TIME_DELAY);
            }
            else {
                EventBus.getDefault().unregister(this);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            EventBus.getDefault().unregister(this);
        }
        catch (Throwable e) {
            BaseApplication.e("cannot startactivityworker " + e.toString());
            EventBus.getDefault().unregister(this);
        }
        // Success is returned whether the start was skipped, failed or succeeded, so WorkManager
        // never retries this work.
        return Result.success();
    }

    @Subscribe
    public void onEvent(ActivityStarted event) {
        BaseApplication.i("StartActivityWorker open activity event received, stopping");
        // Clearing the handler here also drops the timer, so the restriction check is skipped when
        // the activity reports itself started in time.
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs the restriction check 2500 ms after the first start, which is 700 ms after the repeat
     * start; then no ActivityStarted event is awaited any more.
     */
    private void initTimer() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkXiaomiRunFromBgRestriction();
                EventBus.getDefault().unregister(StartActivityWorker.this);
            }
        }, STOP_SELF_DELAY);
    }

    /**
     * Proceeds only when the utility returns an instance and allows the notification. It then runs
     * a long check and shows the restriction notification only if that check reports a
     * restriction. Any exception is logged and ignored.
     */
    private void checkXiaomiRunFromBgRestriction() {
        try {
            final XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(getApplicationContext());
            if (xiaomiUtils != null) {
                if (xiaomiUtils.isAllowedDisplayRestrictionDetectedNotification(getApplicationContext())) {
                    xiaomiUtils.startCheckingLong(getApplicationContext(), new XiaomiUtils.OnCheckPreLaunchFlagListener() {
                        @Override
                        public void onResult(boolean isRestricted) {
                            if (isRestricted) {
                                xiaomiUtils.showNotificationXiaomiRestriction(getApplicationContext(), true);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            BaseApplication.i("StartActivityWorker: checkXiaomiRunFromBgRestriction " + e.getLocalizedMessage());
        }
    }
}

package org.fenberex.dialmyapp.services;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.app.AppAwareService;
import org.fenberex.dialmyapp.app.IllegalStateAppNull;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Target of the AlarmManager wake-ups (BaseApplication.scheduleWakeup): the intent's action names
 * the subsystem that handles it. Like DialMyAppWorker, the service stays started until that
 * subsystem posts its SubsystemFinishedEvent, or at most 60 seconds, then stops itself.
 */
public class WakeupService extends AppAwareService {
    public static final String NAME = "WakeupService";
    private static final long MAX_WAIT_SECONDS = 60;

    /** Subsystem name (lower case) to the start id of its latest wake-up. */
    private final Map<String, Integer> waiting = new ConcurrentHashMap<String, Integer>();

    public WakeupService() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole life of the service, so an event for any pending start is seen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        i("wakeup action=" + action);
        Subsystem subsystem = null;
        // While the SDK is in its stopped state, every wake-up ends at once without reaching a
        // subsystem.
        if (action != null && !DMAController.getStoppedState(getApplicationContext())) {
            try {
                subsystem = getDMAApplication().subsystemsByName.get(action);
            } catch (IllegalStateAppNull illegalStateAppNull) {
                e("no application for wakeup " + action);
            }
        }
        if (subsystem == null) {
            i("no subsystem named " + action);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A newer wake-up of the same subsystem replaces the older start id, so the event stops
        // only the newest start; the older one ends by its own timeout.
        waiting.put(action.toLowerCase(), startId);
        subsystem.handleIntentAsync(intent);
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // remove(key, value) drops only this wake-up's own entry, so a newer start id
                // stays for its event; the log line therefore appears only on a real timeout.
                if (waiting.remove(action.toLowerCase(), startId)) {
                    i("no SubsystemFinishedEvent from " + action + " within " + MAX_WAIT_SECONDS + " s");
                }
                // Runs whether or not the event came, so 60 seconds is the upper bound for this
                // start.
                stopSelf(startId);
            }
        }, MAX_WAIT_SECONDS, TimeUnit.SECONDS);
        return START_NOT_STICKY;
    }

    /**
     * stopSelf(startId) only stops the service when no later start is pending.
     */
    @Subscribe
    public void onEvent(SubsystemFinishedEvent event) {
        if (event.getSubsystemName() == null) {
            return;
        }
        final Integer startId = waiting.remove(event.getSubsystemName().toLowerCase());
        if (startId != null) {
            // EventBus delivers on the posting thread by default, so stopSelf is moved to the UI
            // thread, like on the timeout path.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopSelf(startId);
                }
            });
        }
    }
}

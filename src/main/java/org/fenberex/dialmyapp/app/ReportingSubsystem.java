package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.NetworkManager;

/**
 * A subsystem that sends data to a server: tryReport asks wantToSend for the data (null: nothing
 * to send) and hands it to doSend. Without a network connection the report is put off until the
 * network is back. Every report ends with a SubsystemFinishedEvent, which DialMyAppWorker waits
 * for.
 */
public abstract class ReportingSubsystem extends DiscoverableSubsystem {
    protected final String url;
    protected NetConnection netConnection;

    public ReportingSubsystem(Context context, String name, String url) {
        super(context, name);
        this.url = url;
        // Gets the context given to this constructor, not the application field.
        this.netConnection = NetConnection.getInstance(context);
    }

    protected abstract Object wantToSend();

    protected abstract boolean doSend(Object data) throws Exception;

    /**
     * Runs on the caller's thread; call it off the UI thread.
     */
    protected void tryReport() {
        try {
            // With no network, wantToSend is not called at all, so no data is taken; a wakeup is
            // scheduled instead.
            if (!checkNetConnection()) {
                i("no network, report put off");
                scheduleUpdateWhenNetworkNotAvailable();
                return;
            }
            Object data = wantToSend();
            if (data == null) {
                i("nothing to report");
                return;
            }
            // doSend's result is only logged; false schedules no retry.
            i("report sent: " + doSend(data));
        } catch (Exception ex) {
            e(ex);
        } finally {
            // Posted on every path: no network, nothing to send, sent, or failed.
            EventBus.getDefault().post(new SubsystemFinishedEvent(name));
        }
    }

    protected boolean checkNetConnection() {
        return application.get(NetworkManager.class).isNetworkAvailable();
    }

    /**
     * A one-time wakeup of this subsystem that WorkManager starts only once a network is connected.
     */
    protected void scheduleUpdateWhenNetworkNotAvailable() {
        preferences.putBoolean(WakeUpServiceJob.TAG + "_" + name + ValueReportingSubsystem.PREF_NETWORK_TYPE_CONNECTED, true);
        // The flag is written before the wakeup is scheduled, so it is already stored when the
        // wakeup is set up.
        scheduleWakeupOnce(0, new Bundle());
    }

    /**
     * The wakeup scheduled for this subsystem: report now.
     */
    @Override
    protected void handleIntent(Intent intent) {
        // Every wakeup, including the one scheduled for when the network returns, goes through the
        // full network and data checks again.
        tryReport();
    }
}

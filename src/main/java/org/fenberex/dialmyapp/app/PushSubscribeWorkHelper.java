package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

/**
 * Work "PushSubscribeWorkHelper": subscribes this device to push at the backend, i.e. has
 * GCMManager report its push registration now.
 */
public class PushSubscribeWorkHelper extends Subsystem {
    public static final String TAG = "PushSubscribeWorkHelper";

    public PushSubscribeWorkHelper(Context context) {
        super(context, TAG);
    }

    @Override
    protected void handleIntent(Intent intent) {
        try {
            application.get(GCMManager.class).trySendUpdate(true);
        } finally {
            // Posted even when the update throws, so whatever waits for this work's finish event
            // is released.
            EventBus.getDefault().post(new SubsystemFinishedEvent(name));
        }
    }
}

package org.fenberex.dialmyapp.app;

import android.content.Intent;

/**
 * Handles the broadcasts of the actions it was registered for with ReceivingManager. The
 * AppReceiver that got the broadcast is passed so an ordered broadcast can be answered through
 * its result extras.
 */
public interface Receiver {
    /**
     * Runs on the thread that called ReceivingManager.onReceive, once for each broadcast of an
     * action it was registered for.
     */
    void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent);
}

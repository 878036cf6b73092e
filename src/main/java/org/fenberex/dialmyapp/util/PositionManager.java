package org.fenberex.dialmyapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Tells its listeners when the location providers change (GPS switched on or off in the system
 * settings). The providers-changed broadcast is received only while at least one listener is
 * registered; listeners are called on the main thread.
 */
public class PositionManager extends Subsystem {
    public static final String NAME = "PositionManager";

    public interface ProviderChangedListener {
        /**
         * @param intent the LocationManager.PROVIDERS_CHANGED_ACTION broadcast
         */
        void onProviderChanged(Intent intent);
    }

    /**
     * Copy-on-write lets onReceive iterate while listeners are added or removed.
     */
    private final List<ProviderChangedListener> providerChangedListeners = new CopyOnWriteArrayList<ProviderChangedListener>();

    private final BroadcastReceiver providersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (ProviderChangedListener listener : providerChangedListeners) {
                listener.onProviderChanged(intent);
            }
        }
    };

    public PositionManager(Context context) {
        super(context, NAME);
    }

    /**
     * Synchronized so that registering on the first listener and unregistering after the last one
     * cannot interleave.
     */
    public synchronized void addProviderChangeListener(ProviderChangedListener listener) {
        if (providerChangedListeners.isEmpty()) {
            // The receiver is registered once, when the first listener arrives.
            application.registerReceiver(providersChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        // A listener added twice is called twice, and it must be removed twice.
        providerChangedListeners.add(listener);
    }

    public synchronized void removeProviderChangeListener(ProviderChangedListener listener) {
        // Removing an unknown listener returns false and leaves the receiver registered.
        // Unregistering a receiver that is not registered would throw IllegalArgumentException.
        if (providerChangedListeners.remove(listener) && providerChangedListeners.isEmpty()) {
            application.unregisterReceiver(providersChangedReceiver);
        }
    }
}

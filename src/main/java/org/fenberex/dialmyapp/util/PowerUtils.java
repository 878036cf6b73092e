package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the one wake lock of the interception screen.
 */
public class PowerUtils {

    /**
     * 60,000 ms. The lock frees itself after this time even if it is never released.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000L;
    private static final PowerUtils INSTANCE = new PowerUtils();

    private PowerManager.WakeLock wakeLock;

    public static PowerUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the previous lock by a new one and acquires it for up to a minute. The lock is not
     * reference counted, so one release frees it whatever the number of acquire calls.
     */
    public synchronized PowerManager.WakeLock acquireWakeLock(Context context, int levelAndFlags, String tag) {
        if (wakeLock != null && wakeLock.isHeld()) {
            // The old lock is released before it is replaced, so a held lock is never left without
            // a reference.
            wakeLock.release();
        }
        // Uses the application context, so the singleton does not keep an activity alive.
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(levelAndFlags, tag);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        return wakeLock;
    }
}

/*
 * Base for named parts of the application. It forwards wakeup scheduling and broadcasts to the
 * shared application object under this subsystem's name, offers logging lifecycle hooks for
 * subclasses to override, and keeps a first-launch flag in preferences.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class Subsystem extends AppAware {
    public static final String FIRST_LAUNCH = "firstLaunch";
    /**
     * Field initializers run after the AppAware constructor returns, so application must already
     * be set by then.
     */
    protected final PreferencesHolder preferences = application.preferences;

    public Subsystem(Context context, String name) {
        super(context, name);
    }

    public void scheduleWakeupOnce(long wakeUpAt, Bundle extras) {
        application.scheduleWakeupOnce(name, wakeUpAt, extras);
    }

    public void scheduleRepeatingWakeup(long initTime, long wakeUpAt, Bundle extras) {
        application.scheduleRepeatingWakeup(name, initTime, wakeUpAt, extras);
    }

    protected void onStartup() {
        i("onStartup");
    }

    protected void configure() {
        i("configure");
    }

    protected void postConfigure() {
        i("postConfigure");
    }

    public void debugBroadcast(String... m) {
        application.debugBroadcast(m);
    }

    public void localBroadcast(Intent intent) {
        application.localBroadcast(intent);
    }

    public void onMessage(JSONObject msg) {
        e("Unexpected Message:\t" + msg.toString());
    }

    /**
     * Subclasses that call handleIntentAsync must override this. The default throws on whatever
     * thread execute runs it on.
     */
    protected void handleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }

    public void handleIntentAsync(final Intent intent) {
        execute(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
            }
        });
    }

    /**
     * Reads true until setFirstLaunch(false) has stored the flag.
     */
    public boolean isFirstLaunch() {
        return preferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean val) {
        preferences.putBoolean(FIRST_LAUNCH, val);
    }

    public boolean checkIfNewWakeupSetup(){return false;}
}

package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.Injectable;

/**
 * Base of the subsystems: knows the application and its own name, logs with an "@name" prefix and
 * runs work through the application's executor (the same API AppAwareService offers services).
 */
public class AppAware implements Injectable {
    /**
     * Set before any subclass field initializer runs (Subsystem reads application.preferences in
     * one).
     */
    public final BaseApplication application;
    public final String name;

    public AppAware(Context context, String name) {
        // BaseApplication passes itself as the context. Any other context goes through
        // InjectingRef, which may create the application first.
        this.application = context instanceof BaseApplication
                ? (BaseApplication) context
                : InjectingRef.getApplicationInstance(context);
        if (this.application == null) {
            // Null comes back only while the SDK is stopped, so no subsystem can be built then.
            throw new IllegalStateException(name + ": no DialMyApp application (the SDK is stopped)");
        }
        this.name = name;
    }

    public void execute(Runnable runnable) {
        application.execute(runnable);
    }

    public void executeDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        application.executeDelayed(runnable, delay, timeUnit);
    }

    /**
     * Started from the application context, hence a new task.
     */
    public void startActivity(Intent intent) {
        // Without NEW_TASK, starting an activity from a non-activity context throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.getApplicationContext().startActivity(intent);
    }

    /**
     * Starts the activity that a JSON intent description names (see AppUtils.startActivity).
     */
    public void startActivity(JSONObject intentDescription) {
        application.startActivity(intentDescription);
    }

    public void i(String message) {
        BaseApplication.i(String.format("@%s %s", name, message));
    }

    public void e(Throwable throwable) {
        // A throwable with a null message logs as "@name null".
        application.e(String.format("@%s %s", name, throwable.getMessage()), throwable);
    }

    public void e(String message) {
        BaseApplication.e(String.format("@%s %s", name, message));
    }
}

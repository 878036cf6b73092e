/*
 * A Service base class that ties each service to the app's BaseApplication. attachBaseContext
 * resolves the application through InjectingRef, injects the service and calls startup. Later
 * calls reach the application through getDMAApplication, which retries the lookup and caches the
 * result if the first attempt failed. Lifecycle callbacks broadcast debug events. The execute and
 * runOnUiThread helpers and the i/e/d/v/w loggers forward to the application, and each log message
 * is prefixed with the service's name. In these helpers a missing application does not escape as
 * an exception: it is logged or its stack trace printed, and the call is dropped.
 */
package org.fenberex.dialmyapp.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public class AppAwareService extends Service {
    public static final String ON_SERVICE_CREATE = "OnServiceCreate";
    public static final String ON_SERVICE_DESTROY = "OnServiceDestroy";
    /**
     * Stays null if attachBaseContext failed; getDMAApplication fills it on the first lookup that
     * succeeds.
     */
    private BaseApplication application;
    public final String name;

    /**
     * The system creates services without arguments, so a subclass needs its own no-argument
     * constructor that passes a name here.
     */
    public AppAwareService(String name) {
        this.name = name;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Runs after super.onDestroy(); a missing application is only logged, so teardown
            // continues.
            getDMAApplication().debugBroadcast(ON_SERVICE_DESTROY, "service", getClass().getSimpleName());
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    @Override
    public void onCreate() {
        try {
            getDMAApplication().debugBroadcast(ON_SERVICE_CREATE, "service", getClass().getSimpleName());
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // super must run first, because it sets the base context that getDMAApplication later
        // reads through getBaseContext().
        super.attachBaseContext(base);
        // Any Throwable is logged and swallowed, so a failed lookup, injection or startup never
        // stops the service from attaching. If the lookup returns null, inject throws and the
        // field stays null. If inject or startup throws, the field keeps what the lookup returned.
        try {
            application = InjectingRef.getApplicationInstance(base);
            application.inject(this);
            application.startup();
        } catch (Throwable throwable) {
            BaseApplication.e("cannot init app:" + throwable);
        }
    }

    /**
     * Hands the runnable to the application's executor; if no application can be found, the
     * runnable is dropped after logging.
     */
    public void execute(Runnable runnable){
        try {
            getDMAApplication().execute(runnable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    /**
     * Scheduling happens in two stages. The application's delayed timer fires the wrapper, which
     * then submits the real runnable through execute and resolves the application again at that
     * moment. A lookup failure while scheduling prints a stack trace; a failure at fire time is
     * logged and the runnable is dropped.
     */
    public final void executeDelayed(final Runnable runnable, final long delay, final TimeUnit timeUnit) {
        try {
            getDMAApplication().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDMAApplication().execute(runnable);
                    } catch (IllegalStateAppNull illegalStateAppNull) {
                        BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
                    }
                }
            }, delay, timeUnit);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            illegalStateAppNull.printStackTrace();
        }
    }

    /**
     * On a missing application the runnable is dropped and only a stack trace is printed;
     * runOnUiThreadDelayed below does the same with a delay.
     */
    public void runOnUiThread(Runnable runnable){
        try {
            getDMAApplication().runOnUiThread(runnable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            illegalStateAppNull.printStackTrace();
        }
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        try {
            getDMAApplication().runOnUiThreadDelayed(runnable, delay, timeUnit);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            illegalStateAppNull.printStackTrace();
        }
    }

    /**
     * i and w use BaseApplication's static loggers, so they work without an application instance.
     * e, d and v need the instance and drop the message when it is missing. With only a Throwable,
     * its getMessage() is the text, and a null message is formatted as "null".
     */
    public void i(Throwable throwable) {
        BaseApplication.i(String.format("@%s %s", name, throwable.getMessage()), throwable);
    }

    public void i(String message) {
        BaseApplication.i(String.format("@%s %s", name, message));
    }

    public void i(String message, Throwable throwable) {
        BaseApplication.i(String.format("@%s %s", name, message), throwable);
    }

    public void e(Throwable throwable) {
        try {
            getDMAApplication().e(String.format("@%s %s", name, throwable.getMessage()), throwable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    public void e(String message) {
        try {
            getDMAApplication().e(String.format("@%s %s", name, message));
        } catch (IllegalStateAppNull illegalStateAppNull) {
            illegalStateAppNull.printStackTrace();
        }
    }

    public void e(String message, Throwable throwable) {
        try {
            getDMAApplication().e(String.format("@%s %s", name, message), throwable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            illegalStateAppNull.printStackTrace();
        }
    }

    public void d(Throwable throwable) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, throwable.getMessage()), throwable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    public void d(String message) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, message));
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    public void d(String message, Throwable throwable) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, message), throwable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    public void v(Throwable throwable) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, throwable.getMessage()), throwable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    public void v(String message) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, message));
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    public void v(String message, Throwable throwable) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, message), throwable);
        } catch (IllegalStateAppNull illegalStateAppNull) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalStateAppNull.toString());
        }
    }

    public void w(Throwable throwable) {
        BaseApplication.w(String.format("@%s %s", name, throwable.getMessage()), throwable);
    }

    public void w(String message) {
        BaseApplication.w(String.format("@%s %s", name, message));
    }

    public void w(String message, Throwable throwable) {
        BaseApplication.w(String.format("@%s %s", name, message), throwable);
    }

    /**
     * Returns the cached application, or looks it up from the base context and caches it. A lookup
     * that throws and a null result both end in IllegalStateAppNull, so callers never receive
     * null.
     */
    protected BaseApplication getDMAApplication() throws IllegalStateAppNull {
        if (application != null) {
            return application;
        }
        BaseApplication applicationInstance = null;
        try {
            applicationInstance = InjectingRef.getApplicationInstance(getBaseContext());
            this.application = applicationInstance;
        } catch (Throwable e) {
            throw new IllegalStateAppNull();
        }
        if (applicationInstance != null) {
            return applicationInstance;
        }
        throw new IllegalStateAppNull();
    }

}

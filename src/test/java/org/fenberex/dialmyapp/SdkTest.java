package org.fenberex.dialmyapp;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.stubs.backend.StubBackend;
import org.fenberex.dialmyapp.stubs.backend.StubCertificate;
import org.fenberex.dialmyapp.stubs.keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Plays the device and the host app for a test: a fresh process (the SDK's statics cleared), the
 * device keystore stand-in, the stub backend's certificate trusted and its host names set, the host
 * app's predefined profiles in place, and WorkManager running work synchronously.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * Static, so one backend serves every test in the JVM: it is started by the first test and
     * never closed here.
     */
    protected static StubBackend backend;
    protected Context context;

    @Before
    public void startDevice() throws Exception {
        // Clear the statics before anything looks up the SDK, so sdk() builds a fresh instance
        // instead of returning the previous test's.
        newProcess();
        context = RuntimeEnvironment.getApplication();
        if (backend == null) {
            // getResource(...).toURI() only makes a usable File when /backend is a plain directory
            // on the test classpath, not inside a jar.
            backend = StubBackend.start(new File(getClass().getResource("/backend").toURI()));
        }
        // Otherwise requests recorded by earlier tests would be found by requests() and
        // awaitRequest().
        backend.clearRequests();
        AndroidKeyStoreProvider.install();
        StubCertificate.trustOnDevice();
        // The HTTPS port is picked when the backend starts, so the host setting is built here
        // rather than stored in test data.
        String host = "api.dialmyapp.com:" + backend.httpsPort();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DMA_API_SERVER_HOST", host)
                .putString("DMA_STORAGE_SERVER_HOST", host)
                .putString("DMA_GA_SERVER_HOST", host)
                .putString("DMA_IVR_SERVER_HOST", host)
                .commit();
        FileUtils.copyURLToFile(getClass().getResource("/predefined.json"),
                new File(context.getFilesDir(), "dma.external.predefined.json"));
        // With SynchronousExecutor, enqueued work runs on the calling thread rather than in the
        // background.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** The SDK as a component starts it. */
    protected BaseApplication sdk() {
        return InjectingRef.getApplicationInstance(context);
    }

    /** Runs what the main looper has queued, including delayed posts due within the given time. */
    protected static void idleMain(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits for background work of the SDK (its executor threads) while keeping the main looper running. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // A timeout ends the wait without an exception, so the caller must check the outcome
        // afterwards.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Each Robolectric test is a new process: the SDK's process-wide singletons start empty. */
    private static void newProcess() throws Exception {
        // Each name must match a static field; a renamed field makes getDeclaredField throw
        // NoSuchFieldException and fails every test.
        clear(InjectingRef.class, "manager", null);
        clear(org.fenberex.dialmyapp.netconnection.NetConnection.class, "instance", null);
        clear(BaseApplication.class, "logger", null);
        clear(org.fenberex.dialmyapp.phone.OutgoingCallReceiver.class, "ifOutgoingCallsProcessing", false);
    }

    private static void clear(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The null target means static fields only; a value the field's type can't take makes
        // set() throw IllegalArgumentException.
        f.set(null, value);
    }
}

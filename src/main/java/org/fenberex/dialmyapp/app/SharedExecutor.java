package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's threads: a growing pool for background work (also Cordova's plugin thread pool), one
 * timer thread for delays and the main looper for UI work. A delayed task runs on the timer thread,
 * so callers hand it on to doExecute when it fires (BaseApplication.executeDelayed does).
 */
public class SharedExecutor {
    /**
     * This pool starts a thread whenever none is idle and reuses idle ones, with no upper bound on
     * the number of threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(threadFactory("DMA-worker-"));
    /**
     * A single thread runs every delayed task one at a time, so a long task here holds back all
     * later ones.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(threadFactory("DMA-timer-"));
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The (Context) form is the one InjectingRef.Manager creates singletons with; the threads need
     * no context.
     */
    public SharedExecutor(Context context) {
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * A failure of the task is logged; it does not reach the caller.
     */
    public void doExecute(final Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps a failing task, including one that throws an Error,
                // from escaping with only the thread's default handling.
                try {
                    runnable.run();
                } catch (Throwable t) {
                    BaseApplication.e("background task failed: " + Log.getStackTraceString(t));
                }
            }
        });
    }

    public void doExecuteDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        timer.schedule(runnable, delay, timeUnit);
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it (like
     * Activity.runOnUiThread).
     */
    public void runOnUiThread(Runnable runnable) {
        // Comparing loopers is what tells the main thread apart from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        // This always posts, even when called on the main thread. toMillis truncates, so a delay
        // under a millisecond becomes 0.
        uiHandler.postDelayed(runnable, timeUnit.toMillis(delay));
    }

    /**
     * Daemon threads, so the SDK's idle threads never keep a JVM (tests, launcher) alive.
     */
    private static ThreadFactory threadFactory(final String prefix) {
        // Each factory has its own counter, so workers are named DMA-worker-1, DMA-worker-2 and so
        // on, separately from the timer threads.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}

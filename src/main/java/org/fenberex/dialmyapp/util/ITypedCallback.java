package org.fenberex.dialmyapp.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Result callback. onSucceed delivers the value; onError reports a failure and, unless overridden,
 * only logs it.
 */
public abstract class ITypedCallback<T> {

    /**
     * Raw on purpose: it is passed where any ITypedCallback&lt;X&gt; is expected and ignores
     * whatever it is given.
     */
    @SuppressWarnings("rawtypes")
    public static final ITypedCallback NOOP = new ITypedCallback() {
        @Override
        public void onSucceed(Object result) {
        }
    };

    public abstract void onSucceed(T result);

    public void onError(int errorCode, String message) {
        BaseApplication.w("callback error " + errorCode + ": " + message);
    }

    /**
     * A callback that a thread can block on until the value or the error arrives. Only the first
     * answer counts; an error is logged and answers null, like a missing value.
     */
    public static class Await<T> extends ITypedCallback<T> {
        private final CountDownLatch answered = new CountDownLatch(1);
        private volatile T result;

        @Override
        public void onSucceed(T result) {
            // Checking and counting down under one lock makes the first answer final; any later
            // answer is ignored.
            synchronized (answered) {
                if (answered.getCount() > 0) {
                    // Set before countDown, so a thread released from await sees this value.
                    this.result = result;
                    answered.countDown();
                }
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            synchronized (answered) {
                if (answered.getCount() > 0) {
                    BaseApplication.w("awaited callback failed " + errorCode + ": " + message);
                    // result stays null, so await returns null, just as for a missing value.
                    answered.countDown();
                }
            }
        }

        /**
         * Blocks until onSucceed or onError and returns the value (null after onError). A null
         * timeout waits without limit. An expired timeout or an interrupt is thrown as
         * InterruptedIOException.
         */
        public T await(Long timeoutMillis) throws IOException {
            try {
                if (timeoutMillis == null) {
                    // With a null timeout this blocks forever if no answer ever comes.
                    answered.await();
                } else if (!answered.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    throw new InterruptedIOException("no answer within " + timeoutMillis + " ms");
                }
            } catch (InterruptedException e) {
                // Catching the exception cleared the interrupt flag, so it is set again for code
                // further up.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while waiting for an answer");
            }
            return result;
        }
    }
}

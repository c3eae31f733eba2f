/*
 * Runs one RetryableTask on a RichHandler and retries failed attempts with a doubling delay until
 * a try limit is passed. Each run of the single shared runnable counts a try and calls attempt. It
 * then either passes the result to onFinished, reposts itself, or calls onGiveUp.
 * RetryableException and other RuntimeExceptions lead to a retry; UnrecoverableException and any
 * other TaskException give up at once. The try count and the current delay belong to the instance,
 * so starting it twice makes both runs share them.
 */
package net.nortavan.logpush;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

final class RetryableExecution<T> {
    /**
     * With the defaults a task gets at most 9 attempts: the first, plus 8 retries after 2, 4, 8,
     * up to 256 seconds.
     */
    public static final int DEFAULT_MAX_RETRY = 8;
    public static final long DEFAULT_INITIAL_RETRY_DELAY = TimeUnit.SECONDS.toMillis(2);

    private static final String TAG = RetryableExecution.class.getSimpleName();

    private final AtomicInteger tries = new AtomicInteger(0);
    private final Runnable runnable;
    private final RetryableTask task;
    private final RichHandler handler;
    private final int maxRetry;
    /**
     * Doubled after each scheduled retry, so it always holds the delay for the next retry.
     */
    private long retryDelay;

    RetryableExecution(@NonNull RichHandler handler, @NonNull final RetryableTask<T> task) {
        this(handler, task, DEFAULT_MAX_RETRY, DEFAULT_INITIAL_RETRY_DELAY);
    }

    RetryableExecution(@NonNull RichHandler handler, @NonNull RetryableTask<T> task, int maxRetry, long retryDelay) {
        this.task = task;
        this.handler = handler;
        this.maxRetry = maxRetry;
        this.retryDelay = retryDelay;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Counted before attempt runs, so scheduleRetry sees a count that includes the try
                // that just failed.
                tries.incrementAndGet();
                try {
                    T result = task.attempt(handler);
                    callOnFinished(result, task);
                } catch (RetryableException e) {
                    scheduleRetry(e);
                } catch (UnrecoverableException e) {
                    callOnGiveUp(e, task);
                } catch (TaskException e) {
                    Logger.lib.e(TAG, "Unexpected TaskException", e);
                    callOnGiveUp(e, task);
                } catch (RuntimeException e) {
                    // Any other runtime failure is treated as transient and retried, the same as a
                    // RetryableException.
                    Logger.lib.i(TAG, "Exception occurred during attempt()", e);
                    scheduleRetry(e);
                }
            }
        };
    }

    public Runnable getRunnable() {
        return runnable;
    }

    boolean start() {
        // Returns false when the handler cannot accept the post, for example when its looper is
        // quitting.
        return handler.post(runnable);
    }

    boolean startDelayed(long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

//region private methods

    private static <T> void callOnFinished(T result, @NonNull RetryableTask<T> task) {
        // Exceptions from the callbacks are logged and not rethrown, so they neither reach the
        // looper nor start a retry.
        try {
            task.onFinished(result);
            Logger.lib.d(TAG, task.getName() + " finished");
        } catch (RuntimeException e) {
            Logger.lib.e("Failed to call onFinished()", e);
        }
    }

    private static <T> void callOnGiveUp(Exception e, @NonNull RetryableTask<T> task) {
        try {
            Logger.lib.i(TAG, "Give up", e);
            task.onGiveUp(e);
        } catch (RuntimeException e1) {
            Logger.lib.e(TAG, e1);
        }
    }

    private long nextDelay(long x) {
        return x * 2;
    }

    private void scheduleRetry(Exception e) {
        // With maxRetry 0 the first failure gives up, because tries is then 1. With 8, the failure
        // of try 9 is the first to give up.
        if (tries.get() > maxRetry) {
            Logger.lib.w(TAG, task.getName() + " was tried " + tries.get() + " times. Retry stopped.");
            callOnGiveUp(e, task);
        } else {
            Logger.lib.d(TAG, "Retry " + task.getName() + " in " + retryDelay + " msec");
            // Reposts the same runnable, so removing getRunnable() from the handler also cancels a
            // pending retry.
            handler.postDelayed(runnable, retryDelay);
            retryDelay = nextDelay(retryDelay);
        }
    }

//endregion
}

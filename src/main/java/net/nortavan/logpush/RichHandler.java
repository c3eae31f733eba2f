/*
 * An Android Handler with helpers for posting periodic runnables and RetryableTask executions on
 * its looper. Periodic work wraps the runnable in one that reposts itself after each run.
 * Retryable work wraps a task in a RetryableExecution and posts that execution's runnable. The
 * post helpers return the wrapper, or null when the post fails, and the wrapper is what a caller
 * must pass back to cancel the work.
 */
package net.nortavan.logpush;

import android.os.Handler;
import android.os.Looper;

import lombok.NonNull;

class RichHandler extends Handler {

    RichHandler(Looper looper) {
        super(looper);
    }

    /**
     * To stop the repeats, call removeCallbacks with the returned wrapper, not with the original
     * runnable.
     */
    Runnable createPeriodicRunnable(final @NonNull Runnable runnable, final long every) {
        if (runnable == null) throw new NullPointerException("runnable");
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Placed in finally, so the next run is scheduled even when runnable throws;
                    // the exception still propagates to the looper.
                    postDelayed(this, every);
                }
            }
        };
    }

    <T> RetryableExecution post(final RetryableTask<T> task) {
        // Same as postDelayed with zero delay: one try, with no retry.
        return postDelayed(task, 0);
    }

    // Runs without retry, after the given delay.
    <T> RetryableExecution postDelayed(final RetryableTask<T> task, long delayMillis) {
        // The initial retry delay of 0 is never used, since maxRetry 0 gives up at the first
        // failed try.
        return postRetryableTask(task, delayMillis, 0, 0L);
    }

    Runnable postPeriodically(@NonNull Runnable runnable, long every) {
        if (runnable == null) throw new NullPointerException("runnable");

        // The first run is posted with zero delay, and each later run follows `every` ms after the
        // previous one ends.
        return postPeriodically(runnable, every, 0);
    }

    Runnable postPeriodically(@NonNull Runnable runnable, long every, long delayMillis) {
        if (runnable == null) throw new NullPointerException("runnable");

        // For example, every = 60000 and delayMillis = 5000 run at about 5 s, then 60 s after each
        // run finishes, so run time adds to the period.
        Runnable periodicRunnable = createPeriodicRunnable(runnable, every);
        if (postDelayed(periodicRunnable, delayMillis)) {
            return periodicRunnable;
        } else {
            return null;
        }
    }

    <T> RetryableExecution postRetryableTask(final RetryableTask<T> task) {
        return postRetryableTask(task, 0);
    }

    <T> RetryableExecution postRetryableTask(final RetryableTask<T> task, long delayMillis) {
        // Uses the default limits: up to 8 retries, starting at 2 s.
        return postRetryableTask(task, delayMillis, RetryableExecution.DEFAULT_MAX_RETRY, RetryableExecution.DEFAULT_INITIAL_RETRY_DELAY);
    }

    <T> RetryableExecution postRetryableTask(@NonNull RetryableTask<T> retryableTask, long delayMillis, int maxRetry, long initialRetryDelay) {
        if (retryableTask == null) throw new NullPointerException("retryableTask");

        RetryableExecution retryableExecution = new RetryableExecution<>(this, retryableTask, maxRetry, initialRetryDelay);
        if (retryableExecution.startDelayed(delayMillis)) {
            return retryableExecution;
        } else {
            return null;
        }
    }

    <T> void removeRetryableExecutions(@NonNull RetryableExecution<T> retryableExecution) {
        if (retryableExecution == null) throw new NullPointerException("retryableExecution");

        // Removes only pending posts of this execution's runnable; an attempt already running is
        // not interrupted.
        removeCallbacks(retryableExecution.getRunnable());
    }
}

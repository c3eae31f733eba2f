package net.nortavan.logpush;

/**
 * Runs on a RichHandler through RetryableExecution. Exactly one of onFinished or onGiveUp is
 * called; onGiveUp also when retries run out.
 */
abstract class RetryableTask<T> {
    /**
     * The actual task defined by users.
     *
     * @return The object passed to onFinished().
     * @throws RetryableException If the task had an expected error and needs to be retried, this exception should be thrown.
     */
    abstract T attempt(RichHandler handler) throws RetryableException, UnrecoverableException;

    /**
     * Called when attempt() has returned without an exception.
     *
     * @param object The object returned by attempt()
     */
    void onFinished(T object) { }

    /**
     * Called when attempt() threw an exception that is not retried, or the retries ran out.
     */
    void onGiveUp(Throwable e) { }

    /**
     * Used only in log messages.
     */
    abstract String getName();
}

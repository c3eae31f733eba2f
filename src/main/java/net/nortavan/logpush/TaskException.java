package net.nortavan.logpush;

/**
 * A taskable exception.
 * This exception is a superclass of {@link UnrecoverableException}.
 */
abstract class TaskException extends Exception {
    /**
     * Package-private so that only classes in this package create subclasses.
     */
    TaskException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

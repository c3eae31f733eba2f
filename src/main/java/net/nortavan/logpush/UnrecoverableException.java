/*
 * A concrete TaskException with three constructors; each passes null for whichever of message or
 * cause it is not given.
 */
package net.nortavan.logpush;

/**
 * An unrecoverable taskable exception.
 */
class UnrecoverableException extends TaskException {
    UnrecoverableException(String detailMessage) {
        super(detailMessage, null);
    }

    UnrecoverableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    UnrecoverableException(Throwable throwable) {
        super(null, throwable);
    }
}

/*
 * Marks a task failure that RetryableExecution answers by scheduling another attempt instead of
 * giving up.
 */
package net.nortavan.logpush;

class RetryableException extends TaskException {
    RetryableException(String message) { this(message, null); }
    RetryableException(String message, Throwable cause) { super(message, cause); }
    RetryableException(Throwable cause) { this(null, cause); }
}

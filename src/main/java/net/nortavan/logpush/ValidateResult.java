package net.nortavan.logpush;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Validation result of tag name or value.
 */
@Value
@AllArgsConstructor
final class ValidateResult {

    private static final String TAG = ValidateResult.class.getSimpleName();

    /**
     * At most one of warning and fatal is set; string is null only when fatal is set.
     */
    private String string, warning, fatal;

    static ValidateResult fatal(String failureMessage) {
        return new ValidateResult(null, null, failureMessage);
    }

    static ValidateResult ok(String validValue) {
        return new ValidateResult(validValue, null, null);
    }

    static ValidateResult warn(String validValue, String warnMessage) {
        return new ValidateResult(validValue, warnMessage, null);
    }

    /**
     * A result counts as fatal only when it has a failure message.
     */
    boolean isFatal() {
        return fatal != null;
    }

    /**
     * Obtains valid tag value, or throws exception.
     * If valid value contains warning, then write warning log.
     * @return valid value if result is not fatal, otherwise throws exception
     */
    String getStringOrThrowException() {
        // Failures become IllegalArgumentException, so bad tag input reaches the caller as an
        // unchecked exception.
        if (this.isFatal()) {
            throw new IllegalArgumentException(fatal);
        } else {
            if (warning != null) {
                // Warnings go to the user log and the value is still returned, for example a value
                // trimmed to 128 chars.
                Logger.user.w(TAG, warning);
            }
            return this.string;
        }
    }
}

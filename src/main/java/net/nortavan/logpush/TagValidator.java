package net.nortavan.logpush;

import java.util.regex.Pattern;

import lombok.NonNull;

/**
 * Tag validation.
 */
final class TagValidator {
    private TagValidator() {
    }

    /**
     * The star allows the empty string; the length check above it rejects that case.
     */
    static final Pattern namePattern = Pattern.compile("[a-zA-Z0-9_]*");

    /**
     * Validates tag name.
     * @param name tag name to validate
     * @return validation result
     */
    static ValidateResult validateName(@NonNull String name) {
        // Empty names are caught here before the pattern, which would otherwise accept them.
        if (name.length() <= 0) {
            return ValidateResult.fatal("Tag name must not be empty");
        }
        // The limit counts Java chars, so a name of exactly 64 chars passes.
        if (name.length() > 64) {
            return ValidateResult.fatal("Tag name exceeds the size limit (64 chars)");
        }
        if (!namePattern.matcher(name).matches()) {
            return ValidateResult.fatal("Tag name contains invalid character(s). " +
                    "Valid characters are a-z, A-Z, 0-9 and _.");
        }
        return ValidateResult.ok(name);
    }

    /**
     * Verifies tag string value.
     * @param stringValue tag string value to validate
     * @return verification result
     */
    static ValidateResult validateValue(@NonNull String stringValue) {
        // Values over 128 chars are cut to 128 with a warning, not rejected; an empty value is
        // accepted.
        if (stringValue.length() > 128) {
            final String warning = "Tag value exceeds the size limit (128 chars). " +
                    "Overflow chars are trimmed. " +
                    "Specified value: " + stringValue;
            // The warning text holds the full untrimmed value, so it can be long.
            return ValidateResult.warn(stringValue.substring(0, 128), warning);
        }
        return ValidateResult.ok(stringValue);
    }
}

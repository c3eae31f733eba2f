/*
 * Immutable HTTP status code and non-null body, with checks that classify the code by its hundreds
 * digit, e.g. 503 / 100 == 5 is a server error.
 */
package net.nortavan.logpush;

import lombok.NonNull;
import lombok.Value;

@Value
final class HttpResponse {
    private final int code;
    @NonNull private final String body;

    boolean isServerError() { return code / 100 == 5; }
    boolean isClientError() { return code / 100 == 4; }
    boolean isOk() { return code / 100 == 2; }
}

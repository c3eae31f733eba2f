/*
 * Immutable configuration built from LogPushParams; Lombok generates private final fields, getters
 * and a constructor that rejects null for every @NonNull field. Both listeners may be null.
 */
package net.nortavan.logpush;

import android.content.Context;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Global settings.
 */
@Value
@AllArgsConstructor
final class Settings {

    public static final String DEFAULT_BASE_URL = "https://api.vendor.example";

    @NonNull Context context;
    @NonNull String baseUrl, applicationId, secretKey, senderId;
    @NonNull LPEnvironment environment;
    OnGetTokenListener onGetTokenListener;
    OnErrorTokenListener onErrorTokenListener;

    Settings(LogPushParams params) {
        // Keeps the application context rather than the activity, and substitutes DEFAULT_BASE_URL
        // only when the params give a null base URL.
        this(params.getActivity().getApplicationContext(),
                params.getBaseUrl() == null ? DEFAULT_BASE_URL : params.getBaseUrl(),
                params.getApplicationId(), params.getSecretKey(), params.getSenderId(),
                params.getEnvironment(), params.getOnGetTokenListener(), params.getOnErrorTokenListener());
    }

}

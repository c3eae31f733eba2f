/*
 * Caches an issued token in Preferences together with the settings it was issued under, so token
 * issuance can be skipped. saveTokenWithSettings records the token, the current time, the app's
 * last-modified value, application id, environment and sender id. existsToken later compares those
 * stored values with the current settings.
 */
package net.nortavan.logpush;

import android.content.Context;

import lombok.NonNull;

/**
 * A token cache to do or skip token issuance.
 */
final class TokenStore {
    /**
     * Token invalidation period.
     * Application ignores token cache if this period has passed after local token last updated.
     */
    public static final long TOKEN_INVALIDATION_MILLIS = 1000 * 60 * 60 * 24;

    private static final String TAG = TokenStore.class.getSimpleName();

    private final Preferences pref;

    TokenStore(Context context) {
        this.pref = new Preferences(context);
    }

    /**
     * Removes only the token key; the other stored fields stay.
     */
    public void clearToken() {
        pref.remove("token");
    }

    /**
     * The cache counts only if every stored value still matches. The check fails if the app's
     * last-modified value differs, or if 24 h (86,400,000 ms) have passed. For example, a token
     * saved at T is still valid at T+86,399,999 but not at T+86,400,000. An unsaved timestamp
     * reads as -1, so the deadline is already past. It also fails if the id, environment or sender
     * differ, or if no token is stored.
     */
    public boolean existsToken(@NonNull Settings settings) {
        long appLastModified = ApplicationInfoUtil.getLastModified(settings.getContext().getApplicationInfo());
        return appLastModified == this.loadAppLastModified()
                && System.currentTimeMillis() < this.loadTokenSavedAt() + TOKEN_INVALIDATION_MILLIS
                && settings.getApplicationId().equals(this.loadApplicationId())
                && settings.getEnvironment().equals(this.loadEnvironment())
                && settings.getSenderId().equals(this.loadSenderId())
                && this.loadToken() != null;
    }

    public long loadAppLastModified() {
        return pref.getLong("appLastModified", -1);
    }

    public String loadApplicationId() {
        return pref.getString("applicationId");
    }

    public LPEnvironment loadEnvironment() {
        return pref.getEnum("environment", LPEnvironment.class);
    }

    public String loadSenderId() {
        return pref.getString("senderId");
    }

    public String loadToken() {
        return pref.getString("token");
    }

    public long loadTokenSavedAt() {
        return pref.getLong("tokenSavedAt", -1);
    }

    public void saveAppLastModified(long lastModified) {
        pref.putLong("appLastModified", lastModified);
    }

    public void saveApplicationId(String applicationId) {
        pref.putString("applicationId", applicationId);
    }

    public void saveEnvironment(LPEnvironment environment) {
        pref.putEnum("environment", environment);
    }

    public void saveSenderId(String senderId) {
        pref.putString("senderId", senderId);
        Logger.lib.i(TAG, "senderId saved: " + senderId);
    }

    public void saveToken(String token) {
        pref.putString("token", token);
        Logger.lib.i(TAG, "token saved");
    }

    public void saveTokenSavedAt(long tokenSavedAt) {
        pref.putLong("tokenSavedAt", tokenSavedAt);
    }

    /**
     * Writes exactly the values existsToken compares, so a token is reused only under the same app
     * install state, settings and 24-hour window starting now.
     */
    public void saveTokenWithSettings(@NonNull String token, @NonNull Settings settings) {
        this.saveAppLastModified(ApplicationInfoUtil.getLastModified(settings.getContext().getApplicationInfo()));
        this.saveTokenSavedAt(System.currentTimeMillis());
        this.saveApplicationId(settings.getApplicationId());
        this.saveEnvironment(settings.getEnvironment());
        this.saveSenderId(settings.getSenderId());
        this.saveToken(token);
    }

}

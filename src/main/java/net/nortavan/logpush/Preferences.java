/*
 * Wraps the app-private SharedPreferences file named by NAME, giving typed get and put helpers for
 * the key constants below. Enums are stored as their constant name strings and read back by name.
 * Every write goes through apply(), which commits to disk in the background.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.SharedPreferences;

final class Preferences {
    public static final String NAME = "LogPushSDK";
    private static final String TAG = Preferences.class.getSimpleName();

    public static final String TOKEN_KEY = "token";
    public static final String TOKEN_SAVED_AT = "tokenSavedAt";
    public static final String APPLICATION_ID_KEY = "applicationId";
    public static final String ENVIRONMENT_ID_KEY = "environment";
    public static final String SENDER_ID_KEY = "senderId";
    public static final String FEATURE_LAST_SENT_KEY = "featureLastSent";
    public static final String APP_LAST_MODIFIED = "appLastModified";

    private final SharedPreferences pref;

    Preferences(Context context) {
        pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    <T extends Enum<T>> T getEnum(String key, Class<T> tClass) {
        // A missing key gives null here, so a caller gets null rather than an exception.
        String str = getString(key);
        if (str == null) {
            return null;
        }
        try {
            // valueOf throws if the stored text matches no constant of tClass, for example after a
            // constant is renamed; that is logged and turned into null.
            return Enum.valueOf(tClass, str);
        } catch (RuntimeException e) {
            Logger.lib.e(TAG, e);
            return null;
        }
    }

    long getLong(String key, long defaultValue) {
        return pref.getLong(key, defaultValue);
    }

    String getString(String key) {
        return pref.getString(key, null);
    }

    <T extends Enum<T>> void putEnum(String key, T enumValue) {
        // Stores name() rather than ordinal(), so reordering constants keeps stored values
        // readable; a null enumValue throws here.
        putString(key, enumValue.name());
    }

    void putLong(String key, long value) {
        pref.edit().putLong(key, value).apply();
    }

    void putString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    void remove(String key) {
        pref.edit().remove(key).apply();
    }
}

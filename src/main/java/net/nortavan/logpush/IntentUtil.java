/*
 * Opens a URI in whichever activity handles ACTION_VIEW for it, starting from any context.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import lombok.NonNull;

class IntentUtil {
    private static final String TAG = IntentUtil.class.getSimpleName();

    static void openUrl(@NonNull Context context, @NonNull Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed when the context is not an activity, e.g. a receiver or a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void openUrl(@NonNull Context context, @NonNull String uri) {
        Uri realUri = Uri.parse(uri);
        openUrl(context, realUri);
    }

    static void tryOpenUrl(@NonNull Context context, @NonNull String uri) {
        try {
            openUrl(context, uri);
        } catch (RuntimeException e) {
            Logger.user.i(TAG, "Failed to open url: " + uri + ", " + e.getMessage());
        }
    }
}

/*
 * Retryable task that obtains a push registration token for the sender in Settings. If TokenStore
 * already holds a token for these settings, that token is loaded and returned. Otherwise a new
 * token is requested from InstanceID, and a SendTokenTask is posted on the given RichHandler to
 * send it to the server. An IOException from the request is rethrown as RetryableException, and
 * onFinished and onGiveUp forward the token or the final error to the optional callbacks.
 */
package net.nortavan.logpush;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import lombok.NonNull;

final class GetTokenTask extends RetryableTask<String> {
    private static final String TAG = GetTokenTask.class.getSimpleName();

    private final Settings settings;

    private final Function1<String, Void> onFinishedFunc;
    private final Function1<Throwable, Void> onGiveUpFunc;

    GetTokenTask(@NonNull Settings settings) {
        // Without callbacks, onFinished and onGiveUp do nothing.
        this(settings, null, null);
    }

    GetTokenTask(@NonNull Settings settings,
                 Function1<String, Void> onFinishedFunc,
                 Function1<Throwable, Void> onGiveUpFunc) {
        this.settings = settings;
        this.onFinishedFunc = onFinishedFunc;
        this.onGiveUpFunc = onGiveUpFunc;
    }

    private static String getGCMToken(Context context, String senderId) throws IOException {
        // GCM SDKに登録トークンの取得を依頼
        Logger.lib.v(TAG, "Start getToken()");
        InstanceID instanceID = InstanceID.getInstance(context);
        // getToken blocks while it contacts the service and throws IOException on failure.
        String token = instanceID.getToken(senderId, "GCM");
        Logger.lib.d(TAG, "Got token from InstanceID: " + token);
        return token;
    }

    @Override
    public String attempt(RichHandler handler) throws RetryableException {
        try {
            Context context = settings.getContext();
            String senderId = settings.getSenderId();
            TokenStore store = new TokenStore(context);

            String token;

            // A stored token skips both the InstanceID request and the server upload, so only a
            // freshly fetched token is ever sent.
            if (store.existsToken(settings)) {
                Logger.lib.v(TAG, "Token for " + settings + " is found. Skipped to try to ask GCM.");
                token = store.loadToken();
            } else {
                // GCMにトークン取得依頼
                token = getGCMToken(context, senderId);
                // ServerへTokenを送信
                SendTokenTask sendTokenTask = new SendTokenTask(store, settings, token);
                // The send is posted rather than run inline, so attempt returns the new token
                // without waiting for the upload.
                handler.postRetryableTask(sendTokenTask);
            }

            return token;
        } catch (IOException e) {
            Logger.lib.i(TAG, "Failed to getToken()", e);
            throw new RetryableException(e);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    void onFinished(String result) {
        if (onFinishedFunc != null) {
            onFinishedFunc.apply(result);
        }
    }

    @Override
    void onGiveUp(Throwable e) {
        if (onGiveUpFunc != null) {
            onGiveUpFunc.apply(e);
        }
    }
}

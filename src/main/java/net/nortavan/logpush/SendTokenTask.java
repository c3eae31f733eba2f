/*
 * Registers the token with the server at baseUrl/device, sending it with the settings fields. On
 * success it saves the token together with the settings through TokenStore. It then posts a
 * retryable SendTagTask with a new LPDbAdapter, so pending tags go out only after registration
 * succeeds.
 */
package net.nortavan.logpush;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

final class SendTokenTask extends PostJsonTask {
    private static final String TAG = SendTokenTask.class.getSimpleName();

    private final Settings settings;
    private final String token;
    private final TokenStore store;

    /**
     * All three arguments are required; a null is rejected here at construction, not later on the
     * handler thread.
     */
    SendTokenTask(@NonNull TokenStore store, @NonNull Settings settings, @NonNull String token) {
        if (store == null) throw new NullPointerException("store");
        if (settings == null) throw new NullPointerException("settings");
        if (token == null) throw new NullPointerException("token");

        this.store = store;
        this.settings = settings;
        this.token = token;
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        JSONObject json = new JSONObject();
        JsonUtil.append(json, settings);
        json.put("token", token);
        return json;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/device");
    }

    @Override
    protected void onSuccess(RichHandler handler, HttpResponse res) {
        // The token is stored only here, after the server has accepted it.
        store.saveTokenWithSettings(token, settings);

        // Send Tags
        handler.postRetryableTask(new SendTagTask(settings, token, new LPDbAdapter(settings.getContext())));
    }
}

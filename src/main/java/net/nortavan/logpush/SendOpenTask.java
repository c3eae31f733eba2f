/*
 * Posts an open event to baseUrl/device/open with the settings fields plus two values fixed at
 * construction, token and pushToken. The JSON is rebuilt from these values on each genJson call.
 */
package net.nortavan.logpush;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class SendOpenTask extends PostJsonTask {
    private static final String TAG = SendOpenTask.class.getSimpleName();

    private final Settings settings;
    private final String token;
    private final String pushToken;

    SendOpenTask(Settings settings, String token, String pushToken) {
        this.settings = settings;
        this.token = token;
        this.pushToken = pushToken;
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        JSONObject json = new JSONObject();
        JsonUtil.append(json, settings);
        json.put("token", token);
        // A null pushToken leaves the key out, because Android's JSONObject.put drops keys whose
        // value is null.
        json.put("pushToken", pushToken);

        return json;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/device/open");
    }
}

/*
 * Uploads pending tag changes from LPDbAdapter to baseUrl/device/tag in batches. genJson reads one
 * QueryResult batch, keeps it in a field, and returns null when the batch is empty. Otherwise it
 * sends the settings fields, the tags to set, the names to delete and the token. After a success,
 * or after a client-error response, stored changes up to the batch's last id are cleared. A full
 * batch then posts a fresh SendTagTask so the rest follow.
 */
package net.nortavan.logpush;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SendTagTask extends PostJsonTask {
    private static final String TAG = SendTagTask.class.getSimpleName();

    private Settings settings;
    private String token;
    private LPDbAdapter mDbAdapter;
    /**
     * Set by genJson and read by onSuccess and postJson; it stays null until genJson has run.
     */
    private QueryResult result;

    SendTagTask(Settings settings, String token, LPDbAdapter mDbAdapter) {
        this.settings = settings;
        this.token = token;
        this.mDbAdapter = mDbAdapter;
    }

    private static JSONArray buildDeleteTagsJson(Set<String> deleteTags) {
        return new JSONArray(deleteTags);
    }

    private static JSONArray buildTagsJson(Map<String, Object> tags) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            JSONObject json = new JSONObject();
            json.put("name", entry.getKey());

            // A Date becomes a nested object holding milliseconds: a date of 1500 ms gives
            // {"name":n,"value":{"dateTime":1500}}. Other values are put directly.
            if (entry.getValue() instanceof Date) {
                JSONObject dateTime = new JSONObject();
                dateTime.put("dateTime", ((Date)entry.getValue()).getTime());
                json.put("value", dateTime);
            } else {
                json.put("value", entry.getValue());
            }

            jsonArray.put(json);
        }

        return jsonArray;
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        JSONObject json = null;
        // The store is queried again on every genJson, so a retried attempt also picks up changes
        // saved in the meantime.
        result = mDbAdapter.query();
        if (result.isEmpty()) {
            Logger.lib.d(TAG, "tags are empty. Skip sending");
            return json;
        }

        Logger.lib.v(TAG, "result: " + result);

        json = new JSONObject();
        JsonUtil.append(json, settings);
        json.put("tags", buildTagsJson(result.getTags()));
        json.put("deleteTagNames", buildDeleteTagsJson(result.getDeleteTags()));
        json.put("token", token);

        return json;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/device/tag");
    }

    @Override
    protected void onSuccess(RichHandler handler, HttpResponse res) {
        // Clears stored changes up to the last id of the batch that was just sent.
        mDbAdapter.clearUntil(result.getLastId());
        // Posted right away with the default retry limits, so the next batch goes out without
        // waiting for another trigger.
        if (result.isFull()) {
            // Some tags may not be sent.
            // Addresses the unsent tag immediately.
            handler.postRetryableTask(new SendTagTask(settings, token, mDbAdapter));
        }
    }

    @Override
    protected HttpResponse postJson(URL url, JSONObject data) throws IOException {
        HttpResponse res = super.postJson(url, data);
        // On a client error the batch is cleared as well, so the same rejected data is not sent
        // again. The null check covers a postJson call made before genJson has set result.
        if (res.isClientError() && result != null) {
            mDbAdapter.clearUntil(result.getLastId());
        }
        return res;
    }
}

/*
 * Posts an error report as JSON to the fixed ERROR_URL. The report adds OS version, device name
 * and three memory figures from Debug.MemoryInfo to the given error text. Unlike the other Send
 * tasks it takes no settings or token.
 */
package net.nortavan.logpush;

import android.os.Debug;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class SendErrorTask extends PostJsonTask {
    public static final String ERROR_URL = "https://push-api.example/error";
    private static final String TAG = SendErrorTask.class.getSimpleName();

    private final String error;

    SendErrorTask(String error) {
        this.error = error;
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Android's JSONObject.put drops the key when the value is null, so a null error sends no
        // "error" field.
        json.put("error", error);
        json.put("os", "Android");
        json.put("osVersion", DeviceInfo.getOsVersion());
        json.put("name", DeviceInfo.getDeviceName());
        // Filled when genJson runs, so the figures describe memory at the moment the report is
        // built; Debug memory values are in kilobytes.
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        json.put("totalMemory", memoryInfo.getTotalPss());
        json.put("usedMemory", memoryInfo.getTotalPrivateDirty());
        json.put("maxMemory", memoryInfo.getTotalSharedDirty());

        return json;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(ERROR_URL);
    }
}

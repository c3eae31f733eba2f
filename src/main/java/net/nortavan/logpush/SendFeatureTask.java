/*
 * Sends device feature data to baseUrl/device/feature at most once a day. genJson returns null
 * when no more than a day has passed since the last recorded success, when ad tracking is limited,
 * or when Play services is unavailable. Otherwise it combines the settings fields, the stored
 * token and a data object holding the advertising id and app and OS details. onSuccess records the
 * send time in Preferences, and the next isTimeToSend reads that time.
 */
package net.nortavan.logpush;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class SendFeatureTask extends PostJsonTask {

    private static final String TAG = SendFeatureTask.class.getSimpleName();
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long INTERVAL = TimeUnit.DAYS.toMillis(1);

    private Settings settings;

    SendFeatureTask(Settings settings) {
        this.settings = settings;
    }

    private boolean isTimeToSend() {
        long now = System.currentTimeMillis();
        Preferences pref = new Preferences(settings.getContext());
        // The default 0 means no send has been recorded, so the first check is always due.
        long previousSent = pref.getLong(Preferences.FEATURE_LAST_SENT_KEY, 0);

        // The comparison is strict. With previousSent 1000 and now 86401000 the gap is exactly one
        // day, so it is not yet time. A clock moved backwards gives a negative gap, which also
        // means not yet.
        boolean isTimeToSend = (now - previousSent) > INTERVAL;
        Logger.lib.v(TAG, "previousSent: " + previousSent + ", now: " + now + ", isTimeToSend: " + isTimeToSend);
        return isTimeToSend;
    }

    @Override
    protected JSONObject genJson() throws JSONException {
        JSONObject json = null;

        if (!isTimeToSend()) {
            Logger.lib.d(TAG, "Not time to send");
            return json;
        }

        Context context = settings.getContext();
        TokenStore tokenStore = new TokenStore(context);
        String token = tokenStore.loadToken();
        // A token must already be stored before features can be sent.
        if (token == null) {
            throw new RuntimeException("Token is null");
        }

        AdvertisingIdClient.Info info;
        try {
            // A blocking call, so it must not run on the main thread; it runs on the handler's
            // thread here.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesRepairableException ex) {
            throw new RuntimeException(ex);
        } catch (GooglePlayServicesNotAvailableException ex) {
            return json;
        }
        // Because no send time is saved, the opt-out is checked again on the next run.
        if (info.isLimitAdTrackingEnabled()) {
            Logger.lib.i(TAG, "AdTracking is limited. abort Sending device tags.");
            return json;
        }

        // Looks up the string resource app_name by name. A result of 0 means none exists, so
        // appName stays null and put leaves that key out.
        int descriptionId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        String appName = null;
        if (descriptionId != 0) {
            appName = context.getResources().getString(descriptionId);
        }

        json = new JSONObject();
        JsonUtil.append(json, settings);
        json.put("token", token);

        JSONObject featureJson = new JSONObject();
        featureJson.put("advertisingId", info.getId());
        // Milliseconds since the epoch, taken when the JSON is built.
        featureJson.put("collectedAt", System.currentTimeMillis());
        featureJson.put("appName", appName);
        featureJson.put("appId", context.getPackageName());
        featureJson.put("osLanguage", DeviceInfo.getOsLanguage());
        featureJson.put("osTimezone", DeviceInfo.getOsTimeZone());
        featureJson.put("osVersion", DeviceInfo.getOsVersion());
        featureJson.put("deviceName", DeviceInfo.getDeviceName());
        json.put("data", featureJson);

        return json;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(settings.getBaseUrl() + "/device/feature");
    }

    @Override
    protected void onSuccess(RichHandler handler, HttpResponse res) {
        // Records the time of the successful response, not the collection time, and this time
        // starts the next one-day wait.
        long now = System.currentTimeMillis();
        Preferences pref = new Preferences(settings.getContext());
        pref.putLong(Preferences.FEATURE_LAST_SENT_KEY, now);
    }
}

/*
 * Writes the application ID, secret key, environment name and platform into a JSON object in place
 * and returns the same object for chaining.
 */
package net.nortavan.logpush;

import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtil {
  private JsonUtil() {}
  private static final String TAG = JsonUtil.class.getSimpleName();

  static JSONObject append(@NonNull JSONObject json, @NonNull Settings settings) throws JSONException {
    String environment = getEnvironmentString(settings.getEnvironment());
    json.put("applicationId"  , settings.getApplicationId());
    json.put("secretKey"      , settings.getSecretKey()    );
    json.put("environment"    , environment            );
    json.put("platform"       , "Android");
    return json;
  }

  private static String getEnvironmentString(LPEnvironment environment) throws JSONException {
    // Maps the enum to its lowercase wire name. Any other value becomes a JSONException, so
    // callers handle it along with the other JSON errors.
    switch (environment) {
    case Development: return "development";
    case Production: return "production";
    default: throw new JSONException("Unexpected environment: " + environment);
    }
  }

}

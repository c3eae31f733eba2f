/*
 * Turns the "logpush" extra of an intent or bundle, a JSON string, into an immutable value holding
 * the message, push token, launch URL, big picture URL and custom JSON object. The Intent overload
 * passes the intent's extras to the Bundle overload. That overload returns null when the intent,
 * bundle or extra is missing, when the JSON is invalid, or when push_token cannot be read. Each
 * other field falls back to null on its own.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * LogPush extra data containing message, push token, launch URL, big picture URL and custom field.
 *
 * @see LogPush#onNewIntent(Intent)
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
final class LPMessage {

  private static final String TAG = LPMessage.class.getSimpleName();

  @Nullable
  @Getter
  private final String message;

  @Nullable
  @Getter
  private final String pushToken;

  @Nullable
  @Getter
  private final String launchUrl;

  @Nullable
  @Getter
  private final String bigPictureUrl;

  @Nullable
  @Getter
  private final JSONObject customField;

  /**
   * Returns the named value, or orElseValue when org.json throws for that key, for example when it
   * is missing, so one bad field does not fail the whole parse.
   */
  @Nullable
  @CheckResult
  private static String getString(JSONObject object, String name, @Nullable String orElseValue) {
    try {
      return object.getString(name);
    } catch (JSONException exception) {
      Logger.lib.d(TAG, "Failed to get " + name + ": " + object);
      return orElseValue;
    }
  }

  @Nullable
  @CheckResult
  static LPMessage parse(@Nullable Intent intent) {
    if (intent == null) {
      Logger.lib.v(TAG, "parse() intent is null");
      return null;
    }

    return parse(intent.getExtras());
  }

  @Nullable
  @CheckResult
  static LPMessage parse(@Nullable Bundle bundle) {
    if (bundle == null) {
      Logger.lib.v(TAG, "parse() bundle is null");
      return null;
    }

    String logpushString = bundle.getString("logpush");
    if (logpushString == null) {
      Logger.lib.v(TAG, "parse() logpush is null");
      return null;
    }

    // Only an unparsable JSON string reaches the outer catch; field-level failures are handled
    // inside.
    try {
      JSONObject object = new JSONObject(logpushString);

      String pushToken = getString(object, "push_token", null);
      String message = getString(object, "message", null);
      String launchUrl = getString(object, "launch_url", null);
      String bigPictureUrl = getString(object, "big_picture_url", null);
      JSONObject customField = null;

      // custom_field is optional: if it is missing or is not an object, it stays null and parsing
      // goes on.
      try {
        customField = object.getJSONObject("custom_field");
      } catch (JSONException exception) {
        Logger.lib.v(TAG, "Failed to parse custom_field: " + object.toString());
      }

      // The push token is the one required field, so {"message":"hi"} parses but still yields
      // null.
      if (pushToken != null) {
        LPMessage lpMessage = new LPMessage(message, pushToken, launchUrl, bigPictureUrl, customField);
        Logger.lib.v(TAG, "parsed: " + lpMessage);

        return lpMessage;
      }
    } catch (JSONException exception) {
      Logger.lib.i(TAG, "logpush key has an invalid JSON: " + logpushString, exception);
      exception.printStackTrace();
    }

    return null;
  }
}

package net.nortavan.logpush;

import android.content.Intent;

import java.util.Date;

/**
 * The library's entry points for an app: tags, the device token and push opens.
 *
 * @see LogPushSDK#initialize(LogPushParams)
 */
public interface LogPush {

  /**
   * Of a set and a delete for the same name, the later one wins.
   */
  LogPush deleteTag(String name);

  /**
   * Sends the stored tags now instead of waiting for the next periodic send.
   */
  LogPush flush();

  String getToken();

  /**
   * Handles the LogPush message an intent carries, e.g. the one a notification tap opens the app
   * with.
   */
  void onNewIntent(Intent intent);

  LogPush setDeviceTags();

  /**
   * Invalid names throw IllegalArgumentException, e.g. empty, over 64 characters, with "-" or
   * non-ASCII letters.
   */
  LogPush setTag(String name);

  LogPush setTag(String name, double value);

  LogPush setTag(String name, long value);

  LogPush setTag(String name, String value);

  LogPush setTag(String name, Date value);

  LogPush setTagWithCurrentTime(String name);
}

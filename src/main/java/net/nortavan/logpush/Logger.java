/*
 * Wraps android.util.Log with an adjustable threshold and a tag prefix. Two shared instances
 * exist: user, for messages aimed at apps using the library, and lib, for internal messages. Each
 * level method writes only when shouldLog passes, and every tag gets the "LogPush-" prefix.
 */
package net.nortavan.logpush;

import android.util.Log;

import lombok.NonNull;

public final class Logger {
  static final String TAG_PREFIX = "LogPush-";

  /**
   * Logger for messages meant for users of the library.
   */
  public static final Logger user = new Logger(LogLevel.Info);

  /**
   * Logger for the library's internal messages.
   */
  public static final Logger lib = new Logger(LogLevel.None);

  @NonNull
  private LogLevel level;

  private Logger(final LogLevel level) {
    this.level = level;
  }

  /**
   * For example, the tag "Network" is written as "LogPush-Network".
   */
  private String getTag(final String originalTag) {
    return TAG_PREFIX + originalTag;
  }

  /**
   * A message is written when the logger's level number is at most the message level's number.
   * Equal levels pass, and raising the level through setLevel hides lower-numbered messages.
   */
  private boolean shouldLog(final LogLevel level) {
    return this.level.getN() <= level.getN();
  }

  void d(final String tag, final String msg) {
    if (shouldLog(LogLevel.Debug)) Log.d(getTag(tag), msg);
  }

  void d(final String tag, final String msg, final Exception e) {
    if (shouldLog(LogLevel.Debug)) Log.d(getTag(tag), msg, e);
  }

  /**
   * Delegates with an empty message, so only the exception and its stack trace carry information.
   */
  void e(final String tag, final Exception e) {
    e(tag, "", e);
  }

  void e(final String tag, final String msg) {
    if (shouldLog(LogLevel.Error)) Log.e(getTag(tag), msg);
  }

  void e(final String tag, final String msg, final Exception e) {
    if (shouldLog(LogLevel.Error)) Log.e(getTag(tag), msg, e);
  }

  @NonNull
  public LogLevel getLevel() {
    return level;
  }

  void i(final String tag, final String msg) {
    if (shouldLog(LogLevel.Info)) Log.i(getTag(tag), msg);
  }

  void i(final String tag, final String msg, final Exception e) {
    if (shouldLog(LogLevel.Info)) Log.i(getTag(tag), msg, e);
  }

  /**
   * Rejects null explicitly, since shouldLog would otherwise fail on the next log call.
   */
  public void setLevel(@NonNull final LogLevel level) {
    if (level == null) {
      throw new NullPointerException("level");
    }
    this.level = level;
  }

  void v(final String tag, final String msg) {
    if (shouldLog(LogLevel.Verbose)) Log.v(getTag(tag), msg);
  }

  void v(final String tag, final String msg, final Exception e) {
    if (shouldLog(LogLevel.Verbose)) Log.v(getTag(tag), msg, e);
  }

  void w(final String tag, final String msg) {
    if (shouldLog(LogLevel.Warning)) Log.w(getTag(tag), msg);
  }

  void w(final String tag, final String msg, final Exception e) {
    if (shouldLog(LogLevel.Warning)) Log.w(getTag(tag), msg, e);
  }
}

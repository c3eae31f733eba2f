package net.nortavan.logpush;

import android.util.Log;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Log levels of {@link Logger}. A lower n is more verbose; None writes nothing.
 */
@AllArgsConstructor
public enum LogLevel {
  Verbose(Log.VERBOSE),
  Debug(Log.DEBUG),
  Info(Log.INFO),
  Warning(Log.WARN),
  Error(Log.ERROR),
  /**
   * MAX_VALUE is above every android.util.Log priority, so no message passes.
   */
  None(Integer.MAX_VALUE);

  @Getter
  private final int n;
}

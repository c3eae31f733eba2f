/*
 * Turns a throwable's printed stack trace, causes included, into one String through a
 * StringWriter.
 */
package net.nortavan.logpush;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ExceptionUtil {
  private ExceptionUtil() {}

  static String getStackTrace(Throwable throwable) {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}

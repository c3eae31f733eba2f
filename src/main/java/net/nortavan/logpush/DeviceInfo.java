/*
 * Static accessors for platform facts: the build product name, the OS release string, the default
 * locale's language and the default time zone ID.
 */
package net.nortavan.logpush;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

final class DeviceInfo {
  public static String getDeviceName() {
    return Build.PRODUCT;
  }

  public static String getOsLanguage() {
    return Locale.getDefault().getLanguage();
  }

  public static String getOsTimeZone() {
    return TimeZone.getDefault().getID();
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }
}

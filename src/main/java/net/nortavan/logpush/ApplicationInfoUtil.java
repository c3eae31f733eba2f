package net.nortavan.logpush;

import android.content.pm.ApplicationInfo;

import java.io.File;

final class ApplicationInfoUtil {
  private ApplicationInfoUtil() {}

  /**
   * The last-modified time of the installed package file, which changes with each new build.
   */
  static long getLastModified(ApplicationInfo applicationInfo) {
    // java.io.File gives 0 when the file is missing or cannot be read.
    return new File(applicationInfo.sourceDir).lastModified();
  }
}

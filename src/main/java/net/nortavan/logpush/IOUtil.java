/*
 * Static helpers that read an input stream to its end and return the bytes, or those bytes decoded
 * as a string in a given charset. Every overload funnels into readAll with a buffer size, which
 * defaults to DEFAULT_BUFFER_SIZE when none is given.
 */
package net.nortavan.logpush;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class IOUtil {
  private IOUtil() {}
  static byte[] readAll(InputStream stream) throws IOException {
    return readAll(stream, DEFAULT_BUFFER_SIZE);
  }
  static byte[] readAll(InputStream stream, int bufferSize) throws IOException {
    byte[] b = new byte[bufferSize];
    ByteArrayOutputStream buff = new ByteArrayOutputStream();
    // read returns -1 only at end of stream, so a zero-byte read just loops again. The stream is
    // left open and stays the caller's to close.
    while (true) {
      int r = stream.read(b);
      if (r < 0) break;
      buff.write(b, 0, r);
    }

    return buff.toByteArray();
  }

  /**
   * Public and non-final, and read at each call, so changing it affects every later read that
   * omits a buffer size.
   */
  public static int DEFAULT_BUFFER_SIZE = 1024;


  static String readAllString(InputStream stream, int bufferSize, String charsetName)
    throws IOException {
    // Charset.forName throws for an unknown or unsupported name before any bytes are read.
    return readAllString(stream, bufferSize, Charset.forName(charsetName));
  }

  static String readAllString(InputStream stream, int bufferSize, Charset charset)
    throws IOException {
    return new String(readAll(stream, bufferSize), charset);
  }

  static String readAllString(InputStream stream, String charsetName) throws IOException {
    return readAllString(stream, DEFAULT_BUFFER_SIZE, Charset.forName(charsetName));
  }

  static String readAllString(InputStream stream, Charset charset) throws IOException {
    return readAllString(stream, DEFAULT_BUFFER_SIZE, charset);
  }
}

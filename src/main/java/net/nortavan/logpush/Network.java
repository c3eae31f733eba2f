package net.nortavan.logpush;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Small HttpURLConnection helpers for POSTing JSON and returning the status code and body.
 */
final class Network {
  public static final String DEFAULT_CHARSET = "UTF-8";

  /**
   * Post bytes to the given URL.
   * Streaming mode is specified by {@code HttpURLConnection.setFixedLengthStreamingMode()}.
   *
   * @param url   url to POST
   * @param bytes bytes array to post
   * @return the response code and the response body
   * @throws java.io.IOException
   */
  static HttpResponse post(final URL url, final byte[] bytes) throws IOException {
    HttpURLConnection connection = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    try {
      connection = (HttpURLConnection) url.openConnection();

      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=" + DEFAULT_CHARSET);
      // Fixed-length mode sends the body without buffering it all in memory. Exactly bytes.length
      // bytes must then be written, or the request fails.
      connection.setFixedLengthStreamingMode(bytes.length);

      // Write bytes to OutputStream.
      outputStream = new BufferedOutputStream(connection.getOutputStream());
      outputStream.write(bytes);
      outputStream.flush();

      // Read before the body so the status is known even when the body comes from the error
      // stream.
      final int responseCode = connection.getResponseCode();
      try {
        inputStream = new BufferedInputStream(connection.getInputStream());
        return new HttpResponse(responseCode, IOUtil.readAllString(inputStream, DEFAULT_CHARSET));
      } catch (final FileNotFoundException e) {
        // Error responses are read from the error stream.
        if (inputStream != null) inputStream.close();
        inputStream = new BufferedInputStream(connection.getErrorStream());
        return new HttpResponse(responseCode, IOUtil.readAllString(inputStream, DEFAULT_CHARSET));
      }
    } finally {
      // Nested finally blocks make sure the output stream is closed and the connection
      // disconnected even if an earlier close throws.
      try {
        try {
          if (inputStream != null) inputStream.close();
        } finally {
          if (outputStream != null) outputStream.close();
        }
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
  }

  /**
   * Wrap {@link Network#postJson(java.net.URL, org.json.JSONObject, java.nio.charset.Charset)} with
   * UTF-8 as Charset, building the url from baseUrl and path.
   *
   * @param baseUrl base of url to post
   * @param path    path of url to post
   * @param json    JSON object to post with UTF-8
   * @return the result of {@link Network#post(java.net.URL, byte[])}
   * @throws java.io.IOException
   */
  static HttpResponse postJson(final String baseUrl, final String path, final JSONObject json) throws IOException {
    return postJson(baseUrl, path, json, Charset.forName("UTF-8"));
  }

  /**
   * Wrap {@link Network#postJson(java.net.URL, org.json.JSONObject, java.nio.charset.Charset)},
   * building the url from baseUrl and path.
   *
   * @param baseUrl base of url to post
   * @param path    path of url to post
   * @param json    JSON object to post
   * @param cs      Charset to encode post json data
   * @return the result of {@link Network#post(java.net.URL, byte[])}
   * @throws java.io.IOException
   */
  static HttpResponse postJson(final String baseUrl, final String path, final JSONObject json, final Charset cs) throws IOException {
    // The URL is plain string concatenation, so baseUrl and path must supply exactly one slash
    // between them.
    return postJson(new URL(baseUrl + path), json, cs);
  }

  /**
   * Wrap {@link Network#postJson(java.net.URL, org.json.JSONObject, java.nio.charset.Charset)} with
   * UTF-8 as Charset.
   *
   * @param url  url to post
   * @param json JSON object to post with UTF-8
   * @return the result of {@link Network#post(java.net.URL, byte[])}
   * @throws java.io.IOException
   */
  static HttpResponse postJson(final URL url, final JSONObject json) throws IOException {
    return postJson(url, json, Charset.forName("UTF-8"));
  }

  /**
   * Wrap {@link Network#post(java.net.URL, byte[])} with
   * given Charset to encode data.
   *
   * @param url  url to post
   * @param json JSON object to post
   * @param cs   Charset to encode post json data
   * @return the result of {@link Network#post(java.net.URL, byte[])}
   * @throws java.io.IOException
   */
  static HttpResponse postJson(final URL url, final JSONObject json, final Charset cs) throws IOException {
    final String jsonString = json.toString();
    final byte[] bs = jsonString.getBytes(cs);
    return post(url, bs);
  }
}

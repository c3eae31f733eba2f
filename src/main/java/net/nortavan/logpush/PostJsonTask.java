/*
 * Base for retryable tasks that POST a JSON body: subclasses supply genJson and getUrl, and
 * attempt turns each outcome into a result or an exception. A null JSON ends the task with a null
 * result, and a server error or I/O or runtime failure raises RetryableException. A bad JSON build
 * or URL raises UnrecoverableException and is reported through a separate SendErrorTask. A
 * successful response triggers onSuccess, and other responses are returned without a callback.
 */
package net.nortavan.logpush;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PostJsonTask extends RetryableTask<HttpResponse> {
  private static final String TAG = PostJsonTask.class.getSimpleName();

  /**
   * called after generating genJson and succeeding to post
   */
  protected void onSuccess(final RichHandler rh, final HttpResponse result) {
  }

  /**
   * The report is posted to run later on the handler's thread and is attempted only once. A
   * TaskException from it is logged, not rethrown.
   */
  private void reportError(final RichHandler rh, final String msg) {
    final SendErrorTask sendErrorTask = new SendErrorTask(msg);
    rh.post(new Runnable() {
      @Override
      public void run() {
        try {
          sendErrorTask.attempt(rh);
        } catch (TaskException e) {
          Logger.lib.e(TAG, e);
        }
      }
    });
  }

  @Override
  public HttpResponse attempt(final RichHandler rh)
    throws RetryableException, UnrecoverableException {
    try {
      final JSONObject json = genJson();
      if (json == null) {
        Logger.lib.d(TAG, getName() + ": JSON is null. Stopped.");
        return null;
      }

      final URL url = getUrl();
      Logger.lib.v(TAG, getName() + ": POSTing " + url + ", " + json);
      final HttpResponse result = postJson(url, json);
      Logger.lib.v(TAG, getName() + ": " + result);

      // Thrown inside the try, but RetryableException is none of the caught types, so it reaches
      // the caller unchanged.
      if (result.isServerError()) {
        final String msg = getName() + ": Server error";
        Logger.lib.i(TAG, msg);
        // Server errors are retried.
        throw new RetryableException(msg);
      } else if (result.isOk()) {
        // A failing onSuccess is logged and the response is still returned as a success.
        try {
          onSuccess(rh, result);
        } catch (RuntimeException e) {
          Logger.lib.e(TAG, getName() + ": Exception during onSuccess()", e);
        }
      }

      return result;
    } catch (JSONException | MalformedURLException e) {
      Logger.lib.e(TAG, getName(), e);
      // A SendErrorTask does not report its own failures, so a failing error report cannot queue
      // another report.
      if (!(this instanceof SendErrorTask)) {
        reportError(rh, ExceptionUtil.getStackTrace(e));
      }
      throw new UnrecoverableException(e);
    } catch (IOException | RuntimeException e) {
      Logger.lib.i(TAG, getName() + ": Exception during send", e);
      throw new RetryableException(e);
    }
  }

  /**
   * generate JSON to post if it returns non-null
   *
   * @return null is acceptable. this PostJsonTask is stopped in this case
   */
  protected abstract JSONObject genJson() throws JSONException;

  /**
   * @return the URL to post to
   * @throws MalformedURLException
   */
  protected abstract URL getUrl() throws MalformedURLException;

  /**
   * Separate method so a subclass can override how the request is sent.
   */
  protected HttpResponse postJson(final URL url, final JSONObject json) throws IOException {
    return Network.postJson(url, json);
  }
}

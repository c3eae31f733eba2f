/*
 * Downloads an image from a URL on a background thread, then posts a notification built from the
 * stored intent and message with that image attached. The constructor captures the context, intent
 * and message, and execute passes the URL as the only argument. doInBackground fetches and decodes
 * the image, and onPostExecute runs on the main thread and hands NotificationUtil the bitmap, or
 * null after any failure.
 */
package net.nortavan.logpush;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class BigPictureNotificationTask extends AsyncTask<String, Void, Bitmap> {
  private static final String TAG = BigPictureNotificationTask.class.getSimpleName();
  private final Context context;
  private final Intent intent;
  private final LPMessage message;

  @Override
  protected Bitmap doInBackground(String... args) {
    InputStream is = null;
    HttpURLConnection con = null;
    try {
      URL url = new URL(args[0]);
      con = (HttpURLConnection)url.openConnection();
      con.setRequestMethod("GET");
      con.connect();
      is = con.getInputStream();
      // decodeStream returns null when the bytes are not a decodable image, so onPostExecute can
      // get null here as well as from the catch blocks.
      return BitmapFactory.decodeStream(is);
    } catch (MalformedURLException e) {
      Logger.user.e(TAG, args[0] + " is malformed.");
      return null;
    } catch (Exception e) {
      Logger.user.w(TAG, "Failed to get BigPictureStyle image.", e);
      return null;
    } finally {
      // Disconnect and close run on both success and failure. A failed close is only logged, so it
      // cannot replace the value already being returned.
      if (con != null) {
        con.disconnect();
      }
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          Logger.user.e(TAG, e);
        }
      }
    }
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    // A null bitmap is the same value GCMHandler passes when a message has no picture URL, so a
    // failed download still yields a notification.
    Notification notification = NotificationUtil.buildNotification(context, intent, message, bitmap);
    NotificationUtil.notify(context, notification);
  }

  public BigPictureNotificationTask(Context context, Intent intent, LPMessage message) {
    this.context = context;
    this.intent = intent;
    this.message = message;
  }
}

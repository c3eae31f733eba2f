/*
 * Posts a notification for a parsed push message, choosing the path by whether the message carries
 * a big-picture URL.
 */
package net.nortavan.logpush;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import lombok.NonNull;

final class GCMHandler {

  void showNotification(@NonNull Context context,
                        @NonNull Intent intent,
                        @NonNull LPMessage message) {
    String bigPictureUrl = message.getBigPictureUrl();
    // With a URL, the notification appears later, after the image download finishes on a
    // background task. Without one, it is built and posted at once with no bitmap.
    if (bigPictureUrl != null) {
      new BigPictureNotificationTask(context, intent, message).execute(bigPictureUrl);
    } else {
      Notification notification = NotificationUtil.buildNotification(context, intent, message, null);
      NotificationUtil.notify(context, notification);
    }
  }

}

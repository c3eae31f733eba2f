/*
 * Stand-in for the support library's notification compat builder and styles, under the shrunk
 * names an obfuscated app build gives them; no registry serves them. The work is handed on to the
 * framework's Notification.Builder, BigTextStyle and BigPictureStyle.
 */
package android.support.a.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class ab {

    /** A notification style. */
    public abstract static class Style {
        abstract Notification.Style style();
    }

    /** Big picture style. */
    public static class b extends Style {
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        public b a(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        public b a(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        @Override
        Notification.Style style() {
            return style;
        }
    }

    /** Big text style. */
    public static class c extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public c b(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override
        Notification.Style style() {
            return style;
        }
    }

    /** The notification builder. */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }

        public d a(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public d a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public d a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public d a(Style style) {
            builder.setStyle(style.style());
            return this;
        }

        public d a(Bitmap largeIcon) {
            builder.setLargeIcon(largeIcon);
            return this;
        }

        /** The default colour. */
        public d b(int color) {
            return c(color);
        }

        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** The accent colour. */
        public d c(int color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(color);
            }
            return this;
        }

        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }
    }
}

/*
 * Builds and shows the library's notification for an LPMessage. Icon, accent colour and title come
 * from the host app's manifest data. buildNotification loads the ApplicationInfo with meta-data
 * and resolves the icon through getIcon, getResourceIdFromMetaData and findIdentifier. It takes
 * the title from the app label and adds a content PendingIntent that opens the app's launch
 * activity carrying the incoming intent's extras. notify then posts the result under one fixed ID,
 * so a new notification replaces the one shown before it.
 */
package net.nortavan.logpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import lombok.NonNull;

class NotificationUtil {
  private static final String TAG = NotificationUtil.class.getSimpleName();

  /**
   * Manifest meta-data keys. Each icon key may hold a resource ID or a resource name, and the
   * colour key may hold an integer or a colour string.
   */
  public static final String ICON_KEY = "net.nortavan.logpush.icon";
  public static final String ALPHA_ONLY_ICON_KEY = "net.nortavan.logpush.icon.alphaOnly";
  public static final String ACCENT_COLOR_KEY = "net.nortavan.logpush.accent.color";
  /**
   * The notification ID that will be reused.
   */
  public static final int NOTIFICATION_ID = 0;

  public static final int DEFAULT_ICON = android.R.drawable.sym_def_app_icon;
  /**
   * Name looked up in the app's own package when no alpha-only icon is set in meta-data.
   */
  public static final String DEFAULT_ALPHA_ONLY_RESOURCE = "lp_ic_alpha_only";
  public static final int NO_RESOURCE = 0;

  /**
   * Searched in this order, so a mipmap wins over a drawable of the same name.
   */
  public static final String[] ICON_DEF_TYPES = {"mipmap", "drawable"};

  /**
   * Create a notification with the given parameters.
   */
  static Notification buildNotification(
    @NonNull final Context context,
    @NonNull final Intent intent,
    @NonNull final LPMessage message,
    final Bitmap largeImage) {
    if (context == null) {
      throw new NullPointerException("context");
    }
    if (intent == null) {
      throw new NullPointerException("intent");
    }
    if (message == null) {
      throw new NullPointerException("message");
    }
    final PackageManager pm = context.getPackageManager();
    final String pkg = context.getPackageName();
    // Stays null if the package lookup fails. The helpers then fall back to the default icon, an
    // empty title and no accent colour.
    ApplicationInfo appInfo = null;
    try {
      appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
    } catch (final PackageManager.NameNotFoundException e) {
      Logger.lib.d(TAG, "Can't get ApplicationInfo", e);
    }

    final int icon = getIcon(appInfo, context);
    final CharSequence title = getTitle(pm, appInfo);
    final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // The white colour is only a default and is replaced when the manifest supplies an accent
    // colour.
    final NotificationCompat.Builder builder =
      new NotificationCompat.Builder(context)
        .setColor(Color.WHITE)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(message.getMessage())
        .setTicker(message.getMessage())
        .setAutoCancel(true)
        .setSound(sound);
    final Integer accentColor = getAccentColor(appInfo);
    if (accentColor != null) {
      builder.setColor(accentColor);
    }

    // When the app has no launch intent this is null, and the notification gets no tap action.
    final PendingIntent contentIntent = createPendingIntent(context, intent);
    if (contentIntent != null) {
      builder.setContentIntent(contentIntent);
    }

    // Style depends on whether an image was given: BigTextStyle shows the full text, while
    // BigPictureStyle shows the image with the text as its summary and also as the large icon.
    if (largeImage == null) {
      // Use BigTextStyle for non-images.
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessage()).setBigContentTitle(title));
    } else {
      // Use BigPictureStyle for images.
      builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeImage).setSummaryText(message.getMessage())).
        setLargeIcon(largeImage);
    }

    return builder.build();
  }

  /**
   * Get the content PendingIntent for the notification. The extras of launchIntent are passed to
   * the launch Intent of the app.
   *
   * @param context      context to get PendingIntent
   * @param launchIntent the original launch Intent
   * @return Intent to start app, or null if the app has no launch Intent
   */
  private static PendingIntent createPendingIntent(@NonNull final Context context, final Intent launchIntent) {
    if (context == null) {
      throw new NullPointerException("context");
    }

    final PackageManager packageManager = context.getPackageManager();
    // The app's own launch activity is used, not the incoming intent, which only contributes its
    // extras.
    final Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
    if (intent == null) {
      Logger.user.e(
        TAG,
        "getLaunchIntentForPackage(" + context.getPackageName() + ") returns null. " +
          "Please set a main activity for android.intent.category.INFO" +
          " or android.intent.category.LAUNCHER in AndroidManifest.xml.");
      return null;
    }

    // The PendingIntent carries the extras of the original launching Intent.
    intent.putExtras(launchIntent);

    // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused each time and
    // its extras are replaced by those of the latest message.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Try to find by name for each type.
   *
   * @param defTypes types to find by name
   * @return the first found resource ID, or 0 if not found
   */
  private static int findIdentifier(@NonNull final Resources res, @NonNull final String name,
                                    @NonNull final String[] defTypes, @NonNull final String defPackageName) {
    if (res == null) {
      throw new NullPointerException("resources");
    }
    if (name == null) {
      throw new NullPointerException("name");
    }
    if (defTypes == null) {
      throw new NullPointerException("defTypes");
    }
    if (defPackageName == null) {
      throw new NullPointerException("defPackage");
    }

    // Returns on the first non-zero ID. For example, a name found as both mipmap and drawable
    // yields the mipmap ID.
    for (final String type : defTypes) {
      final int id = res.getIdentifier(name, type, defPackageName);
      if (id != 0) return id;
    }

    return 0;
  }

  private static Integer getAccentColor(final ApplicationInfo appInfo) {
    Integer accentColor = null;

    // An Integer is used as given. A String such as "#FF0000" goes through Color.parseColor, and a
    // string it rejects leaves the result null, as does any other type.
    if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey(ACCENT_COLOR_KEY)) {
      final Object color = appInfo.metaData.get(ACCENT_COLOR_KEY);
      if (color instanceof Integer) {
        accentColor = (Integer) color;
      } else if (color instanceof String) {
        try {
          accentColor = Color.parseColor((String) color);
        } catch (IllegalArgumentException e) {
          /* Bad color */
        }
      }
    }

    return accentColor;
  }

  private static int getIcon(final ApplicationInfo appInfo, @NonNull final Context context) {
    if (context == null) {
      throw new NullPointerException("context");
    }

    int icon = DEFAULT_ICON;
    if (appInfo == null) {
      return icon;
    }

    Resources appRes = context.getResources();
    // Substituting an empty bundle lets the meta-data lookups run without a null check.
    final Bundle metaData = appInfo.metaData != null ? appInfo.metaData : Bundle.EMPTY;

    icon = getResourceIdFromMetaData(metaData, appInfo.packageName, appRes, ICON_DEF_TYPES, ICON_KEY);
    if (icon == NO_RESOURCE) {
      // Fallback order: the meta-data icon, then the app's own icon, then the system default app
      // icon.
      icon = (appInfo.icon != NO_RESOURCE) ? appInfo.icon : DEFAULT_ICON;
    }

    // Both the device and the app's target SDK must be Lollipop or newer before an alpha-only icon
    // replaces the icon chosen above.
    final boolean useAlphaOnlyIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (appInfo.targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP);
    if (useAlphaOnlyIcon) {
      int alphaOnlyIcon = getResourceIdFromMetaData(metaData, appInfo.packageName, appRes, ICON_DEF_TYPES, ALPHA_ONLY_ICON_KEY);
      if (alphaOnlyIcon == NO_RESOURCE) {
        alphaOnlyIcon = findIdentifier(appRes, DEFAULT_ALPHA_ONLY_RESOURCE, ICON_DEF_TYPES, appInfo.packageName);
      }
      // Without any alpha-only resource, the icon picked above is kept.
      if (alphaOnlyIcon != NO_RESOURCE) {
        icon = alphaOnlyIcon;
      }
    }

    return icon;
  }

  /**
   * Get resource ID defined in meta-data. Returns 0 if not found.
   * If the resource is defined by integer, return the value directly.
   * If the resource is defined by String, try to find the resource by the name in defTypes.
   *
   * @param defTypes types to find by name
   * @return Resource ID defined in meta-data. 0 if not found.
   */
  private static int getResourceIdFromMetaData(@NonNull final Bundle metaData, @NonNull final String packageName,
                                               @NonNull final Resources resources, @NonNull final String[] defTypes, @NonNull final String metaDataKey) {
    if (metaData == null) {
      throw new NullPointerException("metaData");
    }
    if (packageName == null) {
      throw new NullPointerException("packageName");
    }
    if (resources == null) {
      throw new NullPointerException("resources");
    }
    if (defTypes == null) {
      throw new NullPointerException("defTypes");
    }
    if (metaDataKey == null) {
      throw new NullPointerException("metaDataKey");
    }

    int resourceId = NO_RESOURCE;
    final Object resource = metaData.get(metaDataKey);

    // Values of any other type, or a missing key, leave NO_RESOURCE (0).
    if (resource instanceof Integer) {
      resourceId = (Integer) resource;
    } else if (resource instanceof String) {
      resourceId = findIdentifier(resources, (String) resource, defTypes, packageName);
    }

    return resourceId;
  }

  private static CharSequence getTitle(@NonNull final PackageManager packageManager, final ApplicationInfo appInfo) {
    if (packageManager == null) {
      throw new NullPointerException("manager");
    }

    // Falls back to an empty title when there is no ApplicationInfo or the label is null.
    CharSequence title = "";

    if (appInfo != null) {
      CharSequence appName = packageManager.getApplicationLabel(appInfo);
      if (appName != null) {
        title = appName;
      }
    }

    return title;
  }

  static void notify(@NonNull final Context context, final Notification notification) {
    if (context == null) {
      throw new NullPointerException("context");
    }

    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr != null) {
      try {
        // A RuntimeException from the notification manager is logged rather than thrown to the
        // caller.
        mgr.notify(NOTIFICATION_ID, notification);
      } catch (RuntimeException e) {
        Logger.user.e(TAG, e);
      }
    } else {
      Logger.user.w(TAG, "Failed to get NotificationManager");
    }
  }
}

/*
 * Robolectric tests of the push path. A message JSON under the "logpush" extra is handed straight
 * to GCMReceiver.onReceive, and the shadow NotificationManager shows what was posted. Other tests
 * start the library against the local server and feed the same JSON through onNewIntent or an
 * activity's launch intent. They then check the opens the server recorded, the custom-field
 * handler and the VIEW activity that was started. A launcher activity is registered and the static
 * recorder lists are emptied before each test.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class PushTest extends LogPushTestBase {

  /**
   * A complete message with text, push_token, launch_url and a JSON-object custom_field; the tests
   * compare the opening intent's extra with this exact string.
   */
  static final String PUSH = "{\"message\":\"Hello\",\"push_token\":\"push-1\","
      + "\"launch_url\":\"https://example.com/sale\",\"custom_field\":{\"coupon\":\"C1\"}}";

  /** An app's own receiver, named in the GCMReceiver's meta-data. */
  public static class Recorder extends BroadcastReceiver {
    /**
     * Static because the test never holds the Recorder instance that gets the broadcast, so its
     * results are read through the class.
     */
    static final List<Intent> received = new ArrayList<>();
    static final List<Integer> notificationsSeen = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
      // Counting notifications at delivery time lets a test check that the library had already
      // posted its notification before this receiver ran.
      notificationsSeen.add(notifications(context).size());
    }
  }

  public static class Thrower extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Listed ahead of Recorder so the test can check that one failing app receiver does not keep
      // the next one from the broadcast.
      throw new IllegalStateException("app receiver failed");
    }
  }

  ComponentName launcher;

  @Before
  public void giveTheAppALaunchActivity() {
    // A main/launcher activity gives the notification's content intent a component to open, which
    // the first test compares with launcher.
    launcher = new ComponentName(context, Activity.class);
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    // These lists are static, so without clearing they would still hold entries from earlier
    // tests.
    Recorder.received.clear();
    Recorder.notificationsSeen.clear();
  }

  static List<Notification> notifications(Context context) {
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  static Intent gcm(String logpush) {
    // Builds the broadcast an incoming message arrives as, with the payload under the "logpush"
    // extra that LPMessage.parse reads.
    return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("logpush", logpush);
  }

  static String push(String bigPictureUrl) throws Exception {
    // Copies PUSH and adds big_picture_url, so the other fields and the expected text stay the
    // same.
    return new JSONObject(PUSH).put("big_picture_url", bigPictureUrl).toString();
  }

  Notification receiveBigPicture(String url) throws Exception {
    // The notification may appear only after the picture download ends, so this polls every 20 ms,
    // running the main looper, for up to 200 tries (about 4 s) before asserting exactly one.
    new GCMReceiver().onReceive(context, gcm(push(url)));
    for (int i = 0; i < 200 && notifications(context).isEmpty(); i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    assertEquals(1, notifications(context).size());
    return notifications(context).get(0);
  }

  @Test
  public void aPushShowsANotificationThatOpensTheApp() throws Exception {
    Intent broadcast = gcm(PUSH);
    new GCMReceiver().onReceive(context, broadcast);

    // Nothing is idled before these checks, so the plain notification is expected to be posted
    // during onReceive itself.
    assertEquals(1, notifications(context).size());
    Notification notification = notifications(context).get(0);
    PackageManager pm = context.getPackageManager();
    // The title is the app's label, and both the plain and the expanded text are the message; with
    // no icon in the meta-data, the default app icon is expected.
    assertEquals(pm.getApplicationLabel(context.getApplicationInfo()).toString(),
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());

    // The content intent must open the launcher activity and carry the payload unchanged, for
    // onNewIntent to parse once the app opens.
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(launcher, opened.getComponent());
    assertEquals(PUSH, opened.getStringExtra("logpush"));
  }

  @Test
  public void aBigPictureIsFetchedAndShownBig() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // An 8×6 PNG, so a width of 8 identifies it when it is read back as the large icon.
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
    // Loopback HTTP server on port 0, so any free port; /missing.png has no context, so the server
    // answers it with a 404.
    HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    images.createContext("/picture.png", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(png.toByteArray());
      }
    });
    images.start();
    String base = "http://127.0.0.1:" + images.getAddress().getPort();
    try {
      Notification notification = receiveBigPicture(base + "/picture.png");
      assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
      assertEquals(8, notification.getLargeIcon().getBitmap().getWidth());

      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
      // A picture that cannot be fetched must still give a notification with the text, only
      // without EXTRA_PICTURE.
      notification = receiveBigPicture(base + "/missing.png");
      assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
      assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    } finally {
      images.stop(0);
    }
  }

  @Test
  public void receiversInTheMetaDataEachGetTheBroadcastAfterTheLibrary() throws Exception {
    PackageManager pm = context.getPackageManager();
    // The list is put on GCMReceiver's own receiver entry, with spaces and a trailing comma, so
    // names must be trimmed and the empty entry skipped.
    ActivityInfo receiver = pm.getReceiverInfo(new ComponentName(context, GCMReceiver.class), 0);
    receiver.metaData = new Bundle();
    receiver.metaData.putString(ReceiverHub.RECEIVERS_KEY,
        Thrower.class.getName() + ", " + Recorder.class.getName() + ",");
    shadowOf(pm).addOrUpdateReceiver(receiver);

    // A message and an unrelated action both pass through; Recorder must get each as the very same
    // Intent object, in order.
    Intent push = gcm(PUSH);
    new GCMReceiver().onReceive(context, push);
    Intent other = new Intent("some.other.ACTION").putExtra("logpush", PUSH);
    new GCMReceiver().onReceive(context, other);

    assertEquals(2, Recorder.received.size());
    assertTrue(Recorder.received.get(0) == push);
    assertTrue(Recorder.received.get(1) == other);
    // 1 means the notification was posted before the message was passed on; only the message
    // intent, not the other action, produces a notification.
    assertEquals(Integer.valueOf(1), Recorder.notificationsSeen.get(0));
    assertEquals(1, notifications(context).size());
  }

  @Test
  public void anUnregisteredBroadcastOrATokenRefreshClearsTheToken() throws Exception {
    // The first start registers with the local server, and idle() lets that registration finish
    // before the token is read.
    LogPush logPush = LogPushSDK.initialize(params().build());
    idle();
    String token = logPush.getToken();
    assertNotNull(token);

    // A registration broadcast that carries the UNREGISTERED extra must drop the stored token.
    new GCMReceiver().onReceive(context,
        new Intent(GCMReceiver.REGISTRATION_ACTION).putExtra(GCMReceiver.UNREGISTERED, "app"));
    assertNull(logPush.getToken());

    // Starting again gets a new token that the server knows; the token refresh is checked after
    // this and must clear it too.
    logPush = LogPushSDK.initialize(params().build());
    idle();
    assertNotNull(logPush.getToken());
    assertNotNull(server.getDevice(logPush.getToken()));

    Robolectric.setupService(LPInstanceIDListenerService.class).onTokenRefresh();
    assertNull(logPush.getToken());
  }

  @Test
  public void openingAPushIsReportedAndOpensItsUrl() throws Exception {
    // Collects what the custom-field handler receives, which is custom_field as a JSONObject.
    final List<JSONObject> fields = new ArrayList<>();
    LogPush logPush = LogPushSDK.initialize(params().customFieldHandler(fields::add).build());
    idle();

    // Goes through getInstance(), which after initialize returns the started instance rather than
    // the in-memory one.
    LogPushSDK.getInstance().onNewIntent(new Intent().putExtra("logpush", PUSH));
    idle();

    // The open is recorded under the message's push_token, and launch_url is opened as an
    // ACTION_VIEW activity.
    JSONObject device = server.getDevice(logPush.getToken());
    assertEquals("push-1", device.getJSONArray("opens").getString(0));
    assertEquals("C1", fields.get(0).getString("coupon"));
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/sale", view.getDataString());

    // An activity launched with the payload is passed to a new initialize(), which runs
    // onNewIntent on its intent, so the same device's opens grow to 2.
    Activity tapped = Robolectric.buildActivity(Activity.class,
        new Intent().putExtra("logpush", PUSH)).setup().get();
    LogPushSDK.initialize(params().activity(tapped).build());
    idle();
    assertEquals(2, device.getJSONArray("opens").length());
  }

  @Test
  public void pushesWithoutTextOrWithoutAValidMessageShowNothing() {
    // Three inputs that must post nothing: no message text, unparsable JSON, and text without a
    // push_token.
    new GCMReceiver().onReceive(context, gcm("{\"push_token\":\"push-1\"}"));
    new GCMReceiver().onReceive(context, gcm("{not json"));
    new GCMReceiver().onReceive(context, gcm("{\"message\":\"Hello\"}"));
    assertTrue(notifications(context).isEmpty());
  }

  @Test
  public void aThrowingCustomFieldHandlerStillOpensTheUrlAndNoPushTokenReportsNoOpen() throws Exception {
    // The handler always throws, and the launch URL is still expected to open.
    LogPush logPush = LogPushSDK.initialize(params().customFieldHandler(json -> {
      throw new IllegalStateException("app handler failed");
    }).build());
    idle();

    logPush.onNewIntent(new Intent().putExtra("logpush", PUSH));
    // launch_url without a push_token: the message is rejected, so no VIEW activity is started and
    // no open is recorded for it.
    logPush.onNewIntent(new Intent().putExtra("logpush", "{\"launch_url\":\"https://example.com/x\"}"));
    idle();

    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("https://example.com/sale", view.getDataString());
    // Only the first intent started an activity; the second left nothing queued.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    assertEquals(1, server.getDevice(logPush.getToken()).getJSONArray("opens").length());
  }

  @Test
  public void iconAndAccentColourComeFromTheApplicationMetaData() {
    Bundle metaData = new Bundle();
    // The icon and accent colour are read from the application meta-data under the library's keys;
    // "#FF0000" must become Color.RED as the notification colour.
    metaData.putInt(NotificationUtil.ICON_KEY, android.R.drawable.ic_dialog_info);
    metaData.putString(NotificationUtil.ACCENT_COLOR_KEY, "#FF0000");
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo.metaData = metaData;

    new GCMReceiver().onReceive(context, gcm(PUSH));

    Notification notification = notifications(context).get(0);
    assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
    assertEquals(Color.RED, notification.color);
  }
}

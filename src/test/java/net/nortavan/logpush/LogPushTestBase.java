/*
 * Robolectric base for the library tests. Before each test it takes the application context and
 * starts a local LogPushApiServer. After each test it stops whatever instance
 * LogPushSDK.initialize left in its static field, clears that field and stops the server. params()
 * and settings() point the library at that server's base URL. idle() and advance() drive the
 * loopers and the fake clock so that posted and delayed work actually runs.
 */
package net.nortavan.logpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import net.nortavan.logpush.server.LogPushApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the API server stand-in on loopback for each test and resets the library's start after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LogPushTestBase {
  static final String SENDER_ID = "123456789";

  LogPushApiServer server;
  Context context;

  @Before
  public void startServer() throws IOException {
    context = RuntimeEnvironment.getApplication();
    server = new LogPushApiServer(0, null);
    server.start();
  }

  @After
  public void stopAll() throws Exception {
    // The field is private static, so reflection is the only way to reach it; left set, the next
    // test's getInstance() would return this test's stopped instance.
    Field field = LogPushSDK.class.getDeclaredField("logPushWithSettings");
    field.setAccessible(true);
    LogPushWithSettings started = (LogPushWithSettings) field.get(null);
    if (started != null) {
      started.stop();
      field.set(null, null);
    }
    server.stop();
  }

  LogPushParams.LogPushParamsBuilder params() {
    // Each call sets up a fresh activity, and initialize() reads its intent, so a test that needs
    // a particular launch intent passes its own activity instead.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    return LogPushParams.builder().activity(activity).applicationId("app-1").secretKey("secret")
        .senderId(SENDER_ID).environment(LPEnvironment.Development).baseUrl(server.getBaseUrl());
  }

  Settings settings(String baseUrl) {
    return settings(baseUrl, "app-1", SENDER_ID, LPEnvironment.Development);
  }

  Settings settings(String baseUrl, String applicationId, String senderId, LPEnvironment environment) {
    return new Settings(context, baseUrl, applicationId, "secret", senderId, environment, null, null);
  }

  /** Runs what every looper (the main one and the library's worker) has due now. */
  static void idle() {
    // Several passes are made because work run on one looper may post to another looper that was
    // already visited in this pass.
    for (int i = 0; i < 3; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
    }
  }

  /** Moves the clock on, running what falls due on the way. */
  static void advance(Duration duration) {
    // Steps one second at a time so each delayed task runs at its own due time and whatever it
    // schedules is seen on later steps; sub-second parts are dropped, e.g. 1.5 s advances one
    // second.
    for (long step = 0; step < duration.getSeconds(); step++) {
      ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
      idle();
    }
  }
}

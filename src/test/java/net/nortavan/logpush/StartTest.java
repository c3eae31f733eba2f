/*
 * End-to-end tests of LogPushSDK.initialize against the local server. They cover token
 * registration and its listeners, tags queued before and after the start, the delayed one-off
 * device-features send, a bad base URL and log-level filtering. idle() runs what is due now and
 * advance() moves the fake clock second by second. Each timing claim is therefore checked at whole
 * seconds, just before and just after it is expected.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends LogPushTestBase {

  @Test
  public void startRegistersTheDeviceAndSendsItsTags() throws Exception {
    final List<String> tokens = new ArrayList<>();
    // The listener asserts it is called on the main looper, then collects the token.
    LogPush logPush = LogPushSDK.initialize(params().onGetTokenListener(token -> {
      assertTrue(Looper.myLooper() == Looper.getMainLooper());
      tokens.add(token);
    }).build());
    idle();

    assertEquals(1, tokens.size());
    assertEquals(tokens.get(0), logPush.getToken());
    JSONObject device = server.getDevice(tokens.get(0));
    assertNotNull(device);
    assertEquals("app-1", device.getString("applicationId"));
    assertEquals("development", device.getString("environment"));

    // The OS, latest_launch_time and other device tags are expected on the server even though the
    // test never sets them.
    logPush.flush();
    idle();
    JSONObject tags = device.getJSONObject("tags");
    assertEquals("Android", tags.getString("OS"));
    assertTrue(tags.getJSONObject("latest_launch_time").getLong("dateTime") > 0);
    for (String name : new String[] {"OS_version", "language", "timezone", "device_name"}) {
      assertTrue(name, tags.has(name));
    }
  }

  @Test
  public void aRefusedSenderIdEndsInTheErrorListenerOnceTheRetriesAreSpent() {
    final List<String> errors = new ArrayList<>();
    // A sender id the registration refuses: no error by 500 s and one by 520 s, so the retries end
    // within that window.
    LogPush logPush = LogPushSDK.initialize(params().senderId("not-a-number")
        .onGetTokenListener(token -> fail("no token expected"))
        .onErrorTokenListener(errors::add).build());
    advance(Duration.ofSeconds(500));
    assertTrue(errors.isEmpty());

    advance(Duration.ofSeconds(20));
    assertEquals(1, errors.size());
    // The error message starts with a fixed prefix, followed by the cause.
    assertTrue(errors.get(0), errors.get(0).startsWith("Failed to get device token: "));
    assertNull(logPush.getToken());
  }

  @Test
  public void tagsSetBeforeAndAfterTheStartReachTheServer() throws Exception {
    // Calls made before initialize are kept by the in-memory instance, but an invalid name still
    // throws at once.
    LogPush early = LogPushSDK.getInstance();
    early.setTag("plan", "gold").setTag("level", 3L).setTag("flagged").setTag("gone", "x");
    early.deleteTag("gone");
    try {
      early.setTag("bad name", "x");
      fail("an invalid name throws");
    } catch (IllegalArgumentException expected) {
      // expected
    }

    LogPush logPush = LogPushSDK.initialize(params().build());
    assertTrue(LogPushSDK.getInstance() == logPush);
    // level is 3 early and 4 after the start, and the server must end with 4, so the moved early
    // tags go first; flagged, set early, is deleted here.
    logPush.setTag("score", 1.5).setTag("joined", new Date(1000L)).setTag("level", 4L);
    logPush.deleteTag("flagged");
    idle();
    early.flush();
    idle();

    JSONObject tags = server.getDevice(logPush.getToken()).getJSONObject("tags");
    assertEquals("gold", tags.getString("plan"));
    assertEquals("4", tags.getString("level"));
    assertEquals("1.5", tags.getString("score"));
    assertEquals(1000L, tags.getJSONObject("joined").getLong("dateTime"));
    assertFalse(tags.has("gone"));
    assertFalse(tags.has("flagged"));

    // A tag set at 5 s is absent 50 s later and present 10 s after that, so the periodic send
    // falls within that window.
    advance(Duration.ofSeconds(5));
    logPush.setTag("later", "1");
    advance(Duration.ofSeconds(50));
    assertFalse(tags.has("later"));
    advance(Duration.ofSeconds(10));
    assertTrue(tags.has("later"));
  }

  @Test
  public void deviceFeaturesGoTenSecondsAfterTheStartAndNotAgainWithinADay() throws Exception {
    // Features are expected only after 10 s: none at 9 s and one entry by 11 s.
    LogPush logPush = LogPushSDK.initialize(params().build());
    advance(Duration.ofSeconds(9));
    JSONArray features = server.getDevice(logPush.getToken()).getJSONArray("features");
    assertEquals(0, features.length());

    advance(Duration.ofSeconds(2));
    assertEquals(1, features.length());
    JSONObject data = features.getJSONObject(0);
    // The advertising id must be non-empty, and appName, appId and osVersion must match the app's
    // own values.
    assertFalse(data.getString("advertisingId").isEmpty());
    assertEquals("LogPush", data.getString("appName"));
    assertEquals(context.getPackageName(), data.getString("appId"));
    assertEquals(android.os.Build.VERSION.RELEASE, data.getString("osVersion"));

    // A second start within the same day must not send the features again.
    LogPushSDK.initialize(params().build());
    advance(Duration.ofSeconds(11));
    assertEquals(1, features.length());
  }

  @Test
  public void aUrlErrorSendsOneErrorReportAndGivesTheTaskUp() {
    // Library logging is switched on so its lines can be counted, and switched off in finally so
    // that later tests are not affected.
    Logger.lib.setLevel(LogLevel.Verbose);
    try {
      // A base URL with an unknown scheme: the token task is expected to give up once on a
      // MalformedURLException, with exactly one error report posted.
      LogPush logPush = LogPushSDK.initialize(params().baseUrl("nowhere://api").build());
      advance(Duration.ofSeconds(30));

      assertNull(logPush.getToken());
      int reports = 0;
      int giveUps = 0;
      for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
        if (item.msg.startsWith("SendErrorTask: POSTing " + SendErrorTask.ERROR_URL)) reports++;
        if (item.msg.startsWith("SendTokenTask") && item.throwable instanceof java.net.MalformedURLException) giveUps++;
      }
      assertEquals(1, reports);
      assertEquals(1, giveUps);
    } finally {
      Logger.lib.setLevel(LogLevel.None);
    }
  }

  @Test
  public void logLevelsDecideWhatIsWritten() {
    // The field was cleared after the last test, so getInstance() is the in-memory instance; at
    // None it logs nothing, and at Warning its onNewIntent line appears once.
    Logger.user.setLevel(LogLevel.None);
    try {
      LogPushSDK.getInstance().onNewIntent(new Intent());
      assertTrue(ShadowLog.getLogsForTag("LogPush-LogPushOnMemory").isEmpty());

      Logger.user.setLevel(LogLevel.Warning);
      LogPushSDK.getInstance().onNewIntent(new Intent());
      assertEquals(1, ShadowLog.getLogsForTag("LogPush-LogPushOnMemory").size());
    } finally {
      Logger.user.setLevel(LogLevel.Info);
    }
  }
}

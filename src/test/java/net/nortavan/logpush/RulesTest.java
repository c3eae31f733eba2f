/*
 * Unit checks of the library's rules, without starting LogPushSDK. They cover TagValidator's name
 * and value limits, batching and set/delete order in the LPDbAdapter tag queue, and LPMessage
 * parsing. They also cover RichHandler retry timing, TokenStore cache rules and the fields
 * JsonUtil adds. The last test runs SendTagTask against an HttpServer that answers with scripted
 * status codes. The handler-based tests post on the main looper and move Robolectric's clock with
 * idleFor, so delays are checked exactly without real waiting.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends LogPushTestBase {

  @Test
  public void tagNamesAreCheckedAndLongValuesTrimmed() {
    char[] name = new char[65];
    Arrays.fill(name, 'a');
    // Each must be rejected: empty, 65 characters, a hyphen, and a non-ASCII letter; 64 characters
    // of letters, digits or underscore pass.
    for (String bad : new String[] {"", new String(name), "a-b", "caf\u00e9"}) {
      try {
        TagValidator.validateName(bad).getStringOrThrowException();
        fail("accepted " + bad);
      } catch (IllegalArgumentException expected) {
        // expected
      }
    }
    String longest = new String(name, 0, 64);
    assertEquals(longest, TagValidator.validateName(longest).getStringOrThrowException());
    assertEquals("A_z9", TagValidator.validateName("A_z9").getStringOrThrowException());

    // Values over 128 characters are trimmed to 128 with a warning rather than rejected; exactly
    // 128 gives no warning.
    char[] value = new char[129];
    Arrays.fill(value, 'v');
    ValidateResult trimmed = TagValidator.validateValue(new String(value));
    assertEquals(128, trimmed.getStringOrThrowException().length());
    assertNotNull(trimmed.getWarning());
    assertNull(TagValidator.validateValue(new String(value, 0, 128)).getWarning());
  }

  @Test
  public void theTagStoreGivesBatchesOfTenInIdOrder() {
    LPDbAdapter db = new LPDbAdapter(context, "rules");
    long[] ids = new long[12];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = db.addTag("t" + i, "v" + i);
    }
    // query() returns at most ten rows in id order: the first batch ends at ids[9] and isFull() is
    // true, so t10 and t11 wait.
    QueryResult first = db.query();
    assertEquals(ids[9], first.getLastId());
    assertTrue(first.isFull());
    assertTrue(first.getTags().containsKey("t9"));
    assertFalse(first.getTags().containsKey("t10"));

    // clearUntil includes the given id: clearing to ids[9] leaves just the two later tags, and
    // that batch is not full.
    db.clearUntil(first.getLastId());
    QueryResult rest = db.query();
    assertEquals(2, rest.getTags().size());
    assertFalse(rest.isFull());
    db.clearUntil(rest.getLastId());
    assertTrue(db.query().isEmpty());

    for (int i = 0; i < 11; i++) {
      db.addDeleteTag("d" + i);
    }
    assertEquals(10, db.query().getDeleteTags().size());
    // Eleven deletes, but a batch holds ten; lastId + 1 also clears the eleventh, so the next
    // checks start from an empty store.
    db.clearUntil(db.query().getLastId() + 1);

    // The later operation on a name wins: x deleted then set keeps x=back, while y set then
    // deleted leaves only the delete.
    db.addDeleteTag("x");
    db.addTag("x", "back");
    db.addTag("y", "set");
    db.addDeleteTag("y");
    QueryResult last = db.query();
    assertEquals("back", last.getTags().get("x"));
    assertFalse(last.getDeleteTags().contains("x"));
    assertTrue(last.getDeleteTags().contains("y"));
    assertFalse(last.getTags().containsKey("y"));
  }

  @Test
  public void aMessageNeedsValidJsonAndAPushTokenButNotACustomField() {
    // null when push_token is missing, when the JSON is cut short, or when the payload is not
    // under "logpush".
    assertNull(LPMessage.parse(new Intent().putExtra("logpush", "{\"message\":\"Hi\"}")));
    assertNull(LPMessage.parse(new Intent().putExtra("logpush", "{\"message\":")));
    assertNull(LPMessage.parse(new Intent().putExtra("other", "{\"push_token\":\"p\"}")));

    // A custom_field given as a string rather than an object turns into null instead of failing
    // the parse.
    LPMessage message = LPMessage.parse(new Intent().putExtra("logpush",
        "{\"message\":\"Hi\",\"push_token\":\"p\",\"launch_url\":\"u\",\"custom_field\":\"text\"}"));
    assertEquals("Hi", message.getMessage());
    assertEquals("p", message.getPushToken());
    assertEquals("u", message.getLaunchUrl());
    assertNull(message.getCustomField());
  }

  @Test
  public void retriesDoubleTheirDelayUntilMaxRetryAndAnUnrecoverableErrorGivesUpAtOnce() {
    final List<Long> attempts = new ArrayList<>();
    final List<Throwable> giveUps = new ArrayList<>();
    final long start = SystemClock.uptimeMillis();
    // Every attempt throws the given error and records its clock offset from start; each give-up
    // is recorded too.
    class Failing extends RetryableTask<Void> {
      final TaskException error;

      Failing(TaskException error) {
        this.error = error;
      }

      @Override
      Void attempt(RichHandler handler) throws RetryableException, UnrecoverableException {
        attempts.add(SystemClock.uptimeMillis() - start);
        if (error instanceof RetryableException) throw (RetryableException) error;
        throw (UnrecoverableException) error;
      }

      @Override
      void onGiveUp(Throwable e) {
        giveUps.add(e);
      }

      @Override
      String getName() {
        return "Failing";
      }
    }
    // Posting on the main looper lets Robolectric's clock decide when the delayed retries fire.
    RichHandler handler = new RichHandler(Looper.getMainLooper());

    // With start 0, 3 retries and a first delay of 100 ms that doubles: attempts at 0, 100, 300
    // (100+200) and 700 (300+400), then one give-up.
    handler.postRetryableTask(new Failing(new RetryableException("down")), 0, 3, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(Arrays.asList(0L, 100L, 300L, 700L), attempts);
    assertEquals(1, giveUps.size());

    attempts.clear();
    giveUps.clear();
    UnrecoverableException fatal = new UnrecoverableException("bad");
    // An UnrecoverableException ends the task after one attempt, and onGiveUp receives that same
    // exception.
    handler.postRetryableTask(new Failing(fatal), 0, 3, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(1, attempts.size());
    assertEquals(Arrays.asList(fatal), giveUps);

    attempts.clear();
    giveUps.clear();
    long delayedStart = SystemClock.uptimeMillis() - start;
    // Plain postDelayed runs the task once, 500 ms later, and then gives up without retrying.
    handler.postDelayed(new Failing(new RetryableException("once")), 500);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(Arrays.asList(delayedStart + 500), attempts);
    assertEquals(1, giveUps.size());
  }

  @Test
  public void aCachedTokenHoldsForADayForTheSameBuildAppEnvironmentAndSender() {
    // A saved token counts only for the application id, environment and sender id it was saved
    // with.
    TokenStore store = new TokenStore(context);
    Settings settings = settings(server.getBaseUrl());
    store.saveTokenWithSettings("tok", settings);
    assertTrue(store.existsToken(settings));

    String url = server.getBaseUrl();
    assertFalse(store.existsToken(settings(url, "app-2", SENDER_ID, LPEnvironment.Development)));
    assertFalse(store.existsToken(settings(url, "app-1", SENDER_ID, LPEnvironment.Production)));
    assertFalse(store.existsToken(settings(url, "app-1", "987", LPEnvironment.Development)));

    // Backdating the save by exactly TOKEN_INVALIDATION_MILLIS already expires it; after a resave,
    // lowering the stored app last-modified time by 1 ms invalidates it as well.
    store.saveTokenSavedAt(System.currentTimeMillis() - TokenStore.TOKEN_INVALIDATION_MILLIS);
    assertFalse(store.existsToken(settings));
    store.saveTokenWithSettings("tok", settings);
    store.saveAppLastModified(store.loadAppLastModified() - 1);
    assertFalse(store.existsToken(settings));
  }

  @Test
  public void theEnvironmentIsSentInLowerCase() throws Exception {
    String url = server.getBaseUrl();
    // The environment enum is sent lower-cased, and platform as "Android".
    JSONObject json = JsonUtil.append(new JSONObject(),
        settings(url, "app-1", SENDER_ID, LPEnvironment.Production));
    assertEquals("production", json.getString("environment"));
    assertEquals("Android", json.getString("platform"));
    assertEquals("development",
        JsonUtil.append(new JSONObject(), settings(url)).getString("environment"));
  }

  @Test
  public void aServerErrorIsRetriedAClientErrorDropsTheBatchAndLongQueuesGoInBatches() throws Exception {
    // 404: the JVM's HttpURLConnection, unlike Android's, gives the error stream through
    // FileNotFoundException only for 404 and 410.
    final Deque<Integer> codes = new ArrayDeque<>(Arrays.asList(503, 200, 404));
    final List<JSONObject> bodies = new ArrayList<>();
    HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    api.createContext("/device/tag", exchange -> {
      // The \A delimiter reads the whole body in one token, so each request's tags array can be
      // counted.
      try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
        bodies.add(new JSONObject(body.next()));
      } catch (org.json.JSONException e) {
        throw new IllegalStateException(e);
      }
      // poll() gives null once the scripted 503, 200 and 404 are used up, and from then on every
      // request gets 200.
      Integer code = codes.poll();
      byte[] response = "{}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(code == null ? 200 : code, response.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(response);
      }
    });
    api.start();
    Settings settings = settings("http://127.0.0.1:" + api.getAddress().getPort());
    LPDbAdapter db = new LPDbAdapter(context, "batches");
    RichHandler handler = new RichHandler(Looper.getMainLooper());
    try {
      db.addTag("a", "1");
      // 503 and then 200: the batch is sent twice and cleared after the 200, giving two bodies and
      // an empty store.
      handler.postRetryableTask(new SendTagTask(settings, "tok", db));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      assertEquals(2, bodies.size());
      assertTrue(db.query().isEmpty());

      db.addTag("b", "2");
      // The 404 is a client error: one more body, and the batch is dropped instead of retried,
      // even with 60 s of clock.
      handler.postRetryableTask(new SendTagTask(settings, "tok", db));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
      assertEquals(3, bodies.size());
      assertTrue(db.query().isEmpty());

      // 25 tags go out as 10, 10 and 5 in three requests from a single posted task, all answered
      // with 200.
      for (int i = 0; i < 25; i++) {
        db.addTag("t" + i, "v");
      }
      handler.postRetryableTask(new SendTagTask(settings, "tok", db));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      assertEquals(6, bodies.size());
      assertEquals(10, bodies.get(3).getJSONArray("tags").length());
      assertEquals(10, bodies.get(4).getJSONArray("tags").length());
      assertEquals(5, bodies.get(5).getJSONArray("tags").length());
      assertTrue(db.query().isEmpty());
    } finally {
      api.stop(0);
    }
  }
}

/*
 * Runs the push client's work on one background thread. start() starts the thread and builds the
 * RichHandler on its looper. It then schedules a flush of stored tags every minute, queues a
 * feature report, and either reports a stored token or queues a token fetch. Tag changes are saved
 * to the local database through retryable tasks on that same handler, and flush() sends them only
 * once a token exists. Token listeners are always called on the main thread through mainHandler.
 * The methods that post to handler need start() to have run first, because handler is only
 * assigned there.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class LogPushWithSettings extends LogPushBase {
  private static final String TAG = LogPushWithSettings.class.getSimpleName();

  public static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(1);
  public static final long FLUSH_INITIAL_DELAY = TimeUnit.SECONDS.toMillis(3);
  /**
   * 3,000 ms plus 7,000 ms gives 10,000 ms, so the feature report is queued to run about 7 seconds
   * after the first flush.
   */
  public static final long SEND_FEATURE_DELAY = FLUSH_INITIAL_DELAY + TimeUnit.SECONDS.toMillis(7);

  private final HandlerThread handlerThread;
  private final Handler mainHandler;
  private final Settings settings;
  private final TokenStore tokenStore;
  private final LPDbAdapter dbAdapter;
  private CustomFieldHandler customFieldHandler;

  /**
   * Stays null until start() runs, so tag setters, flush() and the open report in handleMessage
   * cannot be used before start().
   */
  private RichHandler handler;

  LogPushWithSettings(Settings settings) {
    this.settings = settings;
    // The second argument is passed as the worker thread's priority.
    this.handlerThread = new HandlerThread("LogPush-Worker", 1);
    dbAdapter = new LPDbAdapter(settings.getContext());
    tokenStore = new TokenStore(settings.getContext());
    // Bound to the main looper, so listener callbacks reach the app on the UI thread even when the
    // token is found by a task on the worker thread.
    mainHandler = new Handler(Looper.getMainLooper());
  }

  private void runOnErrorTokenListener(final Throwable error) {
    // The listener is read from settings when the runnable runs, not when it is posted. A
    // RuntimeException thrown by the app's listener is logged instead of escaping onto the main
    // thread.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        final OnErrorTokenListener listener = settings.getOnErrorTokenListener();
        if (listener != null) {
          try {
            listener.onErrorToken("Failed to get device token: " + error.getMessage());
          } catch (RuntimeException e) {
            Logger.user.e(TAG, "Failed to call onErrorToken()", e);
          }
        }
      }
    });
  }

  private void runOnGetTokenListener(final String token) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        final OnGetTokenListener listener = settings.getOnGetTokenListener();
        if (listener != null) {
          try {
            listener.onGetToken(token);
          } catch (RuntimeException e) {
            Logger.user.e(TAG, "Failed to call onGetToken()", e);
          }
        }
      }
    });
  }

  @Override
  protected LogPush deleteVerifiedTag(final String tagToDelete) {
    handler.postRetryableTask(new SaveDeleteTagTask(dbAdapter, tagToDelete));
    return this;
  }

  /**
   * Send all tags
   */
  @Override
  public LogPush flush() {
    // The token is checked on every call, including the periodic ones from start(). Without a
    // token the stored tags stay in the database until a later flush. The send task goes through
    // plain post, not postRetryableTask.
    if (tokenStore.existsToken(settings)) {
      final String token = tokenStore.loadToken();
      SendTagTask sendTask = new SendTagTask(settings, token, dbAdapter);
      handler.post(sendTask);
    } else {
      Logger.lib.d(TAG, "Token doesn't exist. Skipped to post SendTagTask");
    }
    return this;
  }

  /**
   * Get the deviceToken, if it is already stored
   *
   * @return device token in String, or null if not yet stored
   */
  @Override
  public String getToken() {
    if (tokenStore.existsToken(settings)) {
      return tokenStore.loadToken();
    } else {
      return null;
    }
  }

  /**
   * Synchronized, so messages from concurrent intents are handled one at a time. A missing token
   * or pushToken only skips the open report. The custom field and the launch URL are still
   * processed.
   */
  synchronized void handleMessage(LPMessage message) {
    final String token = tokenStore.loadToken();
    final String pushToken = message.getPushToken();

    if (token == null) {
      Logger.lib.w(TAG, "LPMessage comes before storing token: " + message);
    } else if (pushToken == null) {
      Logger.lib.w(TAG, "pushToken doesn't exist");
    } else {
      SendOpenTask task = new SendOpenTask(settings, token, pushToken);
      handler.postRetryableTask(task);
    }

    final JSONObject customField = message.getCustomField();
    // Exceptions from the app's handler are caught here, so a failing handler cannot stop the
    // launch URL below from being opened.
    if (customFieldHandler != null && customField != null) {
      try {
        customFieldHandler.handleCustomField(customField);
      } catch (RuntimeException e) {
        Logger.user.e(TAG, e);
      }
    }

    final String launchUrl = message.getLaunchUrl();
    if (launchUrl != null) {
      IntentUtil.tryOpenUrl(settings.getContext(), launchUrl);
    }
  }

  void handleMessageInIntent(Intent intent) {
    LPMessage message = LPMessage.parse(intent);
    // Intents that carry no parseable message are ignored.
    if (message == null) return;

    handleMessage(message);
  }

  @Override
  public void onNewIntent(Intent intent) {
    Logger.lib.v(TAG, "onNewIntent() called");

    // Handle the message carried by the intent, opening its launch URL if any.
    handleMessageInIntent(intent);
  }

  public void setCustomFieldHandler(CustomFieldHandler customFieldHandler) {
    this.customFieldHandler = customFieldHandler;
  }

  @Override
  protected LogPush setVerifiedTag(final String tagName, final String value) {
    handler.postRetryableTask(new SaveTagTask(dbAdapter, tagName, value));

    return this;
  }

  @Override
  protected LogPush setVerifiedTag(final String tagName, final Date value) {
    handler.postRetryableTask(new SaveTagTask(dbAdapter, tagName, value));

    return this;
  }

  /**
   * Order matters: the looper exists only after handlerThread.start(), and every task below is
   * posted to the handler built from it.
   */
  void start() {
    handlerThread.start();
    // RichHandler needs the looper of the started handlerThread.
    handler = new RichHandler(handlerThread.getLooper());

    // Send all tags repeatedly
    handler.postPeriodically(new Runnable() {
      @Override
      public void run() {
        flush();
      }
    }, FLUSH_INTERVAL, FLUSH_INITIAL_DELAY);

    handler.postRetryableTask(new SendFeatureTask(settings), SEND_FEATURE_DELAY);

    // With a stored token the listener is told at once and no fetch is queued. Otherwise
    // GetTokenTask forwards its result or error to the matching listener on the main thread.
    if (tokenStore.existsToken(settings)) {
      runOnGetTokenListener(tokenStore.loadToken());
    } else {
      Logger.lib.d(TAG, "No token found. Starting GetTokenTask.");
      handler.postRetryableTask(
        new GetTokenTask(settings,
          new Function1<String, Void>() {
            @Override
            public Void apply(String input) {
              runOnGetTokenListener(input);
              return null;
            }
          },
          new Function1<Throwable, Void>() {
            @Override
            public Void apply(Throwable input) {
              runOnErrorTokenListener(input);
              return null;
            }
          }));
    }
  }

  void stop() {
    // Quitting the looper drops pending tasks, including the repeating flush. The handler field
    // keeps pointing at the stopped looper.
    handlerThread.quit();
  }
}

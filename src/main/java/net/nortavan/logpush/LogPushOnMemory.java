package net.nortavan.logpush;

import android.content.Intent;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.Map;

import lombok.NonNull;

/**
 * Save values on memory and move them to forwardee by {@link #moveDataTo(LogPush)}.
 */
final class LogPushOnMemory extends LogPushBase {

  private static final String TAG = LogPushOnMemory.class.getSimpleName();

  private final SetDeleteTags setDeleteTags = new SetDeleteTags();

  /**
   * A {@link LogPush} class where events should be forwarded to.
   */
  @NonNull
  private final Gettable<LogPush> forwarderGettable;

  /**
   * @param forwarderGettable a {@link LogPush} class where events should be forwarded to
   */
  LogPushOnMemory(@NonNull Gettable<LogPush> forwarderGettable) {
    if (forwarderGettable == null) {
      throw new NullPointerException("forwarderGettable");
    }

    this.forwarderGettable = forwarderGettable;
  }

  /**
   * Delete the deleted tags on {@code logPush}.
   *
   * @param logPush where the deletions are copied to
   */
  private void copyDeleteTags(LogPush logPush) {
    for (String name : setDeleteTags.getDeleteTags()) {
      logPush.deleteTag(name);
    }
  }

  /**
   * Copy tag to {@code logPush}.
   *
   * @param logPush where the tags are copied to
   */
  private void copyTagsTo(LogPush logPush) {
    for (Map.Entry<String, Object> tag : setDeleteTags.getTags().entrySet()) {
      // setDeleteTags only ever receives String or Date values from setVerifiedTag, so the else
      // branch signals a broken invariant.
      if (tag.getValue() instanceof String) {
        logPush.setTag(tag.getKey(), (String) tag.getValue());
      } else if (tag.getValue() instanceof Date) {
        logPush.setTag(tag.getKey(), (Date) tag.getValue());
      } else {
        throw new IllegalStateException("Should not reached: " + tag);
      }
    }
  }

  @NonNull
  @Override
  protected LogPush deleteVerifiedTag(String name) {
    // Once the forwarder is available, calls pass straight through and nothing more is buffered;
    // buffering only happens before that.
    LogPush logPush = forwarderGettable.get();

    if (logPush != null) {
      return logPush.deleteTag(name);
    } else {
      setDeleteTags.deleteTag(name);

      return this;
    }
  }

  @NonNull
  @Override
  public LogPush flush() {
    // Without a forwarder there is nothing to send, so the call is a logged no-op.
    LogPush logPush = forwarderGettable.get();

    if (logPush != null) {
      return logPush.flush();
    } else {
      Logger.user.i(TAG, "flush() is not effective until LogPush is initialized");

      return this;
    }
  }

  @Nullable
  @Override
  @CheckResult
  public String getToken() {
    // No token exists before the forwarder is ready.
    return null;
  }

  /**
   * Move data to {@code logPush}. All of data are removed after moves.
   *
   * @param logPush a {@link LogPush} where events should be forwarded to
   */
  synchronized void moveDataTo(@NonNull LogPush logPush) {
    if (logPush == null) {
      throw new NullPointerException("logPush");
    }

    // Tags are replayed before deletions, so a name both set and later deleted ends up deleted on
    // the forwardee regardless of call order.
    copyTagsTo(logPush);
    copyDeleteTags(logPush);

    // Clearing after both copies prevents a second call from replaying the same data.
    setDeleteTags.clear();
  }

  @Override
  public void onNewIntent(@Nullable Intent intent) {
    // The intent is dropped, not buffered; any push data in it is lost.
    Logger.user.w(TAG, "onNewIntent() was called before LogPush is initialized");
  }

  @NonNull
  @Override
  protected LogPush setVerifiedTag(String name, String value) {
    LogPush logPush = forwarderGettable.get();

    if (logPush != null) {
      return logPush.setTag(name, value);
    } else {
      setDeleteTags.setTag(name, value);

      return this;
    }
  }

  @NonNull
  @Override
  protected LogPush setVerifiedTag(String name, Date value) {
    LogPush logPush = forwarderGettable.get();

    if (logPush != null) {
      return logPush.setTag(name, value);
    } else {
      setDeleteTags.setTag(name, value);

      return this;
    }
  }
}

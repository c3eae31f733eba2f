/*
 * Implements the public tag API by routing every overload through TagValidator and handing only
 * checked names and values to the abstract hooks. Numeric and name-only overloads first become
 * strings, so they meet the same value check as string tags. Date tags have only their name
 * checked. The public methods are final, so a subclass cannot bypass validation.
 */
package net.nortavan.logpush;

import android.os.Build;
import android.support.annotation.CheckResult;

import java.util.Date;

import lombok.NonNull;

/**
 * Validates tag names and values before passing them to the subclass.
 */
abstract class LogPushBase implements LogPush {

  @NonNull
  @Override
  public final LogPush deleteTag(@NonNull String name) {
    return deleteVerifiedTag(TagValidator.validateName(name).getStringOrThrowException());
  }

  @Override
  public abstract LogPush flush();

  @NonNull
  @Override
  public final LogPush setDeviceTags() {
    // Each device tag goes through the public setTag, so it is validated like a user tag; the
    // method returns this, not the hooks' results.
    setTagWithCurrentTime("latest_launch_time");
    setTag("OS", "Android");
    setTag("OS_version", Build.VERSION.RELEASE);
    setTag("language", DeviceInfo.getOsLanguage());
    setTag("timezone", DeviceInfo.getOsTimeZone());
    setTag("device_name", DeviceInfo.getDeviceName());

    return this;
  }

  @NonNull
  @Override
  public final LogPush setTag(String name) {
    // A name-only tag is stored as an empty-string value.
    return setTag(name, "");
  }

  @NonNull
  @Override
  public final LogPush setTag(String name, double value) {
    // For example, 1.5 becomes "1.5" before the value check.
    return setTag(name, Double.toString(value));
  }

  @NonNull
  @Override
  public final LogPush setTag(String name, long value) {
    return setTag(name, Long.toString(value));
  }

  @NonNull
  @Override
  public final LogPush setTag(@NonNull String name, @NonNull String value) {
    // The hook's result is returned as is, so callers may get a different LogPush than this.
    return setVerifiedTag(TagValidator.validateName(name).getStringOrThrowException(),
            TagValidator.validateValue(value).getStringOrThrowException());
  }

  @NonNull
  @Override
  public final LogPush setTag(@NonNull String name, @NonNull Date value) {
    // Dates skip value validation; only the name is checked.
    return setVerifiedTag(TagValidator.validateName(name).getStringOrThrowException(), value);
  }

  @NonNull
  @Override
  public final LogPush setTagWithCurrentTime(String name) {
    return setTag(name, new Date());
  }

  @NonNull
  @CheckResult
  protected abstract LogPush deleteVerifiedTag(@NonNull String name);

  @NonNull
  @CheckResult
  protected abstract LogPush setVerifiedTag(@NonNull String name, @NonNull String value);

  @NonNull
  @CheckResult
  protected abstract LogPush setVerifiedTag(@NonNull String name, @NonNull Date value);
}

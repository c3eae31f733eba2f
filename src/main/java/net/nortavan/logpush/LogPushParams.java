package net.nortavan.logpush;

import android.app.Activity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Parameters of {@link LogPush}.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@Builder
public final class LogPushParams {

  /**
   * An {@link Activity} object.
   */
  @NonNull
  @Getter
  private final Activity activity;

  /**
   * An application ID of your project.
   */
  @NonNull
  @Getter
  private final String applicationId;

  /**
   * A secret key of your project.
   */
  @NonNull
  @Getter
  private final String secretKey;

  /**
   * The Sender ID to receive push notification.
   */
  @NonNull
  @Getter
  private final String senderId;

  /**
   * Allow LogPush client to distinguish execution environments.
   */
  @NonNull
  @Getter
  private final LPEnvironment environment;

  /**
   * Whether OS version, OS language, OS timezone and device name are set to tag. Always true.
   */
  @Getter
  private final boolean setDeviceTag = true;

  /**
   * An API base URL.
   */
  @Getter
  private final String baseUrl;

  /**
   * Handler of the custom field.
   */
  @Getter
  private final CustomFieldHandler customFieldHandler;

  /**
   * Listener that receives the token.
   *
   * @see LogPush#getToken()
   */
  @Getter
  private final OnGetTokenListener onGetTokenListener;

  /**
   * Listener that receives token errors.
   */
  @Getter
  private final OnErrorTokenListener onErrorTokenListener;
}

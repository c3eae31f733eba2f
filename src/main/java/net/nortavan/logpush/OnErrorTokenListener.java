package net.nortavan.logpush;

/**
 * Listener told on the main thread when the device token could not be had.
 */
public interface OnErrorTokenListener {
  /**
   * The message begins "Failed to get device token: ".
   */
  void onErrorToken(String message);
}

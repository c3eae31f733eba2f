package net.nortavan.logpush;

/**
 * Listener that receives the device token on the main thread.
 */
public interface OnGetTokenListener {
  /**
   * The token is the one getToken returns afterwards.
   */
  void onGetToken(String token);
}

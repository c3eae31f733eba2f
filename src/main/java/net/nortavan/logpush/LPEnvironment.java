package net.nortavan.logpush;

/**
 * Execution environment of the app, sent with every request.
 */
public enum LPEnvironment {
  /**
   * Sent to the server in lower case, e.g. "development".
   */
  Development,
  Production
}

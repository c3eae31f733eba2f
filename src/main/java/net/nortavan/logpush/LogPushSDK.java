package net.nortavan.logpush;

/**
 * The start of the library. Calls made through {@link #getInstance()} before
 * {@link #initialize(LogPushParams)} are kept in memory and moved over at the start.
 */
public final class LogPushSDK {

  /**
   * Volatile so getInstance, which is not synchronized, sees what initialize publishes.
   */
  private static volatile LogPushWithSettings logPushWithSettings;

  private static final LogPushOnMemory logPushOnMemory = new LogPushOnMemory(new Gettable<LogPush>() {
    @Override
    public LogPush get() {
      return logPushWithSettings;
    }
  });

  private LogPushSDK() {}

  public static LogPush getInstance() {
    // Read once into a local so the null check and the return see the same value.
    final LogPush logPush = logPushWithSettings;
    return logPush != null ? logPush : logPushOnMemory;
  }

  /**
   * Starts the library, typically from the launch activity's onCreate(). A second call replaces
   * and stops the instance the first one started.
   */
  public static synchronized LogPush initialize(LogPushParams params) {
    final LogPushWithSettings logPush = new LogPushWithSettings(new Settings(params));
    logPush.setCustomFieldHandler(params.getCustomFieldHandler());
    logPush.start();

    if (logPushWithSettings != null) {
      logPushWithSettings.stop();
    }
    // What was kept in memory moves before the field is set, so getInstance gives the memory
    // instance until then.
    logPushOnMemory.moveDataTo(logPush);
    logPushWithSettings = logPush;

    if (params.isSetDeviceTag()) {
      logPush.setDeviceTags();
    }
    // A tap on a notification that launched the app is reported through the activity's intent.
    logPush.onNewIntent(params.getActivity().getIntent());
    return logPush;
  }
}

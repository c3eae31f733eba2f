/*
 * Broadcast receiver that handles push-related intents and then passes each one on to the
 * ReceiverHub superclass. A registration intent that carries an "unregistered" extra clears the
 * stored token. Other intents are classified by GoogleCloudMessaging, and a "gcm" message that
 * parses with non-null message text is shown through GCMHandler. Runtime errors during
 * classification or display are logged and swallowed, so the superclass call still follows.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMReceiver extends ReceiverHub {
    private static final String TAG = GCMReceiver.class.getSimpleName();

    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String UNREGISTERED = "unregistered";

    private void handleRegistrationIntent(Context context, Intent intent) {
        String unregistered = intent.getStringExtra(UNREGISTERED);
        // Only the presence of the extra matters and its value is ignored. A registration intent
        // without it does nothing here.
        if (unregistered != null) {
            TokenStore store = new TokenStore(context);
            Logger.lib.i(TAG, "Received unregistered. Token will be cleared.");
            store.clearToken();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            handleRegistrationIntent(context, intent);
        } else {
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String messageType = gcm.getMessageType(intent);
                if (messageType != null) {
                    switch (messageType) {
                        case "gcm":{
                            Logger.lib.v(TAG, "intent:" + intent.getExtras());
                            LPMessage message = LPMessage.parse(intent);
                            // Messages that fail to parse, or that parse without message text,
                            // produce no notification.
                            if (message != null && message.getMessage() != null) {
                                GCMHandler handler = new GCMHandler();
                                handler.showNotification(context, intent, message);
                            }
                            break;
                        }
                        default:
                            Logger.lib.v(TAG, "Unhandled GCM messageType: " + messageType);
                            break;
                    }
                } else {
                    /* no GCM message type: the intent is not a GCM message */
                    Logger.lib.v(TAG, "Non GCM message");
                }
            } catch (RuntimeException e) {
                Logger.user.e(TAG, e);
            }
        }
        // Reached after both branches, including when the GCM branch has caught a runtime
        // exception.
        super.onReceive(context, intent);
    }
}

/*
 * Stand-in for Google Play services' GCM client; no registry serves it. Only what LogPush calls:
 * the instance and a broadcast's message type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The GCM message type of a broadcast: its "message_type" extra, "gcm" for a plain message,
     * null for an intent that is not a GCM broadcast.
     */
    public String getMessageType(Intent intent) {
        if (!RECEIVE_ACTION.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}

/*
 * Stand-in for Google Play services' InstanceID; no registry serves it and its token service
 * can't be reached here. It issues a random token per sender ID and scope, the same one on each
 * later call, and refuses a sender ID that is not a number (GCM sender IDs are project numbers)
 * with an IOException.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    private final Map<String, String> tokens = new HashMap<>();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Returns the registration token for the sender ID and scope.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (!senderId.matches("[0-9]+")) {
            throw new IOException("INVALID_SENDER");
        }
        String key = senderId + "/" + scope;
        String token = tokens.get(key);
        if (token == null) {
            // The token is made locally; the real InstanceID gets it from Google's servers.
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(key, token);
        }
        return token;
    }
}

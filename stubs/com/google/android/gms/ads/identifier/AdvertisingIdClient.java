/*
 * Stand-in for Google Play services' advertising ID client (an ad service: not rebuilt here). It
 * gives one random advertising ID, kept for the process, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString(), false);

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        // Ignores context and never throws, even on the main thread, unlike Play services.
        return INFO;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        /** The advertising ID. */
        public String getId() {
            return id;
        }

        /** Whether the user limited ad tracking. */
        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}

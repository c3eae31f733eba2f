/*
 * Stand-in for Google Play services' InstanceID listener service, under the shrunk name an
 * obfuscated app build gives it; no registry serves it. The host calls onTokenRefresh() when the
 * token must be renewed.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class b extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for Google Play services' InstanceID listener service; no registry serves it. The host calls onTokenRefresh() when the
 * token must be renewed.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /**
     * Unlike the real service, nothing here ever calls this.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

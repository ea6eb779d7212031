/*
 * Stand-in for Google Play services' InstanceIDListenerService
 * (com.google.android.gms:play-services-gcm), which no package registry here serves. A plain
 * Service whose onTokenRefresh is the hook the real library calls when tokens must be renewed;
 * the stand-in's tokens never change, so nothing calls it.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

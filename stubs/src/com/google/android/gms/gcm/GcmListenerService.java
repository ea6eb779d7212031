/*
 * Stand-in for Google Play services' GcmListenerService (com.google.android.gms:play-services-gcm),
 * which no package registry here serves. A plain Service: a message is delivered by starting the
 * service with the GCM receive action, the sender in the "from" extra and the message data in the
 * other extras, and it reaches onMessageReceived as the real library would hand it over.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * @param from the sender id of the message
     * @param data the message's key/value pairs
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Relays an incoming alarm broadcast to in-process listeners by re-sending it as a local
 * ACTION_WAKEUP broadcast, which components registered with LocalBroadcastManager, such as the
 * alarm screen, receive.
 */
package com.be.commotion.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class CommotionAlarmReceiver extends BroadcastReceiver
{

    public static final String ACTION_WAKEUP = "com.commotion.be.service.CommotionAlarmReceiver.ACTION_WAKEUP";
    public static final String EXTRA_STATION_ID = "com.commotion.be.service.CommotionAlarmReceiver.EXTRA_STATION_ID";

    private static final String TAG = "CommotionAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "Received an alarm!");

        // The relayed intent is built fresh with no extras, so nothing carried on the incoming
        // alarm intent is forwarded.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_WAKEUP));
    }
}

/*
 * Handles incoming push messages by recording each one in Settings and posting a system
 * notification whose tap opens the notification list screen. A message must carry both an apiKey
 * and a message text; otherwise it is logged and dropped before anything is stored or shown. The
 * stored entry pairs the apiKey and text with the message's send time.
 */
package com.be.commotion.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.ui.NotificationActivity;
import com.google.android.gms.gcm.GcmListenerService;

public class PushNotificationReceiver extends GcmListenerService
{
    /**
     * One fixed notification ID means each new push replaces the one already shown instead of
     * stacking a new entry.
     */
    private static final int NEW_PUSH_ID = 9006;

    private static final String TAG = "PushNotificationReceive";

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        String apiKey = data.getString("apiKey");
        String pushMsg = data.getString("message");

        if (apiKey == null || pushMsg == null)
        {
            Log.e(TAG, "Received a notification with unexpected parameters");
            return;
        }

        Settings settings = Settings.getCommotionSettings(this);
        // The send time is stored as the decimal string of a long; Bundle.getLong yields 0 when
        // the key is absent, so such a message is stored with "0".
        settings.addNotification(apiKey, pushMsg, String.valueOf(data.getLong("google.sent_time")));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent across every push
        // rather than creating one per message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent( this, NotificationActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT );

        // Auto-cancel removes the notification once the user taps it.
        notificationManager.notify(NEW_PUSH_ID, new NotificationCompat.Builder(this).
                setSmallIcon( R.drawable.ic_message_white_24dp ).
                setContentTitle( getString(R.string.app_name)).
                setContentText( pushMsg ).
                setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) ).
                setContentIntent( contentIntent ).
                setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).
                setAutoCancel( true ).
                build());

    }
}

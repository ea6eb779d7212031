package com.be.commotion.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNOperationType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Collections;
import java.util.List;

/**
 * Started service that owns a single PubNub client and relays channel messages to the app as local
 * broadcasts; bound clients call subscribe and unsubscribe through StreamListenerBinder.
 */
public class StreamListenerService extends Service
{
    public static final String ACTION_MESSAGE_RECEIVED = "com.be.commotion.service.StreamListenerService.action_message_received";
    public static final String EXTRA_STREAM_MESSAGE = "com.be.commotion.service.StreamListenerService.extra_stream_message";

    // Set on the intent when starting the service to ensure that pubnub has a key to use
    public static final String EXTRA_SUBSCRIBE_KEY = "com.be.commotion.service.StreamListenerService.extra_subscribe_key";

    private static final String TAG = "StreamListenerService";

    private PubNub mPubNub;

    // We want to avoid requesting pubnub to subscribe to a channel we're already subscribed to,
    // so we keep track of the channels that we are currently subscribed to
    private ArraySet<String> mSubscribedChannels;

    private final IBinder mBinder = new StreamListenerBinder();

    public StreamListenerService() {}

    /**
     * Call with care, don't modify the members of the returned set.
     * @return The set of channels that are subscribed through pubnub
     */
    public ArraySet<String> getSubscribedChannels()
    {
        // Created lazily because the PubNub status callback may touch the set before anything else
        // has.
        if(mSubscribedChannels == null)
            mSubscribedChannels = new ArraySet<String>();
        return mSubscribedChannels;
    }

    /**
     * @param subKey Key to subscribe for streams
     * @return The pubnub instance
     */
    private PubNub getPubNub(String subKey)
    {
        // The client is built only once, so the subscribe key from the first start command wins;
        // later keys are ignored.
        if(mPubNub == null)
        {
            PNConfiguration pnConfiguration = new PNConfiguration();
            pnConfiguration.setSubscribeKey(subKey);
            if (System.getProperty("commotion.pubnub.origin") != null) {
                pnConfiguration.setOrigin(System.getProperty("commotion.pubnub.origin")).setSecure(false);
            }
            mPubNub = new PubNub(pnConfiguration);

            mPubNub.addListener(new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {

                    PNStatusCategory pnStatus = status.getCategory();
                    if (pnStatus == PNStatusCategory.PNDisconnectedCategory) {
                        Log.d(TAG, "Disconnected from pubnub");
                    } else if (pnStatus == PNStatusCategory.PNConnectedCategory
                            || pnStatus == PNStatusCategory.PNAcknowledgmentCategory) { // an unsubscribe is acknowledged
                        PNOperationType operation = status.getOperation();
                        if (operation == PNOperationType.PNSubscribeOperation)
                        {
                            // The tracked set changes only when PubNub confirms the operation, not
                            // when subscribe or unsubscribe is called, so a quick repeat call can
                            // still reach PubNub before the set updates.
                            List<String> subscribed = status.getAffectedChannels();

                            // Since this is a subscription, we know that the affected channel
                            // names need to be added to the set tracking the subscribed
                            // streams (only if they are not already tracked), under the lock that
                            // subscribe, unsubscribe and isSubscribedTo take on the main thread
                            synchronized (StreamListenerService.this) {
                                for(String s : subscribed)
                                {
                                    if(!StreamListenerService.this.getSubscribedChannels().contains(s))
                                    {
                                        Log.d(TAG, "Subscribed to " + s);
                                        StreamListenerService.this.getSubscribedChannels().add(s);
                                    }
                                }
                            }
                        }
                        else if (operation == PNOperationType.PNUnsubscribeOperation)
                        {
                            List<String> unsubscribed = status.getAffectedChannels();

                            // Similarly, since this is an unsubscription, we know that the affected
                            // channel names need to be removed.
                            synchronized (StreamListenerService.this) {
                                for(String s : unsubscribed)
                                {
                                    if(StreamListenerService.this.getSubscribedChannels().contains(s))
                                    {
                                        Log.d(TAG, "Unsubscribed from " + s);
                                        StreamListenerService.this.getSubscribedChannels().remove(s);
                                    }
                                }
                            }
                        }
                        else
                        {
                            Log.d(TAG, "Connected to pubnub");
                        }

                    } else if (pnStatus == PNStatusCategory.PNReconnectedCategory) {
                        Log.d(TAG, "Reconnected to pubnub");
                    }
                }

                @Override
                public void message(PubNub pubnub, PNMessageResult message) {
                    Log.d(TAG, "Received message from pubnub");

                    // Notify listeners through a local broadcast
                    Intent messageReceieved = new Intent(ACTION_MESSAGE_RECEIVED);
                    // The payload is sent as the JSON text of the message; receivers must parse
                    // EXTRA_STREAM_MESSAGE themselves.
                    messageReceieved.putExtra(EXTRA_STREAM_MESSAGE, message.getMessage().toString());
                    messageReceieved.setType("application/json");
                    LocalBroadcastManager bcastmgr = LocalBroadcastManager.getInstance(StreamListenerService.this);
                    bcastmgr.sendBroadcast(messageReceieved);
                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                    Log.d(TAG, "Received presence update from pubnub");
                }
            });
        }

        return mPubNub;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        // With START_REDELIVER_INTENT the intent is redelivered after a restart, but if the first
        // start lacks a key, mPubNub stays null and subscribe or unsubscribe will throw.
        String pnSubKey = intent.getStringExtra(EXTRA_SUBSCRIBE_KEY);
        if(pnSubKey != null) {
            mPubNub = getPubNub(pnSubKey);
        }
        else
        {
            Log.w(TAG, "Pubnub received start command without subscription key");
        }

        // Asks the system to restart the service with the same intent if it is killed, so the
        // subscribe key survives.
        return START_REDELIVER_INTENT;
    }

    public synchronized Boolean isSubscribedTo(String channelName)
    {
        return getSubscribedChannels().contains(channelName);
    }

    /**
     * Synchronized so two callers cannot both pass the check at once, though duplicates remain
     * possible until PubNub confirms the first request.
     */
    public synchronized void subscribe(String channelName)
    {
        if(!isSubscribedTo(channelName))
        {
            // Requires a start command with a subscribe key to have run first, since mPubNub is
            // only set there.
            mPubNub.subscribe().channels(Collections.singletonList(channelName)).execute();
        }
    }

    public synchronized void unsubscribe(String channelName)
    {
        if(isSubscribedTo(channelName))
        {
            mPubNub.unsubscribe().channels(Collections.singletonList(channelName)).execute();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Class used for the client Binder.
     */
    public class StreamListenerBinder extends Binder {
        public StreamListenerService getService() {
            // Return this instance so clients can call public methods
            return StreamListenerService.this;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The client's subscribe loop and threads end with the service.
        if (mPubNub != null) {
            mPubNub.destroy();
        }
    }
}

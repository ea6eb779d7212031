/*
 * Hosts the main screen for the chosen radio station: a tabbed pager built from the station's
 * buttons, an action-bar play toggle, and an ongoing "now playing" media notification. onCreate
 * loads the station configuration, resolves the station key, provisions the device user, builds
 * the pages, creates the media browser for StreamingAudioService and starts and binds
 * StreamListenerService; onStart then connects the browser. Once connected, a
 * MediaControllerCompat is stored on the activity, and its playback callbacks update
 * mPlaybackState, which drives both the menu icon and which action the notification offers. Song
 * updates arrive either from the now-playing HTTP request or as local broadcasts from the listener
 * service; both set mNowPlaying and refresh the notification, and again once its artwork is
 * fetched. onDestroy undoes the receivers, subscription, browser connection, binding and
 * notification.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.be.commotion.R;
import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.modules.CommotionUser;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemNugget;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.service.CommotionAlarmReceiver;
import com.be.commotion.service.StreamListenerService;
import com.be.commotion.service.StreamingAudioService;
import com.be.commotion.util.CommotionFragment;
import com.be.commotion.util.CommotionHttpClient;
import com.be.commotion.util.SocialHelpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements StationPickerFragment.StationPickerListener {

    /**
     * Shared by notify in displayNowPlayingNotification and cancel in onDestroy, so each update
     * replaces the same notification rather than stacking new ones.
     */
    private static final int NOW_PLAYING_NOTIFICATION_ID = 1348;
    private static final String TAG = "MainActivity";

    /**
     * Station key extra; when present in onCreate it overrides the saved station and is written
     * back to Settings as the current one.
     */
    public static String EXTRA_STATION_ID = "com.be.commotion.ui.MainActivity.extra_station_id";
    /**
     * Put on the relaunch intent by onStationChosen; nothing in this class reads it.
     */
    public static String EXTRA_CONNECT = "extra_connect";

    /**
     * When true, onCreateOptionsMenu gives the play item a spinner action view; it is set on a
     * play/stop tap and cleared by playerStarted/playerStopped while in the foreground.
     */
    private boolean showSpinnerForAudioPlayback;
    private android.support.v4.view.ViewPager pager;
    private MainPageAdapter pageAdapter;
    private PagerSlidingTabStrip tabStrip;
    private Settings mSettings;
    private QuickAction popupRadio;
    private StreamListenerService mListenerService;
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Last known PlaybackStateCompat state, starting as STATE_NONE; it picks the menu icon and the
     * notification's play or pause action.
     */
    private int mPlaybackState;

    /**
     * True between onResume and onPause; player callbacks touch the menu or show a toast only
     * while it is set.
     */
    private boolean mIsForeground;
    /**
     * Song last received from the server or the stream broadcast, or null when none is known; a
     * null value makes the notification read "Listen live!".
     */
    private StreamItemSong mNowPlaying;

    /**
     * Keeps the activity in step with the audio service's session; registered in onConnected and
     * unregistered in onDestroy.
     */
    private MediaControllerCompat.Callback mMediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Stored before dispatch, because playerStarted and playerStopped rebuild the
            // notification from this value to choose between play and pause.
            mPlaybackState = state.getState();

            switch (mPlaybackState) {
                case PlaybackStateCompat.STATE_NONE:
                    Log.i(TAG, "onPlaybackStateChanged() - NONE");
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    Log.i(TAG, "onPlaybackStateChanged() - STOPPED");
                    MainActivity.this.playerStopped();
                    break;
                // Paused is handled exactly like stopped, so the UI never shows a separate paused
                // state.
                case PlaybackStateCompat.STATE_PAUSED:
                    Log.i(TAG, "onPlaybackStateChanged() - PAUSED");
                    MainActivity.this.playerStopped();
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    Log.i(TAG, "onPlaybackStateChanged() - PLAYING");
                    MainActivity.this.playerStarted();
                    break;
                // Buffering and connecting only log, leaving the menu and notification as they
                // were until a playing, stopped or error state arrives.
                case PlaybackStateCompat.STATE_BUFFERING:
                    Log.i(TAG, "onPlaybackStateChanged() - BUFFERING");
                    break;
                case PlaybackStateCompat.STATE_CONNECTING:
                    Log.i(TAG, "onPlaybackStateChanged() - CONNECTING");
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    Log.i(TAG, "onPlaybackStateChanged() - ERROR");
                    MainActivity.this.playerError();
                    break;
                default:
                    Log.w(TAG, "Playback state:" + String.valueOf(state.getState()));
            }
        }
    };

    /**
     * Stops playback when the system reports that audio is about to become noisy, for example when
     * headphones are unplugged; registered in configureAudioPlayback.
     */
    private BroadcastReceiver mBecomingNoisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

                MediaControllerCompat controller = MediaControllerCompat.getMediaController(MainActivity
                        .this);
                // The controller exists only after onConnected has stored it, and transport
                // controls need a live browser connection, so both are checked before stopping.
                if (controller != null && mMediaBrowser != null && mMediaBrowser.isConnected()) {
                    controller.getTransportControls().stop();
                }
            }
        }
    };

    /**
     * Starts playback whenever the wakeup action is broadcast locally, under the same controller
     * and connection checks as the noisy receiver.
     */
    private BroadcastReceiver mWakeupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(MainActivity
                    .this);
            if (controller != null && mMediaBrowser != null && mMediaBrowser.isConnected()) {
                controller.getTransportControls().play();
            }
        }
    };


    /**
     * Receives messages relayed by StreamListenerService; those that parse into a StreamItemSong
     * change mNowPlaying and the notification, and a StreamItemNugget is shown by showNugget.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String rawMessageJson = intent.getStringExtra(StreamListenerService.EXTRA_STREAM_MESSAGE);
            // Broadcasts without the message extra are ignored.
            if (rawMessageJson != null) {
                try {
                    StreamItem item = StreamItem.processMessage(context, new JSONObject(rawMessageJson),
                            false);
                    if (item instanceof StreamItemSong) {
                        mNowPlaying = (StreamItemSong) item;
                        // The notification shows the song at once with the launcher icon, then
                        // again with the song's art once the artwork lookup returns it.
                        displayNowPlayingNotification(mNowPlaying);
                        ImageCache.getImageCache(MainActivity.this).getImage
                                (mNowPlaying.artworkUrl, new ImageCache
                                        .OnImageRetrievedCallback() {
                                    @Override
                                    public void onImageRetrieved(@Nullable Bitmap bitmap) {
                                        mNowPlaying.artworkBitmap = bitmap;
                                        displayNowPlayingNotification(mNowPlaying);
                                    }
                                });

                    } else if (item instanceof StreamItemNugget) {
                        showNugget(item.text);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and dropped, leaving the current song unchanged.
                    Log.e(TAG, "Failed to parse message string into valid json", e);
                }
            }
        }
    };

    /**
     * Once bound, subscribes the listener service to the current station's key; mStation is set in
     * onCreate before binding starts, so it is available here.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            StreamListenerService.StreamListenerBinder binder = (StreamListenerService.StreamListenerBinder) service;
            mListenerService = binder.getService();

            mListenerService.subscribe(mStation.getStationKey());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mListenerService is not cleared here, so onDestroy may still call unsubscribe on it.
            Log.i(TAG, "Disconnected from StreamListenerService");
        }
    };

    /**
     * Item ids for the options menu, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_PLAY = 0x01;
    private static final int MENU_STATIONS = 0x02;
    private static final int MENU_SETTINGS = 0x03;
    private static final int MENU_NOTIFICATIONS = 0x04;
    private static final int MENU_PROFILE = 0x05;
    private static final int MENU_EXIT = 0x06;
    private static final int MENU_ABOUT = 0x07;

    /**
     * Timestamp of the latest nugget popup; a delayed dismiss acts only if no newer popup has
     * replaced this value.
     */
    private long lastNuggetTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        final Uri uri = this.getIntent().getData();

        // Handles the activity being reopened by the Twitter OAuth redirect; ordinary launches
        // carry no data URI and skip this.
        if (uri != null && uri.toString().startsWith(SocialHelpers.TWITTER_CALLBACK_URL)) {
            SocialHelpers.twitterOathRetrievalAsync(this, uri, new SocialHelpers.ITwitterOathRetrievalCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The "context" query parameter names the screen to reopen with the
                    // ex_twitter_post flag; any other value, or none, reopens nothing.
                    final String ctx = uri.getQueryParameter("context");
                    if (ctx != null && ctx.equals("ShoutFragment")) {
                        // Wrapped in runOnUiThread so the activity is started on the UI thread
                        // whatever thread delivers onComplete.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent shoutIntent = new Intent(MainActivity.this, ShoutFragment.class);
                                shoutIntent.putExtra(ShoutFragment.EXTRA_DO_TWITTER_POST, true);
                                MainActivity.this.startActivity(shoutIntent);
                            }
                        });
                    } else if (ctx != null && ctx.equals("SettingsActivity")) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent shoutIntent = new Intent(MainActivity.this, SettingsActivity
                                        .class);
                                shoutIntent.putExtra(SettingsActivity.EXTRA_DO_TWITTER_POST, true);
                                MainActivity.this.startActivity(shoutIntent);
                            }
                        });
                    }
                }
            });
        }

        this.mPlaybackState = PlaybackStateCompat.STATE_NONE;
        this.mSettings = Settings.getCommotionSettings(MainActivity.this);

        StationManager manager = StationManager.getDefaultManager(this);
        // Loads the saved configuration only once per manager; later creations of this activity
        // reuse what is already loaded.
        if (!manager.isConfigurationLoaded()) {
            manager.loadConfiguration(mSettings.getStationConfiguration());
        }

        String stationKey = getIntent().getStringExtra(EXTRA_STATION_ID);
        // Without the extra, the saved current station is used; with it, the new key is persisted
        // so later launches open the same station.
        if (stationKey == null) {
            stationKey = Settings.getCommotionSettings(this).getCurrentStationKey();
        } else {
            mSettings.setCurrentStationKey(stationKey);
        }

        mStation = manager.getStation(stationKey);
        final CommotionUser commotionUser = CommotionUser.getDeviceUser(this);
        final CommotionHttpClient client = CommotionHttpClient.getInstance(this);
        // Set before setupUserProfile so the provisioning request is made against this station's
        // wall.
        client.setCommotionWallKey(mStation.getStationKeyWithEndPoint());

        setupScreen();

        setupUserProfile(client, commotionUser);

        configureAudioPlayback();
        setupStreamListenerService();

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException exception) {
        }
    }

    /**
     * Connects to the audio service each time the activity becomes visible; onConnected then
     * builds the controller and may auto-play.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!mMediaBrowser.isConnected()) {
            mMediaBrowser.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        mIsForeground = true;
    }

    /**
     * startService keeps the listener running independently of this activity, and bindService with
     * flags 0 only binds to an existing service, which is why the service is started first.
     */
    private void setupStreamListenerService() {
        Intent streamListenerIntent = new Intent(this, StreamListenerService.class);
        streamListenerIntent.putExtra(StreamListenerService.EXTRA_SUBSCRIBE_KEY, "YOUR_PUBNUB_SUBSCRIBE_KEY");

        startService(streamListenerIntent);
        bindService(new Intent(this, StreamListenerService.class), mServiceConnection, 0);
        try {
            // The data type restricts matches to broadcasts whose type is application/json;
            // addDataType declares MalformedMimeTypeException, hence the try.
            IntentFilter filter = new IntentFilter(StreamListenerService.ACTION_MESSAGE_RECEIVED);
            filter.addDataType("application/json");
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

            // Wakeup broadcasts are matched by action alone.
            IntentFilter wakeFilter = new IntentFilter(CommotionAlarmReceiver.ACTION_WAKEUP);
            LocalBroadcastManager.getInstance(this).registerReceiver(mWakeupReceiver, wakeFilter);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            Log.e(TAG, "Failed to register local broadcast listener");
        }
    }

    /**
     * Fills the shared device user from Settings, installs it on the HTTP client and then
     * provisions it on the station's wall.
     */
    private void setupUserProfile(CommotionHttpClient client, CommotionUser commotionUser) {
        commotionUser.setFacebookId(mSettings.getFacebookId());
        commotionUser.setFacebookToken(mSettings.getFacebookToken());
        commotionUser.setTwitterId("");

        // Avatar and caption come from Facebook if authenticated, otherwise Twitter, otherwise the
        // locally saved values.
        if (mSettings.isFacebookAuthenticated()) {
            commotionUser.setUserAvatar(mSettings.getFacebookAvatarUrl());
            commotionUser.setUserCaption(mSettings.getFacebookAccountName());
        } else if(mSettings.isTwitterAuthenticated()) {
            commotionUser.setUserAvatar(mSettings.getTwitterAvatarUrl());
            commotionUser.setUserCaption(mSettings.getTwitterAccountName());
        } else {
            commotionUser.setUserAvatar(mSettings.getUserAvatarUrl());
            commotionUser.setUserCaption(mSettings.getUserCaption());
        }

        commotionUser.setUserPushToken(mSettings.getPushToken());
        client.setCommotionUser(commotionUser);

        String usercaption = commotionUser.getUserCaption();

        try {
            URLEncoder.encode(usercaption, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "setupUserProfile() - encoding user caption", e);
        }

        String useravatar = commotionUser.getUserAvatar();

        try {
            URLEncoder.encode(useravatar, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "setupUserProfile() - encoding user caption", e);
        }

        // The server may return a caption; a non-empty one replaces both the saved caption and the
        // device user's, while optString's empty default for a missing key leaves them unchanged.
        client.provisionUser(mStation.getStationKeyWithEndPoint(), commotionUser, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                if (!response.optString("caption").equals("")) {
                    mSettings.setUserCaption(response.optString("caption"));
                    CommotionUser.getDeviceUser(MainActivity.this).setUserCaption(response.optString("caption"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "setupUserProfile() - provisioning the user failed", error.getCause());
            }
        });
    }

    /**
     * Builds one page per station button whose module type is known and whose showInMenu is set,
     * in the order getStationButtons returns them; other buttons add nothing.
     */
    private void setupScreen() {
        this.pageAdapter = new MainPageAdapter(MainActivity.this);
        this.pager = (android.support.v4.view.ViewPager) findViewById(R.id.pager);
        this.pager.setAdapter(this.pageAdapter);
        this.pager.setCurrentItem(0);

        for (Station.StationButton button : this.mStation.getStationButtons()) {
            // Resolved once per button and passed to the fragment as its tab icon; 0 when no
            // matching drawable exists.
            int resourceDrawable = getMenuResourceDrawable(button);

            if (button.getModuleType().equals("Alarm") && button.showInMenu) {
                AlarmFragment fragment = new AlarmFragment(resourceDrawable, button.getButtonText());
                this.pageAdapter.addPage(fragment);
            } else if (button.getModuleType().equals("Subscription") && button.showInMenu) {
                SubscriptionsFragment subs = SubscriptionsFragment.newInstance(resourceDrawable, button.getButtonText());
                this.pageAdapter.addPage(subs);
            } else if (button.getModuleType().equals("Stream") && button.showInMenu) {
                StreamFragment f = StreamFragment.newInstance(resourceDrawable, button.getButtonText());
                this.pageAdapter.addPage(f);
            } else if (button.getModuleType().equals("PlayList") && button.showInMenu) {
                // PlayList and Favorites use shared instances, so the page added here is the same
                // object that onStationChosen clears.
                PlaylistFragment playlist = PlaylistFragment.getSharedInstance(resourceDrawable, button.getButtonText());
                this.pageAdapter.addPage(playlist);
            } else if (button.getModuleType().equals("Favorites") && button.showInMenu) {
                Favorites favs = Favorites.getSharedInstance(resourceDrawable, button.getButtonText());
                this.pageAdapter.addPage(favs);
            } else if (button.getModuleType().equals("VideoPlayer") && button.showInMenu) {
                VideoPlayerFragment fragment = VideoPlayerFragment.newInstance(resourceDrawable, button.getButtonText(), button.getModuleData().optString("url"));
                this.pageAdapter.addPage(fragment);
            } else if (button.getModuleType().equals("WebView") && button.showInMenu) {
                WebViewFragment fragment = WebViewFragment.newInstance(resourceDrawable, button.getButtonText(), button.getModuleData().optString("url"));
                this.pageAdapter.addPage(fragment);
            }
        }

        // Tells the pager that pages were added after the adapter was attached.
        this.pageAdapter.notifyDataSetChanged();
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.ti_title);
        tabStrip.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging, position is the leftmost visible page, so the title follows the
                // page being scrolled away from until the new page is selected.
                CommotionFragment frag = pageAdapter.getItem(position);
                MainActivity.this.setTitle(frag.pageTitle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                CommotionFragment frag = pageAdapter.getItem(position);
                MainActivity.this.setTitle(frag.pageTitle);
            }
        });

        // Tab views exist only after layout, so tinting happens in a layout callback; the listener
        // removes itself only once the strip's first child is present, so it retries on each
        // layout until then.
        tabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tabStrip.setBackgroundColor(mStation.getToolbarTintColor());
                tabStrip.setIndicatorColor(mStation.getButtonTintColor());

                LinearLayout linearLayout = (LinearLayout) tabStrip.getChildAt(0);

                if (linearLayout != null) {
                    int allChildren = linearLayout.getChildCount();

                    for (int i = 0; i < allChildren; ++i) {
                        // Each tab is cast to ImageButton, which expects the adapter to supply
                        // icon tabs.
                        ImageButton tabChild = (ImageButton) linearLayout.getChildAt(i);
                        tabChild.setColorFilter(mStation.getButtonTintColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                    tabStrip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // Applied immediately; the layout listener above replaces it with the button tint color on
        // its first pass that finds the tabs.
        tabStrip.setIndicatorColor(mStation.getHighlightColor());

        // With more than four pages the tabs keep their natural width and scroll; with four or
        // fewer they expand to fill the strip, e.g. 3 pages each take a third.
        if (pageAdapter.getCount() > 4) {
            tabStrip.setShouldExpand(false);
        } else {
            tabStrip.setShouldExpand(true);
        }

        pager.setCurrentItem(0);
        tabStrip.setViewPager(pager);

        // Shows the first page's title, since no page-change event fires for the initial page.
        setTitleGraphic(pageAdapter.getItem(pager.getCurrentItem()).pageTitle);
    }

    /**
     * Shows a popup message anchored to the nugget view for ten seconds, only if nuggets are
     * enabled in Settings.
     */
    private void showNugget(final String message) {
        if (mSettings.getDisplayNuggets()) {
            final View tvAnchor = findViewById(R.id.tvNuggetAnchor);
            // Each call records a fresh timestamp in lastNuggetTime and captures it, so a later
            // call invalidates the pending dismiss of an earlier popup.
            lastNuggetTime = new Date().getTime();
            final long nuggetTime = lastNuggetTime;
            tvAnchor.post(new Runnable() {
                @Override
                public void run() {
                    if (popupRadio != null) {
                        // A popup still on screen is dismissed before its replacement is shown.
                        popupRadio.dismiss();
                    }
                    popupRadio = new QuickAction(MainActivity.this, 0);
                    ActionItem nuggetItem = new ActionItem(-1, message, null);

                    popupRadio.addActionItem(nuggetItem);
                    popupRadio.show(tvAnchor);
                    tvAnchor.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If a newer nugget was shown within the ten seconds,
                            // lastNuggetTime has changed and this timer leaves the newer popup
                            // alone.
                            if (nuggetTime == lastNuggetTime) {
                                popupRadio.dismiss();
                            }
                        }
                    }, 10000);
                }
            });
        }
    }

    /**
     * Maps a button image file name to a drawable id, e.g. "radio-tower.png" becomes
     * "bid_radio-tower", then "bid_radio_tower", then getIdentifier looks that name up.
     */
    private int getMenuResourceDrawable(Station.StationButton button) {
        int resourceDrawable = 0;

        try {
            String file = button.getButtonImage().split("\\.")[0];
            file = "bid_" + file;
            file = file.replace('-', '_');
            // getIdentifier returns 0 when no drawable has that name.
            resourceDrawable = getResources().getIdentifier(file, "drawable", getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "Got error while retrieving menu resource");
        }

        return resourceDrawable;
    }

    /**
     * Tears down in roughly the reverse order of onCreate: the ongoing notification is cancelled
     * first, and the station is unsubscribed before the service is unbound and stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel( NOW_PLAYING_NOTIFICATION_ID );

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWakeupReceiver);

        // Registered unconditionally in configureAudioPlayback, so it is always unregistered here.
        unregisterReceiver(mBecomingNoisy);

        if (mListenerService != null && mStation != null) {
            mListenerService.unsubscribe(mStation.getStationKey());
        }

        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(mMediaCallback);
        }

        // Undoes the binding and the explicit startService from setupStreamListenerService.
        unbindService(mServiceConnection);
        stopService(new Intent(this, StreamListenerService.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Toggles between play and stop based on the last known state; the spinner flag makes
            // the rebuilt menu show a progress view until the controller reports playing or
            // stopped. Before onConnected has stored a controller the tap does nothing.
            case MENU_PLAY: {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(MainActivity.this);
                if (controller == null) {
                    break;
                }
                showSpinnerForAudioPlayback = true;

                if (mPlaybackState != PlaybackStateCompat.STATE_PLAYING) {
                    controller.getTransportControls().play();

                } else {
                    controller.getTransportControls().stop();
                }

                invalidateOptionsMenu();
                break;
            }
            case MENU_STATIONS:
            // The home button and the stations item both open the station picker.
            case android.R.id.home: {
                showStationPicker();
                return true;
            }
            case MENU_SETTINGS: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }
            case MENU_NOTIFICATIONS: {
                Intent noteIntent = new Intent(this, NotificationActivity.class);
                startActivity(noteIntent);
                break;
            }
            case MENU_PROFILE: {
                // ProfileActivity is configured through static fields; a null endpointId is set
                // here for opening the device user's own profile.
                ProfileActivity.publicKey = CommotionUser.getDeviceUser(this).getUserKey();
                ProfileActivity.endpointId = null;
                Intent pintent = new Intent(this, ProfileActivity.class);
                startActivity(pintent);
                break;
            }
            case MENU_EXIT: {
                finish();
                break;
            }
            case MENU_ABOUT: {
                Intent intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                break;
            }

        }

        // Returns the superclass result, so handled items still reach the default handling; the
        // picker items return above, as the default handling of home finishes the activity.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // isLight is always false, so every ternary below picks its second drawable.
        boolean isLight = false;

        // Adds the play item either with a spinner action view or as a plain icon, depending on
        // the pending play/stop request.
        if (showSpinnerForAudioPlayback) {
            menu.add(Menu.NONE, MENU_PLAY, 10, R.string.menu_play)
                    .setActionView(R.layout.menu_spinner)
                    .setIcon(isLight ? R.drawable.ic_compose_inverse : R.drawable.bi_471_play2)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, MENU_PLAY, 10, R.string.menu_play)
                    .setIcon(isLight ? R.drawable.ic_compose_inverse : R.drawable.bi_471_play2)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        ArrayList<Station> stations = StationManager.getDefaultManager(this).getStations();

        // The stations item appears only when more than one station is configured; home still
        // opens the picker either way.
        if (stations.size() > 1) {
            menu.add(Menu.NONE, MENU_STATIONS, 9, R.string.menu_stations)
                    .setIcon(R.drawable.ic_list)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // The order values (9 to 25) set the items' order; settings shares 10 with play.
        menu.add(Menu.NONE, MENU_SETTINGS, 10, R.string.menu_settings)
                .setIcon(R.drawable.ic_menu_preferences)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, MENU_NOTIFICATIONS, 15, R.string.menu_notifications)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, MENU_ABOUT, 20, R.string.menu_about_us)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, MENU_EXIT, 25, R.string.menu_exit)
                .setIcon(isLight ? R.drawable.bi_298_circlex : R.drawable.ic_menu_preferences)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);


        // A station with no audio stream URL gets no play item, so onPrepareOptionsMenu's lookup
        // returns null and is skipped.
        if ( mStation.getAudioStreamUrl().equalsIgnoreCase("") ) {
            menu.removeItem( MENU_PLAY );
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on every invalidateOptionsMenu, swapping the play item's icon to pause while playing
     * and back to play in any other state.
     */
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        if (mPlaybackState == PlaybackStateCompat.STATE_PLAYING) {
            MenuItem play = menu.findItem(MENU_PLAY);
            if (play != null) {
                play.setIcon(R.drawable.ic_pause_white_24dp);
            }
        } else {
            MenuItem play = menu.findItem(MENU_PLAY);
            if (play != null) {
                play.setIcon(R.drawable.ic_play_arrow_white_24dp);
            }
        }

        setIconColor(menu);

        return true;
    }

    /**
     * Switching stations clears the shared stream and playlist contents, stops playback, then
     * relaunches this activity with the new key and finishes the current one so onCreate rebuilds
     * everything for the new station.
     */
    @Override
    public void onStationChosen(String stationId) {
        if (StreamFragment.currentInstance != null)
            StreamFragment.currentInstance.clearStream();
        PlaylistFragment f = PlaylistFragment.getSharedInstance(0, "");
        f.clearPlaylist();

        // Stop is sent only when the browser is connected, since the controller is installed only
        // after connection.
        if (mMediaBrowser.isConnected()) {
            MediaControllerCompat.getMediaController(MainActivity.this)
                    .getTransportControls().stop();
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_CONNECT, true);
        intent.putExtra(EXTRA_STATION_ID, stationId);
        startActivity(intent);

        finish();
    }

    private void showStationPicker() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        StationPickerFragment df = StationPickerFragment.newInstance();
        df.setStationPickerListener(this);
        df.show(ft, "stationPickerFrag");
    }

    /**
     * Refreshes the notification to show a pause action, and clears the spinner and redraws the
     * menu only while the activity is visible.
     */
    public void playerStarted() {
        displayNowPlayingNotification(mNowPlaying);
        if (mIsForeground) {
            this.showSpinnerForAudioPlayback = false;
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                        }
                    }
            );
        }
    }

    /**
     * Same as playerStarted; with mPlaybackState already non-playing, the notification now offers
     * play.
     */
    public void playerStopped() {
        displayNowPlayingNotification(mNowPlaying);
        if (mIsForeground) {
            this.showSpinnerForAudioPlayback = false;
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                        }
                    }
            );
        }
    }

    /**
     * The notification is left as it is; only the visible activity's menu is refreshed and a toast
     * shown.
     */
    public void playerError() {
        if (mIsForeground) {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                            Toast.makeText(MainActivity.this, "playback error occurred", Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    }

    /**
     * Must run in onCreate before onStart, which connects the browser created here.
     */
    public void configureAudioPlayback() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        registerReceiver(mBecomingNoisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        MediaBrowserCompat.ConnectionCallback connectionCallback =
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // Get the token for the MediaSession
                        MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();

                        // Create a MediaControllerCompat
                        MediaControllerCompat mediaController;

                        try {
                            mediaController = new MediaControllerCompat(MainActivity.this, token);
                        } catch (RemoteException e) {
                            Log.e(TAG, "onConnected(): Controller error", e );
                            return;
                        }

                        // The state is read from the controller before the callback is registered,
                        // so the menu and notification start from the session's current state.
                        mPlaybackState = mediaController.getPlaybackState().getState();
                        // Fetches the current song asynchronously; its response rebuilds the
                        // notification.
                        updateNowPlayingInfo();

                        // Save the controller
                        MediaControllerCompat.setMediaController(MainActivity.this, mediaController);

                        // Register a Callback to stay in sync
                        mediaController.registerCallback(mMediaCallback);

                        // Prepares the station stream only when a non-empty URL exists, and
                        // auto-plays only if Settings enables it.
                        if (mStation != null &&
                                mStation.getAudioStreamUrl() != null &&
                                !mStation.getAudioStreamUrl().equals("")) {

                            mediaController.getTransportControls().
                                    prepareFromUri(Uri.parse(mStation.getAudioStreamUrl()), null);

                            if (mSettings.getAutoPlay()) {
                                mediaController.getTransportControls().play();
                            }
                        }
                    }

                    @Override
                    public void onConnectionFailed() {
                        Log.w(TAG, "onConnectionFailed()");
                        super.onConnectionFailed();
                    }

                    @Override
                    public void onConnectionSuspended() {
                        Log.i(TAG, "onConnectionSuspended()");
                        super.onConnectionSuspended();
                    }
                };

        ComponentName streamingAudioComponent = new ComponentName(this, StreamingAudioService.class);

        mMediaBrowser = new MediaBrowserCompat(
                this,
                streamingAudioComponent,
                connectionCallback,
                null
        );
    }

    /**
     * Picks the notification's single action from the current state: pause while playing or
     * buffering, play otherwise.
     */
    private void displayNowPlayingNotification(StreamItemSong song) {
        if (mPlaybackState == PlaybackStateCompat.STATE_PLAYING || mPlaybackState == PlaybackStateCompat
                .STATE_BUFFERING) {
            displayNowPlayingNotification(song,
                    StreamingAudioService.ACTION_PAUSE, R.drawable.ic_pause_white_24dp);
        } else {
            displayNowPlayingNotification(song,
                    StreamingAudioService.ACTION_PLAY, R.drawable.ic_play_arrow_white_24dp);
        }
    }

    /**
     * Builds nothing unless the browser is connected, since the media style needs its session
     * token.
     */
    private void displayNowPlayingNotification(StreamItemSong song, String action, int icon) {
        if (mMediaBrowser.isConnected()) {
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same action, so the
            // button always carries the latest intent.
            PendingIntent intent = PendingIntent.getService(
                    this, -1,
                    new Intent(action, null, getApplicationContext(), StreamingAudioService.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            String contentText;

            // Without a song the text is "Listen live!"; with one, e.g. artist "A" and text "B",
            // it reads "A - B".
            if (song == null) {
                contentText = "Listen live!";
            } else {
                contentText = String.format(Locale.ENGLISH, "%s - %s", song.artist, song.text);
            }

            Bitmap bitmap;

            if (song != null && song.artworkBitmap != null) {
                bitmap = song.artworkBitmap;
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }

            // CLEAR_TOP with SINGLE_TOP makes tapping the notification return to an existing
            // instance of this activity rather than start another.
            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.putExtra(EXTRA_STATION_ID, mStation.getStationKey());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // Ongoing, so the user cannot swipe it away; it is removed only by the cancel in
            // onDestroy. Compact view shows action 0, the play or pause button.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_status_notify)
                    .setContentTitle(mStation.getStationTitle())
                    .setContentText(contentText)
                    .setLargeIcon(bitmap)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setShowActionsInCompactView(0)
                                    .setMediaSession(mMediaBrowser.getSessionToken())
                    )
                    .addAction(icon, null, intent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOW_PLAYING_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Requests the current song, reshapes its JSON for StreamItem.processMessage, then updates the
     * notification with the song's artwork or with the default text.
     */
    private void updateNowPlayingInfo() {
        CommotionHttpClient.getInstance(this).getNowPlaying(

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject songJson = response.getJSONObject("song");
                            // The song object is copied into its own "detail" key and given
                            // streamtypeid 2; getJSONObject below returns this same mutated
                            // object.
                            songJson.put("detail", new JSONObject(songJson.toString()));
                            songJson.put("streamtypeid", 2);

                            StreamItemSong song = (StreamItemSong) StreamItem.processMessage(MainActivity.this, response.getJSONObject("song"));
                            mNowPlaying = song;
                        } catch (JSONException ex) {
                            Log.e(TAG, "Failed to parse song info", ex);
                            // A parse failure clears mNowPlaying, so the notification falls back
                            // to "Listen live!".
                            mNowPlaying = null;
                        }

                        // The notification is refreshed at once, and again with the song's art
                        // once the artwork lookup returns it.
                        displayNowPlayingNotification(mNowPlaying);
                        if (mNowPlaying != null) {
                            ImageCache.getImageCache(MainActivity.this).getImage
                                    (mNowPlaying.artworkUrl, new ImageCache
                                            .OnImageRetrievedCallback() {
                                        @Override
                                        public void onImageRetrieved(@Nullable Bitmap bitmap) {
                                            mNowPlaying.artworkBitmap = bitmap;
                                            displayNowPlayingNotification(mNowPlaying);
                                        }
                                    });
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request leaves mNowPlaying and the notification unchanged.
                        Log.e(TAG, "Received an error fetching nowplaying", error.getCause());
                    }
                }
        );
    }
}

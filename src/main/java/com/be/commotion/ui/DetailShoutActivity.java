/*
 * Shows one shout, passed in as JSON text through the launching intent, together with the message
 * it replies to and the replies it has received. onCreate binds the layout views and an empty list
 * adapter, then hands the intent extras to configureViews. configureViews parses the shout, draws
 * it with setContent, and starts up to two asynchronous CommotionHttpClient requests: one for the
 * parent message when a reply-to id is given, and one for the replies, which are appended to the
 * adapter. Every callback and click listener writes into the view fields bound in onCreate, so
 * those must be set before configureViews runs. Tapping the parent opens another instance of this
 * screen for it, so a reply chain can be walked upward one screen at a time.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.util.CommotionHttpClient;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailShoutActivity extends BaseActivity {
    private static final String TAG = "DetailShoutActivity";

    /**
     * Extra keys read in onCreate: the shout as raw JSON text and, optionally, the id of the
     * message it replies to. The parent click listener below builds its intent with the same keys.
     */
    public static final String SHOUT_EXTRA          = "com.be.commotion.ui.DetailShoutActivity.SHOUT_EXTRA";
    public static final String SHOUT_REPLY_TO_EXTRA = "com.be.commotion.ui.DetailShoutActivity.REPLY_TO_EXTRA";

    /**
     * Id of the single reply action, offset from Menu.FIRST and matched in onOptionsItemSelected.
     */
    private static final int MENU_REPLY = Menu.FIRST + 1;


    /**
     * Parsed form of the shout at the top of the screen. configureViews sets it, and both the
     * reply action and the replies request read it later.
     */
    private StreamItemShout mStreamItemShout;

    private View        mDetailShoutView;
    private View        mDetailReplyToContainer;
    private View        mDetailReplyToView;
    private ProgressBar mDetailReplyToLoadingBar;
    /**
     * Shown only after the replies request has finished without making the list visible.
     */
    private View        mDetailResponsesEmptyView;
    private ListView    mDetailResponsesListView;
    private ProgressBar mDetailResponsesLoadingBar;

    /**
     * Holds the reply items. It starts empty and is filled only by the success callback in
     * loadResponses.
     */
    private StreamListAdapter mStreamListAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, which look up children of this layout.
        setContentView(R.layout.activity_detail_shout);

        mDetailShoutView           = findViewById(R.id.detail_shout_subject);
        mDetailReplyToContainer    = findViewById(R.id.detail_shout_reply_to_container);
        mDetailReplyToView         = findViewById(R.id.detail_shout_reply_to);
        mDetailReplyToLoadingBar   = (ProgressBar) findViewById(R.id.detail_shout_reply_to_progress);
        mDetailResponsesEmptyView  = findViewById(R.id.detail_shout_responses_empty);
        mDetailResponsesListView   = (ListView) findViewById(R.id.detail_shout_responses);
        mDetailResponsesLoadingBar = (ProgressBar) findViewById(R.id.detail_shout_responses_progress);

        // The adapter is attached before any data arrives, so the list stays empty until
        // loadResponses adds items.
        mStreamListAdapter = new StreamListAdapter(this);
        mDetailResponsesListView.setAdapter(mStreamListAdapter);

        Intent  intent               = getIntent();
        String  detailShout          = intent.getStringExtra(SHOUT_EXTRA);
        // Null when the extra is absent, which makes configureViews remove the parent section
        // entirely.
        String  detailShoutReplyTo   = intent.getStringExtra(SHOUT_REPLY_TO_EXTRA);

        // Runs only after every view field is bound, because it and the callbacks it registers
        // write to them.
        configureViews(detailShout, detailShoutReplyTo);

        showBackButton(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No group, order 1. The reply item is always shown as an action-bar icon rather than in
        // the overflow menu.
        menu.add(Menu.NONE, MENU_REPLY, 1, R.string.menu_reply)
            .setIcon(R.drawable.ic_reply_white_24dp)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets first look at every item; the returned flag is forced to true only
        // for the reply item.
        boolean caughtMenu = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_REPLY: {
                caughtMenu = true;
                // Passes the shown shout's caption, text and identifying uuid under "ex_repCap",
                // "ex_repCon" and "ex_replyId". mStreamItemShout is always set by the time the
                // menu is usable, because a parse failure in configureViews finishes the activity.
                Intent replyAttempt = new Intent(this, ShoutFragment.class);
                replyAttempt.putExtra(ShoutFragment.EXTRA_REPLY_CAPTION, mStreamItemShout.caption);
                replyAttempt.putExtra(ShoutFragment.EXTRA_REPLY_CONTEXT, mStreamItemShout.text);
                replyAttempt.putExtra(ShoutFragment.EXTRA_REPLY_ID, mStreamItemShout.identifyingUuid);
                startActivity(replyAttempt);
                break;
            }

            default:
                break;
        }

        return caughtMenu;
    }

    /**
     * Parses and draws the shout, then fetches the parent message if replyTo is non-null. The
     * replies for the shout's identifyingUuid are fetched in every case. JSON errors inside the
     * network callbacks are caught there and never reach the outer catch.
     */
    private void configureViews(final String shout, String replyTo) {
        // Process shout.
        try {
            mStreamItemShout = (StreamItemShout) StreamItem.processMessage(this, new JSONObject(shout));
            setContent(mDetailShoutView, mStreamItemShout);

            // With no reply-to id the parent section is set to GONE, so it takes no space in the
            // layout.
            if (replyTo == null) {
                mDetailReplyToContainer.setVisibility(View.GONE);
            }
            else {
                // The spinner runs until a callback hides it: on success with at least one entry,
                // on a JSON error, or on a network error.
                mDetailReplyToLoadingBar.setIndeterminate(true);
                mDetailReplyToLoadingBar.setVisibility(View.VISIBLE);

                CommotionHttpClient.getInstance(this).getMessage(
                        replyTo,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, response.toString());
                                try {
                                    // Only the first entry of the "stream" array is treated as the
                                    // parent. An empty array leaves the section exactly as it was.
                                    JSONArray           responses       = response.getJSONArray("stream");
                                    if (responses.length() > 0) {
                                        JSONObject resp = responses.getJSONObject(0);
                                        final StreamItemShout originalMessage = (StreamItemShout)StreamItem.processMessage(DetailShoutActivity.this, resp);
                                        setContent(mDetailReplyToView, originalMessage);
                                        mDetailReplyToView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Opens a new DetailShoutActivity for the parent
                                                // from its raw JSON. The parent's own parent id is
                                                // passed only when it is non-empty, so the screen at
                                                // the top of a chain hides its reply-to section.
                                                Intent intent = new Intent(DetailShoutActivity.this, DetailShoutActivity.class);
                                                intent.putExtra(SHOUT_EXTRA, originalMessage.rawJson);
                                                if (originalMessage.parentStreamUuid != null && !originalMessage.parentStreamUuid.isEmpty()) {
                                                    intent.putExtra(SHOUT_REPLY_TO_EXTRA, originalMessage.parentStreamUuid);
                                                }
                                                startActivity(intent);
                                            }
                                        });

                                        // The spinner is swapped for the parent view only after
                                        // setContent and the click listener are in place.
                                        mDetailReplyToLoadingBar.setVisibility(View.GONE);
                                        mDetailReplyToView.setVisibility(View.VISIBLE);
                                    }
                                } catch (JSONException e) {
                                    // Reached when the "stream" key is missing or an entry is
                                    // malformed. The spinner is hidden and a toast is shown, but
                                    // the parent view's visibility is left unchanged.
                                    Log.e(TAG, "Failed to retrieve message from server", e.getCause());
                                    mDetailReplyToLoadingBar.setVisibility(View.GONE);
                                    Toast.makeText(DetailShoutActivity.this, "Failed to retrieve original message from server", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "Failed to retrieve message from server", error.getCause());
                                // On a network failure both the parent view and its spinner are
                                // hidden, leaving only the toast.
                                mDetailReplyToView.setVisibility(View.GONE);
                                mDetailReplyToLoadingBar.setVisibility(View.GONE);
                                Toast.makeText(DetailShoutActivity.this, "Failed to retrieve original message from server", Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }

            // Retrieve replies to shout.
            loadResponses(mStreamItemShout.identifyingUuid);
        }
        catch (JSONException e) {
            // Only a failure to parse the shout itself lands here. With nothing to show, the
            // screen closes.
            Log.e(TAG, "Failed to parse provided message", e.getCause());
            Toast.makeText(this, "Failed to load shout detail", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Fills one shout layout with an item's avatar, caption, text, network colour, time and any
     * attached image or audio. It serves both the subject view and the parent view, so each must
     * contain the ss* child ids used below.
     */
    public void setContent(final View streamView, final StreamItemShout item) {
        // Colours come from the station whose key is current in the settings, looked up again on
        // every call.
        Station station = StationManager.getDefaultManager(this).getStation(
                Settings.getCommotionSettings(this).getCurrentStationKey()
        );

        // Load avatar.
        final ImageView avatarView = (ImageView) streamView.findViewById(R.id.ssAvatar);
        // A generic person icon is set first. It is replaced only if avatarUrl is non-empty and
        // the cache later returns a bitmap.
        avatarView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_person_black_48dp));

        if (item.avatarUrl != null && !item.avatarUrl.isEmpty()) {
            ImageCache.getImageCache(this).getImage(item.avatarUrl, new ImageCache.OnImageRetrievedCallback() {
                @Override
                public void onImageRetrieved(Bitmap image) {
                    avatarView.setImageBitmap(image);
                }
            });
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DetailShoutActivity.this, ProfileActivity.class);
                // ProfileActivity receives its target through static fields, so they are assigned
                // just before the activity starts rather than passed as extras.
                ProfileActivity.publicKey  = item.userPublicKey;
                ProfileActivity.endpointId = item.endPoint;
                startActivity(intent);
            }
        });

        // Load shout content.
        TextView shoutUserName = (TextView) streamView.findViewById(R.id.ssCaption);
        // The caption is used unless it is null, empty, or the literal word "null" in any letter
        // case. In each of those cases the view shows "Mobile User".
        if (item.caption != null && !item.caption.isEmpty() && !item.caption.equalsIgnoreCase("null")) {
            shoutUserName.setText(item.caption);
        } else {
            shoutUserName.setText("Mobile User");
        }

        TextView shoutMessage = (TextView) streamView.findViewById(R.id.ssText);
        // Null or empty text leaves whatever the TextView already held.
        if (item.text != null && !item.text.isEmpty()) {
            shoutMessage.setText(item.text);
        }

        int color;
        // The network is compared case-insensitively, and it is checked before isDjChat. For
        // example, a DJ chat item whose network is "Twitter" gets the Twitter colour. isDjChat
        // counts only when the network matches none of the four names, and every other item gets
        // the shout colour.
        if (item.network.equalsIgnoreCase("twitter")) {
            color = station.getStreamTwitterColor();
        } else if (item.network.equalsIgnoreCase("facebook")) {
            color = station.getStreamFacebookColor();
        } else if (item.network.equalsIgnoreCase("instagram")) {
            color = station.getStreamInstagramColor();
        } else if (item.network.equalsIgnoreCase("sms")) {
            color = station.getStreamSmsColor();
        } else if (item.isDjChat) {
            color = station.getStreamDJColor();
        } else {
            color = station.getStreamShoutColor();
        }

        streamView.findViewById(R.id.shout_content_holder).setBackgroundColor(color);

        TextView shoutUserNetwork = (TextView) streamView.findViewById(R.id.ssNetworkText);
        // Joins the "via" string resource and the network name with a single space, formatted in
        // the default locale.
        shoutUserNetwork.setText( String.format(Locale.getDefault(), "%s %s", getText(R.string.via), item.network) );

        TextView shoutTimeAgo = (TextView) streamView.findViewById(R.id.ssTimeAgo);
        shoutTimeAgo.setText( item.getTimeAgo() );


        // Load shout media.
        final View attachedMediaView = streamView.findViewById(R.id.ssMediaHolder);

        // Load image if we have one.
        if (item.hasMediaGraphic() && !item.hasMediaAudio()) {
            // This branch runs only when the item has a graphic and no audio. An item with both
            // goes to the audio branch instead.
            final ImageView shoutAttachedImage = (ImageView) streamView.findViewById(R.id.ssAttachedMedia);
            // Black placeholder, disabled until the bitmap arrives. A disabled view does not fire
            // its click listener, so the full-screen viewer can open only after the image has
            // loaded.
            shoutAttachedImage.setImageDrawable( new ColorDrawable(Color.BLACK) );
            shoutAttachedImage.setEnabled(false);

            ImageCache.getImageCache(this).getImage(item.getGraphicMediaUrl(), new ImageCache.OnImageRetrievedCallback() {
                @Override
                public void onImageRetrieved(Bitmap image) {
                    shoutAttachedImage.setImageBitmap(image);
                    shoutAttachedImage.setEnabled(true);
                }
            });
            shoutAttachedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent imageViewIntent = new Intent(DetailShoutActivity.this, ImageViewActivity.class);
                    // The viewer receives both the graphic URL and the item's videoUrl under the
                    // keys it reads.
                    imageViewIntent.putExtra(ImageViewActivity.EXTRA_IMAGE_URL, item.getGraphicMediaUrl());
                    imageViewIntent.putExtra(ImageViewActivity.EXTRA_VIDEO_URL, item.videoUrl);
                    startActivity(imageViewIntent);
                }
            });

            shoutAttachedImage.setVisibility(View.VISIBLE);
            attachedMediaView.setVisibility(View.VISIBLE);
        }

        // Load audio if we have it.
        else if (item.hasMediaAudio()) {
            View aholder = streamView.findViewById(R.id.ssAttachedAudio);
            aholder.setVisibility(View.VISIBLE);

            View pholder = streamView.findViewById(R.id.ssAttachedAudioPlaceholder);
            pholder.setEnabled(true);
            pholder.setVisibility(View.VISIBLE);
            final View attachFrame = aholder.findViewById(R.id.ssAttachedAudioFrame);
            // Gives the frame a fresh id, so the fragment transaction below targets this frame.
            // Without it, the subject and parent views would share one id, since both use the same
            // child ids.
            attachFrame.setId(View.generateViewId());
            // The audio fragment is created lazily on the first tap. The listener then removes
            // itself and hides the placeholder, so the fragment is never added twice.
            pholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle audioClipBundle = new Bundle();
                    audioClipBundle.putString(AudioClipFragment.AUDIO_CLIP_MEDIA_SOURCE, item.mediaUrl);
                    // Keys under which AudioClipFragment receives its media source and icon
                    // colour. setPlayOnRun(true) makes playback start as soon as the fragment
                    // runs.
                    audioClipBundle.putInt(AudioClipFragment.AUDIO_CLIP_ICON_COLOR, Color.BLACK);

                    AudioClipFragment audioClipFragment = new AudioClipFragment();
                    audioClipFragment.setArguments(audioClipBundle);
                    audioClipFragment.setPlayOnRun(true);
                    audioClipFragment.setDrawableStart(
                            ContextCompat.getDrawable(DetailShoutActivity.this, R.drawable.ic_play_circle_filled_black_48dp)
                    );
                    audioClipFragment.setDrawableStop(
                            ContextCompat.getDrawable(DetailShoutActivity.this, R.drawable.ic_pause_white_48dp)
                    );

                    getSupportFragmentManager().beginTransaction()
                            .add(attachFrame.getId(), audioClipFragment)
                            .commit();

                    v.setOnClickListener(null);
                    v.setEnabled(false);
                    // INVISIBLE rather than GONE, so the placeholder keeps its space in the
                    // layout.
                    v.setVisibility(View.INVISIBLE);
                }
            });

            attachedMediaView.setVisibility(View.VISIBLE);
        }

        else {
            // With no image or audio, the media holder is removed from the layout.
            attachedMediaView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the replies to messageId and appends each one to the adapter in server order. The
     * list becomes visible only if at least one reply was added.
     */
    private void loadResponses(String messageId) {
        mDetailResponsesLoadingBar.setVisibility(View.VISIBLE);
        CommotionHttpClient.getInstance(this).getMessageReplies(
                messageId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is hidden as soon as a response arrives, even if parsing
                        // then fails.
                        mDetailResponsesLoadingBar.setVisibility(View.GONE);
                        try {
                            JSONArray replies    = response.getJSONArray("replies");
                            int       replyCount = replies.length();

                            if (replyCount > 0) {
                                for (int i = 0; i < replyCount; i++) {
                                    JSONObject  reply = replies.getJSONObject(i);
                                    // Replies are added as plain StreamItem values without a cast,
                                    // so the adapter can hold any item type processMessage
                                    // returns.
                                    StreamItem  item  = StreamItem.processMessage(getApplicationContext(), reply);

                                    mStreamListAdapter.add(item);
                                }

                                mStreamListAdapter.notifyDataSetChanged();
                                mDetailResponsesListView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "Failed to parse message reply response", e);
                        }

                        // Shows the empty view whenever the list never became visible. For
                        // example, {"replies": []} gives replyCount 0, the list stays hidden, and
                        // the empty view appears. A missing "replies" key reaches this same check
                        // through the catch.
                        if (mDetailResponsesListView.getVisibility() != View.VISIBLE) {
                            mDetailResponsesEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Failed to retrieve message replies from server", error.getCause());
                        // A network failure shows both a toast and the empty view, so the spinner
                        // is never left running.
                        Toast.makeText(DetailShoutActivity.this, "Error occurred while retrieving messages from server.", Toast.LENGTH_LONG).show();
                        mDetailResponsesLoadingBar.setVisibility(View.GONE);
                        mDetailResponsesEmptyView.setVisibility(View.VISIBLE);
                    }
                }
        );

    }
}

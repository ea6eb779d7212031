/*
 * Keeps a list of songs played on the stream: on start it fills an empty list once from the
 * playlist HTTP request, then adds each live song message that StreamListenerService broadcasts at
 * the top. Both paths turn JSON into StreamItem objects through StreamItem.processMessage and keep
 * only StreamItemSong results. The broadcast receiver lives from onCreate to onDestroy, while the
 * adapter it writes to is created in onCreateView. onDestroy empties the list and drops the shared
 * instance.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.service.StreamListenerService;
import com.be.commotion.util.CommotionFragment;
import com.be.commotion.util.CommotionHttpClient;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistFragment extends CommotionFragment {

    private static final String TAG = "PlaylistFragment";

    /**
     * A single instance is kept across calls, so the tab reuses the same fragment and its receiver
     * instead of making new ones; a MainActivity opened while the old one finishes (a station
     * switch) gets a new one, since a fragment cannot be shown by two activities.
     */
    private static PlaylistFragment sPlaylistFragment = null;

    /**
     * Returns the shared fragment, building a new one when none exists or when the activity
     * holding the old one is finishing. A non-zero icon and non-empty title overwrite the stored
     * ones even on a reused instance; pageTitle must be non-null, since equals is called on it.
     */
    public static PlaylistFragment getSharedInstance(int iconResource, String pageTitle) {
        if(sPlaylistFragment == null || (sPlaylistFragment.getActivity() != null && sPlaylistFragment.getActivity().isFinishing())) {
            sPlaylistFragment = new PlaylistFragment(iconResource, pageTitle);
        }

        if(iconResource != 0 && !pageTitle.equals("")) {
            sPlaylistFragment.iconDrawableResource = iconResource;
            sPlaylistFragment.pageTitle = pageTitle;
        }

        return sPlaylistFragment;
    }

    public PlaylistFragment()
    {
        super();
    }

    @SuppressLint("ValidFragment")
    public PlaylistFragment(int iconResource, String pageTitle)
    {
        super(iconResource, pageTitle);
    }

    private ProgressBar mProgressBar;
    private StreamListAdapter mPlaylistAdapter;

    /**
     * Each stream message arrives as a JSON string extra. Only results whose class is exactly
     * StreamItemSong go into the list, at position 0 with an immediate refresh; a parse failure is
     * logged and the message dropped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistFragment fragment = PlaylistFragment.this;
            String rawMessageJson = intent.getStringExtra(StreamListenerService.EXTRA_STREAM_MESSAGE);

            try {
                StreamItem streamItem = StreamItem.processMessage(getContext(), new JSONObject(rawMessageJson));

                if(streamItem != null && streamItem.getClass().equals(StreamItemSong.class)) {
                    fragment.addPlaylistItem((StreamItemSong)streamItem, true, true);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse delivered json message string", e);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            IntentFilter receiverIntent = new IntentFilter(StreamListenerService.ACTION_MESSAGE_RECEIVED);
            // With a data type on the filter, only broadcasts whose intent carries the
            // application/json type match; addDataType is the call that can throw
            // MalformedMimeTypeException.
            receiverIntent.addDataType("application/json");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, receiverIntent);
        }
        catch(IntentFilter.MalformedMimeTypeException ex) {
            Log.e(TAG, "Failed to register local broadcast listener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        clearPlaylist();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        // A destroyed fragment is not handed out again, nor kept alive by the shared field.
        if (sPlaylistFragment == this) {
            sPlaylistFragment = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.activity_stream, container, false);

        mProgressBar = (ProgressBar)v.findViewById(R.id.stProgress);

        ListView songHistory = (ListView)v.findViewById(R.id.stHistory);
        mPlaylistAdapter = new StreamListAdapter(getContext());
        songHistory.setAdapter(mPlaylistAdapter);

        return v;
    }

    @Override
    public void onStart() {
        // populatePlaylist only sends a request when the adapter is empty, so coming back to the
        // tab with, say, ten songs already listed sends no request and adds no duplicates.
        populatePlaylist();
        super.onStart();
    }

    public void clearPlaylist() {
        if(mPlaylistAdapter != null) {
            mPlaylistAdapter.clear();
            mPlaylistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * atStart puts live songs on top at index 0; otherwise the song is appended. Passing update as
     * false lets a batch add many songs and notify the adapter once. Needs mPlaylistAdapter, which
     * exists only after onCreateView.
     */
    public void addPlaylistItem(StreamItemSong song, boolean atStart, boolean update) {
        if(atStart) {
            mPlaylistAdapter.insert(song, 0);
        }
        else {
            mPlaylistAdapter.add(song);
        }

        if(update) {
            mPlaylistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * since is passed straight to the request; the no-argument overload passes null. The response
     * must hold a songs array, and a missing one goes to the JSONException branch below.
     */
    private void populatePlaylist(Date since) {
        CommotionHttpClient.getInstance(getContext()).getStreamPlaylist(since, 10, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray songs = response.getJSONArray("songs");

                    int songCount = songs.length();

                    for (int i = 0; i < songCount; i++) {
                        JSONObject song = songs.getJSONObject(i);
                        // detail gets a separate copy, made by reparsing the song's text before
                        // the key is added, so the object does not contain itself; processMessage
                        // then reads this reshaped entry.
                        song.put("detail", new JSONObject(song.toString()));
                        // Mark the entry as a song stream item
                        song.put("streamtypeid", 2);

                        StreamItem streamItem = StreamItem.processMessage(getContext(), song);

                        if (streamItem.getClass().equals(StreamItemSong.class)) {
                            // Songs are appended in response order without a notify; the single
                            // notifyDataSetChanged after the loop redraws the list once.
                            addPlaylistItem((StreamItemSong) streamItem, false, false);
                        } else {
                            Log.w(TAG, "Retrieved a non song stream item.");
                        }
                    }

                    // The progress bar is hidden on success, and on a network or parse error too.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mPlaylistAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse playlist response", e);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to retrieve playlist from server", error.getCause());
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void populatePlaylist() {
        if(mPlaylistAdapter.isEmpty()) {
            populatePlaylist(null);
        }
    }

}

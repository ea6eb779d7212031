/*
 * Plays the station's live audio stream for MainActivity, which connects through a
 * MediaBrowserCompat and drives this service with the transport controls of its session:
 * prepareFromUri keeps the stream address, play connects a MediaPlayer to it (a .pls playlist is
 * first resolved to its first entry's stream), pause pauses it, and stop releases it. Every change
 * is published as the session's PlaybackStateCompat. The now-playing notification's play and
 * pause buttons arrive as ACTION_PLAY and ACTION_PAUSE intents in onStartCommand. While playing,
 * the service is also started, so playback goes on after MainActivity unbinds.
 */
package com.be.commotion.service;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.be.commotion.util.pls.FetchPlaylistTask;
import com.be.commotion.util.pls.Playlist;
import com.be.commotion.util.pls.PlaylistEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StreamingAudioService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = "StreamingAudioService";

    public static final String ACTION_PLAY = "com.be.commotion.service.StreamingAudioService.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.be.commotion.service.StreamingAudioService.ACTION_PAUSE";

    private static final String MEDIA_ROOT_ID = "root";

    /**
     * PLS files number their entries from 1, so the first stream is File1.
     */
    private static final int FIRST_PLAYLIST_ENTRY = 1;

    private static final long SUPPORTED_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;

    private final SessionCallback mCallback = new SessionCallback();
    private MediaSessionCompat mSession;
    private int mState = PlaybackStateCompat.STATE_NONE;

    /**
     * Address given by prepareFromUri: the stream itself or a .pls playlist naming it.
     */
    private Uri mStreamUri;
    private MediaPlayer mPlayer;
    /**
     * The playlist download in flight, if any; a result from any other task (one that stop
     * abandoned) is ignored.
     */
    private FetchPlaylistTask mFetchTask;

    @Override
    public void onCreate() {
        super.onCreate();

        mSession = new MediaSessionCompat(this, TAG);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(mCallback);
        // Connecting controllers read the state at once, so one exists before the first command.
        setState(PlaybackStateCompat.STATE_NONE);
        setSessionToken(mSession.getSessionToken());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            mCallback.onPlay();
        } else if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            mCallback.onPause();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    /**
     * The service plays one live stream, so there is nothing to browse.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        /**
         * Called on every connection; the same address again leaves a playing stream alone, while
         * a new one stops the old stream.
         */
        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            if (uri.equals(mStreamUri)) {
                return;
            }
            if (mPlayer != null || mFetchTask != null) {
                onStop();
            }
            mStreamUri = uri;
        }

        @Override
        public void onPlay() {
            if (mState == PlaybackStateCompat.STATE_PAUSED && mPlayer != null) {
                mPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
                return;
            }
            // Already connecting, buffering or playing.
            if (mPlayer != null || mFetchTask != null) {
                return;
            }
            if (mStreamUri == null) {
                Log.w(TAG, "play requested before any stream was prepared");
                setState(PlaybackStateCompat.STATE_ERROR);
                return;
            }

            // Started as well as bound, so the stream outlives MainActivity's connection.
            startService(new Intent(getApplicationContext(), StreamingAudioService.class));
            mSession.setActive(true);
            setState(PlaybackStateCompat.STATE_CONNECTING);

            String path = mStreamUri.getLastPathSegment();
            if (path != null && path.toLowerCase(Locale.ENGLISH).endsWith(".pls")) {
                fetchPlaylist();
            } else {
                startPlayer(mStreamUri);
            }
        }

        /**
         * A stream still connecting or buffering is dropped instead, and play connects afresh.
         */
        @Override
        public void onPause() {
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mPlayer.pause();
            } else if (mPlayer != null || mFetchTask != null) {
                mFetchTask = null;
                releasePlayer();
            } else {
                return;
            }
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            mFetchTask = null;
            releasePlayer();
            mSession.setActive(false);
            setState(PlaybackStateCompat.STATE_STOPPED);
            stopSelf();
        }
    }

    private void fetchPlaylist() {
        final FetchPlaylistTask task = new FetchPlaylistTask();
        task.setOnCompleteHandler(new FetchPlaylistTask.OnTaskCompleteHandler() {
            @Override
            public void onTaskComplete(Playlist playlist) {
                if (task != mFetchTask) {
                    return;
                }
                mFetchTask = null;

                PlaylistEntry entry = playlist == null ? null : playlist.getPlaylistEntry(FIRST_PLAYLIST_ENTRY);
                if (entry == null || !entry.hasStreamUrl()) {
                    Log.e(TAG, "No stream found in playlist " + mStreamUri);
                    setState(PlaybackStateCompat.STATE_ERROR);
                    return;
                }
                startPlayer(entry.getStreamUrl());
            }
        });
        mFetchTask = task;
        task.execute(mStreamUri);
    }

    private void startPlayer(Uri streamUri) {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);

        try {
            mPlayer.setDataSource(this, streamUri);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open stream " + streamUri, e);
            releasePlayer();
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        setState(PlaybackStateCompat.STATE_BUFFERING);
        mPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Stream playback failed: what=" + what + " extra=" + extra);
        releasePlayer();
        setState(PlaybackStateCompat.STATE_ERROR);
        return true;
    }

    /**
     * A live stream ends only when the server closes it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mCallback.onStop();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(int state) {
        mState = state;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(SUPPORTED_ACTIONS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
    }
}

/*
 * Plays one audio clip, taken from a file path or a URI in the fragment arguments, with a loading
 * bar, a start control and a stop control showing its state. onCreateView reads the arguments,
 * builds a MediaPlayer and starts a background task that sets its data source. When loading ends,
 * the clip either plays at once (after setPlayOnRun(true)) or the start control appears. Starting
 * requests transient audio focus and calls prepareAsync, and playback begins in onPrepared;
 * completion, errors, focus changes and a noisy-output broadcast stop, pause or resume it.
 * onDestroyView stops playback, unregisters the receiver, gives up focus, cancels loading and
 * releases the player on a background thread.
 */
package com.be.commotion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.be.commotion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioClipFragment extends Fragment {

    /**
     * Argument keys read in onCreateView: the source string, whether it is a file path (true) or a
     * URI (false, the default), and the icon tint color.
     */
    public static final String AUDIO_CLIP_MEDIA_SOURCE = "com.commotion.ui.AudioClipFragment.AUDIO_CLIP_MEDIA_SOURCE";
    public static final String AUDIO_CLIP_MEDIA_SOURCE_IS_LOCAL =
            "com.commotion.ui.AudioClipFragment.AUDIO_CLIP_MEDIA_SOURCE_IS_LOCAL";
    public static final String AUDIO_CLIP_ICON_COLOR = "com.commotion.ui.AudioClipFragment.AUDIO_CLIP_ICON_COLOR";

    private static final String TAG = "AudioClipFragment";

    /**
     * Kept so the error listener can load the same source again after reset().
     */
    private String mMediaSource;
    private Boolean mLocalSource;

    private ProgressBar mLoadingBar;
    private ImageView mStartControl;
    private ImageView mStopControl;

    private MediaPlayer mMediaPlayer;
    /**
     * True from prepareAsync until onPrepared, completion or an error; it stops startAudioClip
     * from calling prepareAsync a second time while one is pending.
     */
    private Boolean mPreparing;
    /**
     * Boxed so a value given through setPlayOnRun before the view exists survives; onCreateView
     * only fills in false while it is still null.
     */
    private Boolean mPlayOnRun;
    /**
     * True while a loss of audio focus holds the player paused; the next start resumes it, since a
     * paused player cannot be prepared again.
     */
    private boolean mPaused;

    /**
     * Replaced on every getAudioFocus call; releaseAudioFocus and onDestroyView give up focus with
     * the most recent listener, which is null if focus was never requested.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    /**
     * Held so onDestroyView can cancel a load that is still running.
     */
    private AsyncTask<Object, Void, Boolean> mResourceLoadTask;

    /**
     * Custom icons; they only take effect if set before onCreateView, because
     * configureAudioClipControls reads them there.
     */
    private Drawable mDrawableStart;
    private Drawable mDrawableStop;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so the two calls must stay
     * paired; it only stops a player that is currently playing.
     */
    private BroadcastReceiver mBecomingNoisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    stopAudioClip();
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RelativeLayout audioClipView = (RelativeLayout)inflater.inflate(R.layout.audio_clip_fragment, null);

        // stop playback when audio output becomes noisy (e.g. headphones unplugged)
        IntentFilter becomingNoisyFilter = new IntentFilter();
        becomingNoisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        getContext().registerReceiver(mBecomingNoisy, becomingNoisyFilter);

        Bundle fragmentArguments = getArguments();
        // The fragment must be created with arguments, since getArguments() is used without a null
        // check; a missing source leaves mMediaSource null.
        this.mMediaSource = fragmentArguments.getString(AUDIO_CLIP_MEDIA_SOURCE, null);
        this.mLocalSource = fragmentArguments.getBoolean(AUDIO_CLIP_MEDIA_SOURCE_IS_LOCAL, false);
        int pressedColor = fragmentArguments.getInt(AUDIO_CLIP_ICON_COLOR, android.graphics.Color.WHITE);

        this.mLoadingBar = (ProgressBar)audioClipView.findViewById(R.id.audio_clip_loading);

        this.mStartControl = (ImageView)audioClipView.findViewById(R.id.audio_clip_control_start);
        this.mStopControl = (ImageView)audioClipView.findViewById(R.id.audio_clip_control_stop);

        this.configureAudioClipControls(pressedColor);

        this.mPreparing = false;
        this.mMediaPlayer = new MediaPlayer();

        // Loading starts before the listeners below are set, but onPostExecute runs on the main
        // thread after this method returns, so prepareAsync cannot be reached before the listeners
        // exist.
        this.configureMediaPlayer(this.mMediaPlayer, this.mMediaSource, this.mLocalSource);

        this.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getContext(), "Error occurred during playback", Toast.LENGTH_LONG).show();

                // The loading bar stays up while the source reloads; the reload's onPostExecute
                // then shows the start control, because mPlayOnRun is cleared.
                enableProgressbar();
                releaseAudioFocus();
                // reset() returns the player to the idle state, so the data source has to be
                // loaded again before another prepare; the reload waits for a press rather than
                // playing on its own.
                mp.reset();

                // All three flags are cleared so the next press prepares from scratch and does not
                // try to resume a paused player.
                mPreparing = false;
                mPaused = false;
                mPlayOnRun = false;
                configureMediaPlayer(mp, mMediaSource, mLocalSource);
                return true;
            }
        });

        this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion()");

                releaseAudioFocus();

                // stop() leaves the data source set, so the next startAudioClip sees mPaused and
                // mPreparing false and reaches prepareAsync, which plays the clip from the start.
                mp.stop();
                mPreparing = false;

                enableStartControl();
            }
        });

        this.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared()");

                // Cleared before start() so a later press is judged only by isPlaying().
                mPreparing = false;
                mp.start();

                enableStopControl();
            }
        });

        if (this.mPlayOnRun == null) {
            this.mPlayOnRun = false;
        }

        // The loading bar stays up until the load task's onPostExecute picks the next control.
        this.enableProgressbar();

        return audioClipView;
    }

    /**
     * Sets the data source off the main thread. On success onPostExecute plays at once if
     * mPlayOnRun is set, or else shows the start control; on failure it hides every control and
     * shows a toast.
     */
    private void configureMediaPlayer(MediaPlayer mediaPlayer, String mediaSource, boolean isLocalSource) {

        this.mResourceLoadTask = new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                boolean success = true;
                MediaPlayer player = (MediaPlayer)params[0];
                String source = (String)params[1];
                // The parameters must come in the order passed to execute below: player, source,
                // local flag.
                boolean isLocal = (Boolean)params[2];

                try {
                    if (isLocal) {
                        File file = new File(source);

                        // The player keeps its own copy of the descriptor, so the stream is closed
                        // once setDataSource returns.
                        try (FileInputStream is = new FileInputStream(file)) {
                            player.setDataSource(is.getFD());
                        }
                    } else {
                        Uri mp3Uri = Uri.parse(source);
                        // The stream type is set before the data source, while the player is still
                        // idle.
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        player.setDataSource(getContext(), mp3Uri);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to load audio source", e.getCause());
                    success = false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // mPlayOnRun is read only here, so setPlayOnRun takes effect if it is called
                    // before loading finishes.
                    if (mPlayOnRun) {
                        startAudioClip();
                    } else {
                        enableStartControl();
                    }
                } else {
                    disablePlayback();
                    Toast.makeText(getContext(), "Unable to load audio clip", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(mediaPlayer, mediaSource, isLocalSource);
    }

    private void configureAudioClipControls(int pressedColor) {
        this.mStartControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAudioClip();
            }
        });

        this.mStopControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudioClip();
            }
        });

        if (this.mDrawableStart != null) {
            this.mStartControl.setImageDrawable(mDrawableStart);
        }

        if (this.mDrawableStop != null) {
            this.mStopControl.setImageDrawable(mDrawableStop);
        }

        // White is the default and means no tint, so the icons keep their own colors.
        if (pressedColor != android.graphics.Color.WHITE) {
            this.mStartControl.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
            this.mStopControl.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void releaseAudioFocus() {
        AudioManager am = (AudioManager)this.getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this.mOnAudioFocusChangeListener);
    }

    /**
     * Builds a new focus listener on every call and requests transient focus on the music stream,
     * returning AudioManager's result code. The listener resumes a player that is not playing on
     * any gain, and pauses a playing one on any loss.
     */
    private int getAudioFocus() {
        this.mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.d(TAG, "onAudioFocusChange - " + String.valueOf(focusChange));

                switch (focusChange) {
                    case (AudioManager.AUDIOFOCUS_GAIN):
                    case (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT):
                    case (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK):
                    case (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE):
                        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                            mPaused = false;
                            mMediaPlayer.start();
                            enableStopControl();
                        }
                        break;
                    case (AudioManager.AUDIOFOCUS_LOSS):
                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            // Set before pausing so that a later startAudioClip resumes with
                            // start() and does not call prepareAsync on a paused player.
                            mPaused = true;
                            mMediaPlayer.pause();
                            enableStartControl();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        AudioManager am = (AudioManager)this.getContext().getSystemService(Context.AUDIO_SERVICE);

        return am.requestAudioFocus(this.mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Each enable method leaves just one of the loading bar, start and stop controls visible and
     * enabled.
     */
    private void enableStartControl() {
        removeControl(this.mLoadingBar);
        hideControl(this.mStopControl);
        showControl(this.mStartControl);
    }

    private void enableStopControl() {
        removeControl(this.mLoadingBar);
        hideControl(this.mStartControl);
        showControl(this.mStopControl);
    }

    private void enableProgressbar() {
        hideControl(this.mStopControl);
        hideControl(this.mStartControl);
        showControl(this.mLoadingBar);
    }

    /**
     * Used when loading fails, so nothing is left to press.
     */
    private void disablePlayback() {
        hideControl(this.mStopControl);
        hideControl(this.mStartControl);
        removeControl(this.mLoadingBar);
    }

    /**
     * INVISIBLE keeps the view's space in the layout; removeControl's GONE frees it.
     */
    private void hideControl(View v) {
        v.setEnabled(false);
        v.setVisibility(View.INVISIBLE);
    }

    private void removeControl(View v) {
        v.setEnabled(false);
        v.setVisibility(View.GONE);
    }

    private void showControl(View v) {
        v.setEnabled(true);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while playing or already preparing, or when focus is denied; a paused clip
     * resumes at once, otherwise playback begins in onPrepared.
     */
    public void startAudioClip() {
        // Example: focus is lost mid-clip, so the player pauses and mPaused is set; a press then
        // finds it not playing and not preparing, and once focus is granted start() resumes from
        // the paused position. Without mPaused the same press would prepare the clip again.
        if (!this.mMediaPlayer.isPlaying() && !mPreparing) {
            int result = getAudioFocus();

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && mPaused) {
                mPaused = false;
                this.mMediaPlayer.start();
                this.enableStopControl();
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                this.enableProgressbar();
                this.mPreparing = true;

                this.mMediaPlayer.prepareAsync();
            }
        }
    }

    /**
     * Acts only while playing; a paused clip is not playing, so this does nothing then.
     */
    private void stopAudioClip() {
        if (this.mMediaPlayer.isPlaying()) {
            this.mMediaPlayer.stop();
            releaseAudioFocus();

            this.enableStartControl();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.mMediaPlayer.isPlaying()) {
            this.mMediaPlayer.stop();
        }

        // unregister receiver
        this.getContext().unregisterReceiver(this.mBecomingNoisy);

        // give up audio focus
        AudioManager am = (AudioManager)this.getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this.mOnAudioFocusChangeListener);

        // cancel loading of the audio source
        this.mResourceLoadTask.cancel(false);
        this.mResourceLoadTask = null;

        //release media player resources
        new AsyncTask<MediaPlayer, Void, Void>() {
            @Override
            protected Void doInBackground(MediaPlayer... params) {
                params[0].release();
                return null;
            }
        }.execute(this.mMediaPlayer);
        this.mMediaPlayer = null;
    }

    public void setDrawableStart(Drawable drawableStart) {
        this.mDrawableStart = drawableStart;
    }

    public void setDrawableStop(Drawable drawableStop) {
        this.mDrawableStop = drawableStop;
    }

    /**
     * Takes effect if called before the load task finishes, since onPostExecute reads the flag.
     */
    public void setPlayOnRun(boolean playOnRun) {
        this.mPlayOnRun = playOnRun;
    }
}

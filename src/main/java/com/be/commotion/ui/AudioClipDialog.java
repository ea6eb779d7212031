/*
 * Plays an audio clip from a local file path or a streaming URL inside a dialog with play/pause,
 * rewind and skip-forward controls. The file-path constructor also shows an attach button that
 * hands the path to a listener. The constructors inflate the layout, wire the buttons and set the
 * MediaPlayer source. show() starts asynchronous preparation, and the prepared callback reveals
 * the controls and starts playback. dismiss() releases the player and gives up audio focus, so the
 * dialog must not be shown again after dismissal.
 */
package com.be.commotion.ui;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.be.commotion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * AudioClipDialog
 * Class for creating an Audio Clip Dialog. This object may also be used to attach existing clips
 * through an attach listener.
 */
public class AudioClipDialog extends Dialog
{
    /**
     * Created in prepareLayout, then released and set to null in dismiss.
     */
    MediaPlayer mpAudio;
    Context context;
    /**
     * Invoked by the attach button; until setOnAudioRecorderAttach is called it stays null and
     * tapping attach does nothing.
     */
    AudioRecorderActivity.OnAudioRecorderAttach onAudioAttach;

    /**
     * The file-path form shows the attach button; isLocalFile chooses between a file-descriptor
     * source and a URI source.
     */
    public AudioClipDialog(Context context, String audioTitle, String fileName, boolean isLocalFile)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
    {
        super(context);
        this.context = context;

        prepareLayout(audioTitle, fileName, isLocalFile, true);
    }

    /**
     * The stream form always uses a URI source and keeps the attach button hidden.
     */
    public AudioClipDialog(Context context, String audioTitle, String streamURL)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {

        super(context);
        this.context = context;

        prepareLayout(audioTitle, streamURL, false, false);
    }

    private void prepareLayout(String title, final String url, boolean isLocalFile, boolean showAttach)
            throws IOException
    {
        setContentView(R.layout.audio_clip_player);
        setCancelable(true);

        final LinearLayout audioBuffering = (LinearLayout) findViewById(R.id.acBufferingAudio);
        final LinearLayout audioControlBar = (LinearLayout) findViewById(R.id.acControlBar);
        final SeekBar audioSeekBar = (SeekBar) findViewById(R.id.acPlayStatus);
        Button closeButton = (Button) findViewById(R.id.acCloseButton);
        final ImageButton playButton = (ImageButton) findViewById(R.id.acAudioPlayStop);
        ImageButton rewButton = (ImageButton) findViewById(R.id.acAudioRewind);
        ImageButton forwardButton = (ImageButton) findViewById(R.id.acAudioForward);
        final ProgressBar audioBufferSpinner = (ProgressBar) findViewById(R.id.acClipBufferingSpinner);
        final TextView audioTitle = (TextView) findViewById(R.id.acClipBufferTitle);
        Button attachButton = (Button) findViewById(R.id.acAttach);

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Transient focus is requested with no change listener; the matching abandonAudioFocus
        // call is in dismiss.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        audioControlBar.setEnabled(false);
        if(showAttach)
            attachButton.setVisibility(View.VISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // Play stays disabled until onPrepared, because calling start or pause on an unprepared
        // player puts it into an error state.
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between pause and resume, switching the icon to match the player's new
                // state.
                if(mpAudio.isPlaying()) {
                    mpAudio.pause();
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
                else {
                    mpAudio.start();
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                }
            }
        });

        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewind jumps back to the very start of the clip.
                mpAudio.seekTo(0);
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This moves forward one second from the current position.
                mpAudio.seekTo(mpAudio.getCurrentPosition() + 1000);
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the original path as given, not the decoded title.
                if(onAudioAttach != null)
                    onAudioAttach.attachClip(url);
            }
        });

        audioSeekBar.setEnabled(false);

        // A new dialog has no player yet, so this always creates one during construction.
        if (mpAudio == null)
            mpAudio = new MediaPlayer();

        // The title is URL-decoded for display, so "My%20Clip" is shown as "My Clip".
        final String audioTitleText = URLDecoder.decode(title);
        setTitle(context.getString(R.string.text_audio_by) + " " + audioTitleText);

        if(isLocalFile) {
            File file = new File(url);

            // The player keeps its own copy of the descriptor, so the stream is closed once
            // setDataSource returns; a failure goes to the constructor's caller.
            try (FileInputStream is = new FileInputStream(file)) {
                // The file is handed to the player as a descriptor; any failure is printed and
                // rethrown to the constructor's caller.
                mpAudio.setDataSource(is.getFD());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        else
        {
            Uri mp3Uri = Uri.parse(url);

            try {
                // Remote clips are read through a URI, and the stream type is set to music to
                // match the focus requested above.
                mpAudio.setDataSource(context, mp3Uri);
                mpAudio.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                throw e;
            }
        }

        mpAudio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once preparation finishes, the buffering views are hidden, the controls are
                // shown, and playback starts without a tap.
                audioBuffering.setVisibility(View.GONE);
                audioBufferSpinner.setVisibility(View.GONE);
                audioControlBar.setVisibility(View.VISIBLE);
                audioTitle.setText(context.getString(R.string.audio_clip_by) + " " + audioTitleText);
                mpAudio.start();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
                playButton.setEnabled(true);
                audioControlBar.setEnabled(true);

            }
        });

        mpAudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the icon is reset here; a later start() from the completed state plays the
                // clip again from the beginning.
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The player is released after the window is dismissed and then set to null so it cannot
        // be used again.
        mpAudio.release();
        mpAudio = null;
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    public void setOnAudioRecorderAttach(AudioRecorderActivity.OnAudioRecorderAttach audioListener) {
        this.onAudioAttach  = audioListener;
    }

    @Override
    public void show() {
        super.show();
        // prepareAsync returns at once and onPrepared completes the setup; it relies on the data
        // source the constructor already set.
        mpAudio.prepareAsync();
    }
}

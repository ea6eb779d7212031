package com.be.commotion.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.be.commotion.R;
import com.be.commotion.util.AudioRecorder;

import java.io.IOException;

/**
 * AudioRecorderActivity records an audio file, whose
 * path is returned to the calling activity.
 * 
 * Pressing the record button starts recording; pressing it
 * again stops recording and shows the clip in a dialog, from
 * which it can be attached and returned.
 */
public class AudioRecorderActivity extends BaseActivity {


    /**
     * Log Tag
     **/
    private static final String TAG = "AudioRecorderActivity";
    /**
     * Extra key for the file path to be returned
     * to the calling activity.
     **/
    public static final String EXTRA_FILE_PATH = "filepath";

    boolean isRecording;
    AudioRecorder recorder;
    Button recordButton;
    String audioFile;
    Context context;
    TextView info;
    private AudioManager mAudioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.context = this;

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_recorder);

        // Default result is cancel, so leaving by back or on a focus failure returns no file.
        setResult(RESULT_CANCELED, null);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        this.recorder = new AudioRecorder();

        info = (TextView) this.findViewById(R.id.arInfo);

        this.setTitleGraphic(R.string.title_audio_recorder);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recordButton = (Button) this.findViewById(R.id.arRecordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (!isRecording) {

                    try {
                        // Get transient focus on audio stream
                        int result = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            // We don't have audio focus and can't record
                            Log.e(TAG, "Failed to get audio focus - aborting activity");
                            finish();
                            return;
                        }

                        // Nab the microphone
                        isRecording = recorder.startRecording();
                        recordButton.setSelected(true);
                    } catch (IOException e) {
                        Toast.makeText(AudioRecorderActivity.this, "Failed to start recording", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    info.setText(R.string.audio_recorder_in_progress);
                } else {
                    try {
                        // The recorder's return value becomes the new state; it is expected to be
                        // false once stopped.
                        isRecording = recorder.stopRecording();
                    } catch (IOException e) {
                        Toast.makeText(AudioRecorderActivity.this, "Failed to stop recording", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    recordButton.setSelected(false);
                    audioFile = recorder.getAudioFile().getAbsolutePath();
                    info.setText(R.string.audio_recorder);
                    try {
                        // Building or showing the playback dialog may throw; any failure is only
                        // printed and the activity stays open with no result.
                        AudioClipDialog audioClipPlayer = new AudioClipDialog(context, "You", audioFile, true);
                        audioClipPlayer.setOnAudioRecorderAttach(new OnAudioRecorderAttach() {

                            @Override
                            public void attachClip(String clipName) {
                                // Return the clip path to the calling activity
                                Intent data = new Intent();
                                // The caller reads the clip path under EXTRA_FILE_PATH.
                                data.putExtra(EXTRA_FILE_PATH, clipName);
                                setResult(RESULT_OK, data);
                                finish();
                            }

                        });
                        audioClipPlayer.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    public interface OnAudioRecorderAttach {
        public void attachClip(String file);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Relinquish audio focus
        mAudioManager.abandonAudioFocus(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving while recording stops the recorder, so the microphone and the file are let go
        try {
            if (isRecording)
                isRecording = recorder.stopRecording();
        } catch (IOException e) {
            Log.e(TAG, "Failed to stop recording", e);
        }
    }
}

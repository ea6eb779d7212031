package com.be.commotion.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

	private static final String TAG = "AudioRecorder";

	private MediaRecorder mMediaRecorder;
	private boolean mIsRecording = false;
	private File mAudioFile;

	public boolean isRecording() {
		return mIsRecording;
	}

	public File getAudioFile() {
		return mAudioFile;
	}

	/**
	 * Returns true at once if already recording, without creating a new file or recorder.
	 */
	public synchronized Boolean startRecording() throws IOException {
		if(isRecording())
			return true;

		// A new temp file on external storage is created on every fresh start, so the caller owns
		// deleting old recordings.
		mAudioFile = File.createTempFile("sound", ".m4a", Environment.getExternalStorageDirectory());

		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
		
		// Only IllegalStateException is caught here; an IOException from prepare propagates
		// through the throws clause. Either way a recorder that did not start is released and its
		// file removed.
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mIsRecording = true;
		} catch (IllegalStateException e) {
			Log.e(TAG, "Failed to start recording", e);
		} finally {
			if (!mIsRecording) {
				mMediaRecorder.release();
				mAudioFile.delete();
			}
		}

		return isRecording();
	}

	/**
	 * Returns true when nothing is recording, so true means stopped here, not failure.
	 */
	public synchronized Boolean stopRecording() throws IOException {

		if(!isRecording())
			return true;

		// stop throws a RuntimeException when no data was captured, e.g. right after start; the
		// recorder is released and reported as stopped all the same.
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to stop recording", e);
		} finally {
			mIsRecording = false;
			mMediaRecorder.release();
		}

		return isRecording();
	}

}

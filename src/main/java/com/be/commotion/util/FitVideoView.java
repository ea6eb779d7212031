package com.be.commotion.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that measures itself to the video's aspect ratio within the space it is given, so
 * the whole frame shows without stretching. The video's size is read when the player is prepared;
 * a listener set through setOnPreparedListener still runs after that.
 */
public class FitVideoView extends VideoView {

	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public FitVideoView(Context context) {
		super(context);
		listenForVideoSize();
	}

	public FitVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenForVideoSize();
	}

	private void listenForVideoSize() {
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				requestLayout();
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

		// Shrinks the side that is too long for the video's shape; e.g. a 16:9 video in a
		// 1080x1920 space measures 1080x607.
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			if (mVideoWidth * height > width * mVideoHeight) {
				height = width * mVideoHeight / mVideoWidth;
			} else if (mVideoWidth * height < width * mVideoHeight) {
				width = height * mVideoWidth / mVideoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}
}

/*
 * Plays a video full screen from the path given in the "url" intent extra. The window is made
 * title-less and full screen before the layout is set, and playback starts only once the player
 * reports it is prepared. Errors while setting the path are ignored, so the screen just stays
 * empty.
 */
package com.be.commotion.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.be.commotion.R;
import com.be.commotion.util.FitVideoView;

public class VideoPlayerActivity extends Activity
{
	
	String url;
	VideoView videoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, which is why this comes first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    Intent intent = getIntent();
	    if (intent != null) {
	    	url = intent.getStringExtra("url");
	    }
	    
	    setContentView(R.layout.activity_video_player);
	    // The layout view is a FitVideoView; it is cast to it and then kept as a plain VideoView.
	    videoView = (FitVideoView)findViewById(R.id.surface);

	    try
	    {
		    videoView.setVideoPath(url);
	    	videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            @Override
	            public void onPrepared(MediaPlayer mp) {
	                // Starting waits for onPrepared, because a stream cannot play before the
	                // player has loaded it.
	                videoView.start();
	            }
	        });

	    }
	    catch (Exception e)
	    {
	        
	    }
	}
}

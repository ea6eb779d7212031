/*
 * Shows one piece of media full screen, chosen from the launching intent: a video played in a
 * VideoView, a bitmap downloaded from an image URL, or the bitmap already held in the static
 * currentImage. onCreate picks the mode once and hides the views that mode does not use. Every tap
 * on the image or video clears currentImage and finishes the activity. For the static-bitmap mode,
 * the caller sets currentImage before starting the activity and passes no image URL and no video
 * URL.
 */
package com.be.commotion.ui;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.be.commotion.R;
import com.be.commotion.util.HttpClientHelper;

public class ImageViewActivity extends BaseActivity {
	public static final String EXTRA_IMAGE_URL = "ex_img_url";
	public static final String EXTRA_VIDEO_URL = "ex_vid_url";
	public static String EXTRA_BITMAP = "bmp";
	private String videoUrl;
	private VideoView svVideo;
	private MediaPlayer mediaPlayer;
	private ProgressBar pbSpinner;
	/**
	 * The caller fills this before launch, and onCreate reads it once; closing the screen sets it
	 * back to null so the static field stops holding the bitmap.
	 */
	public static Bitmap currentImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		setContentView(R.layout.activity_image_view);
		
		
		final ImageView img = (ImageView) findViewById(R.id.diImage);
		svVideo=(VideoView) findViewById(R.id.svVideo);
		pbSpinner=(ProgressBar) findViewById(R.id.pbSpinner);
		
		videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
	
		mediaPlayer = new MediaPlayer();
		
		// && binds tighter than ||, so this branch runs when a non-empty video URL is given or
		// when no image URL is given at all; an intent with neither extra lands here and shows
		// currentImage.
		if(videoUrl != null && !videoUrl.equals("") || getIntent().getStringExtra(EXTRA_IMAGE_URL)==null) {

			//Display the video
			if(videoUrl != null) {
				img.setVisibility(View.GONE);
				displayVideo();
			//Display the Bitmap!
			} else {
				img.setImageBitmap(currentImage);
			}
			
		} else {
			
			//Hide the video view
			svVideo.setVisibility(View.GONE);
			pbSpinner.setVisibility(View.GONE);
			
			// The bitmap is set through runOnUiThread because the callback is not assumed to
			// arrive on the main thread; the image view stays empty until then.
			HttpClientHelper.downloadImageAsync(getIntent().getStringExtra(EXTRA_IMAGE_URL),0,0,new HttpClientHelper.IDownloadImage() {
				
				@Override
				public void imageDownloaded(final Bitmap image) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							img.setImageBitmap(image);							
						}});
					
				}
			});
		}
		
		
		
		//Allows the image to be clicked to close the screen
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentImage = null;
				finish();
				
			}
		});
		
		//Catches touch event in video view to close window
				svVideo.setOnTouchListener(new View.OnTouchListener() {

				    @Override
				    public boolean onTouch(View view, MotionEvent motionEvent) {
				    	 currentImage = null;
				       
				    	 finish();
				        return false;
				    }
				});
				
				//Catches on click event for video 
				svVideo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 currentImage = null;
							finish();
						
					}
				});
				
		
		//Set the title
		setTitle("");
		showBackButton(true);

	}
	
	private void displayVideo() {
		
		
		
		try
		{
			// Playback is requested at once; the spinner stays visible until the prepared listener
			// below fires and hides it.
			svVideo.setVideoPath(videoUrl);
			svVideo.start();
			
			svVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(android.media.MediaPlayer mp) {
					pbSpinner.setVisibility(View.GONE);
				}
			});

		}
		catch(Exception ex)
		{
			ex.getMessage();
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	@Override
	protected void onStop(){
		super.onStop();
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}

}

/*
 * newInstance stores the url in the fragment's arguments, and the play button's click reads it
 * back and hands it to VideoPlayerActivity under the "url" extra.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.be.commotion.util.CommotionFragment;

/**
 * Tab for a station's VideoPlayer button: a play button in the middle of the page opens the
 * button's url full screen in VideoPlayerActivity.
 */
public class VideoPlayerFragment extends CommotionFragment {

	private static final String EXTRA_URL = "ex_url";

	public static VideoPlayerFragment newInstance(int iconResource, String title, String url) {
		VideoPlayerFragment fragment = new VideoPlayerFragment(iconResource, title);
		// Kept in the arguments rather than a field, because the arguments survive when the
		// framework recreates the fragment.
		fragment.getArguments().putString(EXTRA_URL, url);
		return fragment;
	}

	/**
	 * The framework recreates fragments through this empty constructor.
	 */
	public VideoPlayerFragment() {}

	@SuppressLint("ValidFragment")
	public VideoPlayerFragment(int iconResource, String title) {
		super(iconResource, title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageButton play = new ImageButton(getActivity());
		play.setImageResource(android.R.drawable.ic_media_play);
		// The image has no text, so the tab's title serves as the button's spoken description.
		play.setContentDescription(pageTitle);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				// Read at click time, so a recreated fragment still opens the same url.
				intent.putExtra("url", getArguments().getString(EXTRA_URL));
				startActivity(intent);
			}
		});

		FrameLayout page = new FrameLayout(getActivity());
		// The button keeps its own size and sits centred within the page.
		page.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return page;
	}
}

package com.be.commotion.ui;

import android.os.Bundle;

import com.be.commotion.R;

/**
 * Shows the current station's privacy policy page in WebViewActivity's browser.
 */
public class PrivacyPolicyActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// WebViewActivity loads the address in EXTRA_URL, so it is put there before it runs.
		getIntent().putExtra(EXTRA_URL, getCurrentStation().getPrivacyPolicyUrl());
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_privacy);
	}
}

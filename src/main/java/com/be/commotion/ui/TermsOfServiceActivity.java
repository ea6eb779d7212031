package com.be.commotion.ui;

import android.os.Bundle;

import com.be.commotion.R;

/**
 * Shows the current station's terms of service page in WebViewActivity's browser.
 */
public class TermsOfServiceActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// WebViewActivity loads the address in EXTRA_URL, so it is put there before it runs.
		getIntent().putExtra(EXTRA_URL, getCurrentStation().getTermsOfServiceUrl());
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_tos);
	}
}

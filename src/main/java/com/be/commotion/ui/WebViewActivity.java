/*
 * Opens the URL passed in the EXTRA_URL intent extra in a WebView, with JavaScript enabled.
 * WvClient keeps every link the user follows inside this same WebView.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.be.commotion.R;

public class WebViewActivity extends BaseActivity {
	
	public static final String EXTRA_URL = "exurl";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);
		
		setTitleGraphic(R.string.title_browser);
		showBackButton(true);
		
		WebView browser = (WebView)findViewById(R.id.wvBrowser);
		WebSettings settings = browser.getSettings();
		settings.setJavaScriptEnabled(true);
		
		browser.setWebViewClient(new WvClient());
		
		Intent intent = this.getIntent();
		if (intent != null) {
			String url = intent.getStringExtra(EXTRA_URL);
			// Runs whenever the activity has an intent, even if that intent lacks the extra.
			browser.loadUrl(url);
		}
		
	}
	
	
	/**
	 * Returning false from shouldOverrideUrlLoading makes the WebView load each clicked link
	 * itself instead of handing it to another app.
	 */
	private class WvClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {

	        // open in our own app
	        return false;
	    }
		
	}
	
}

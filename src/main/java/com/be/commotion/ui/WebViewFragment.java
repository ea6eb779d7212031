package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.be.commotion.util.CommotionFragment;

/**
 * Tab for a station's WebView button: shows the button's url in a WebView with JavaScript, and
 * links followed there stay inside it, as in WebViewActivity.
 */
public class WebViewFragment extends CommotionFragment {

	private static final String EXTRA_URL = "ex_url";

	public static WebViewFragment newInstance(int iconResource, String title, String url) {
		WebViewFragment fragment = new WebViewFragment(iconResource, title);
		fragment.getArguments().putString(EXTRA_URL, url);
		return fragment;
	}

	public WebViewFragment() {}

	@SuppressLint("ValidFragment")
	public WebViewFragment(int iconResource, String title) {
		super(iconResource, title);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView browser = new WebView(getActivity());
		browser.getSettings().setJavaScriptEnabled(true);
		// The default client lets the WebView load each clicked link itself instead of handing it
		// to another app.
		browser.setWebViewClient(new WebViewClient());
		browser.loadUrl(getArguments().getString(EXTRA_URL));
		return browser;
	}
}

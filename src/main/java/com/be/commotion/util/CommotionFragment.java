package com.be.commotion.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;

@SuppressWarnings("serial")
@SuppressLint("ValidFragment")
public class CommotionFragment extends Fragment {
	public int iconDrawableResource;
	public String pageTitle;
	private final static String EXTRA_TITLE = "ex_title";
	private final static String EXTRA_RESOURCE = "ex_rec";
	
	public CommotionFragment() {
	}

	/**
	 * Reads title and icon back when the arguments are attached, as they are after the system
	 * recreates the fragment with the no-argument constructor.
	 */
	@Override
	public void setArguments(Bundle bdl) {
		super.setArguments(bdl);
		if (bdl != null) {
			pageTitle = bdl.getString(EXTRA_TITLE);
			iconDrawableResource = bdl.getInt(EXTRA_RESOURCE);
		}
	}
	
	public CommotionFragment(int drawableResource, String title) {
		iconDrawableResource = drawableResource;
		pageTitle = title;
		
		// Title and icon are also stored in the arguments bundle so they survive when the system
		// recreates the fragment.
		Bundle bdl = new Bundle();
		bdl.putInt(EXTRA_RESOURCE, drawableResource);
		bdl.putString(EXTRA_TITLE, title);
		
		setArguments(bdl);
	}
}

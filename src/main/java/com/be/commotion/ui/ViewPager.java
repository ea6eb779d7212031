/*
 * Extends the support ViewPager with page changes that jump without animation and report whether
 * the page really changed. They can run at once or be posted to run later on the UI thread. It
 * also changes how WebView children are asked whether they can scroll.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class ViewPager extends android.support.v4.view.ViewPager
{
	public ViewPager(Context context)
    {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Returns false and does nothing when item is already the current page.
     */
    public boolean setItem(int item)
    {
        final boolean different = (item != getCurrentItem());
        if (different)
            setCurrentItem(item, false /*no smoothScroll*/);
        return different;
    }

    /**
     * The listener is called directly, and only when the page really changed, so a listener that
     * was never registered on the pager can still be told.
     */
    public boolean setItem(int item, ViewPager.OnPageChangeListener listener)
    {
        final boolean different = setItem(item);
        if (different && listener != null)
            listener.onPageSelected(item);
        return different;
    }
    
    /**
     * Posting defers the change until the view's queue runs, on the UI thread, so it can be called
     * before layout or off the main thread.
     */
    public void scheduleSetItem(final int item, final ViewPager.OnPageChangeListener listener)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                setItem(item, listener);
            }
        });
    }
    
    public void scheduleSetItem(final int item)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                setItem(item);
            }
        });
    }
    
    @SuppressLint("NewApi")
	@Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

		// && binds tighter than ?:, so WebView checking is used only from Ice Cream Sandwich, where
		// canScrollHorizontally exists; dx is negated because a positive drag needs the page able
		// to scroll back to the left.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
		        && v instanceof WebView ? ((WebView) v).canScrollHorizontally(-dx) : super.canScroll(v, checkV,
		        dx, x, y);
	}
}

/*
 * Backs a ViewPager with a list of CommotionFragment pages and supplies each page's tab icon to a
 * PagerSlidingTabStrip. Pages are appended with addPage, and clear empties the list and notifies
 * the pager. Every tab title is the same fixed string, and icons come from each fragment's
 * iconDrawableResource field.
 */
package com.be.commotion.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.be.commotion.util.CommotionFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPageAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private List<CommotionFragment> fragments;

    public MainPageAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity.getSupportFragmentManager());
        this.activity = fragmentActivity;
        this.fragmentManager = fragmentActivity.getSupportFragmentManager();
        this.fragments = new ArrayList<CommotionFragment>();
    }

    /**
     * Does not notify the pager; a caller adding pages to a pager that is already attached has to
     * call notifyDataSetChanged itself.
     */
    public void addPage(CommotionFragment page) {
        fragments.add(page);
    }

    public void clear() {
        fragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CommotionFragment getItem(int i) {
        return fragments.get(i);
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return "test";
    }

    @Override
    public int getPageIconResId(int position) {
        return fragments.get(position).iconDrawableResource;
    }



}

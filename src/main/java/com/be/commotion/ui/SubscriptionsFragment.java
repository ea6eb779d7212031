package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.be.commotion.adapters.SubscriptionListAdapter;
import com.be.commotion.util.CommotionFragment;

/**
 * Tab listing the current station's subscriptions as check boxes; SubscriptionListAdapter
 * subscribes or unsubscribes as they are ticked and remembers the choice.
 */
public class SubscriptionsFragment extends CommotionFragment {

    private SubscriptionListAdapter mAdapter;

    public static SubscriptionsFragment newInstance(int iconResource, String title) {
        return new SubscriptionsFragment(iconResource, title);
    }

    public SubscriptionsFragment() {}

    @SuppressLint("ValidFragment")
    public SubscriptionsFragment(int iconResource, String title) {
        super(iconResource, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAdapter = new SubscriptionListAdapter(getActivity());
        ListView list = new ListView(getActivity());
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The settings screen changes the same stored choices, so they are read again whenever
        // the tab comes back.
        mAdapter.refreshSelectedSubscriptions();
        mAdapter.notifyDataSetChanged();
    }
}

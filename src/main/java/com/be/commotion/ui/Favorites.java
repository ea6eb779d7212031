package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionFragment;

import java.util.ArrayList;

/**
 * Fragment listing the stored favorites; it reloads them on start and whenever a fav-removed local
 * broadcast arrives.
 */
public class Favorites extends CommotionFragment {
		
	private Settings mSettings;
	ListView list;
	public StreamListAdapter adapter;	
	TextView tvNone;
	ProgressBar spinner;
	ImageView ivNone;
	
	/**
	 * Static method to create a new instance of the Favorites Fragment
	 * @param iconResource  - The Image Resource Id of the icon. This is used to set a tab icon
	 * @param pageTitle -The title of the Page. This is used to set the tab title.
	 */
	 public static Favorites getSharedInstance(int iconResource,String pageTitle){
	        return new Favorites(iconResource, pageTitle);

	    }

    public Favorites(){
        super();
    }

    @SuppressLint("ValidFragment")
    public Favorites(int iconResource,String pageTitle){
        super(iconResource,pageTitle);

    }
	
	/**
	 * Any broadcast on this receiver rebuilds the whole list from settings, so senders need only
	 * announce a removal, not which item went.
	 */
	BroadcastReceiver broadcastReceiver =
		new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			loadFavorites();
			// The list may now be empty, so the empty-state views are shown again.
			if(adapter.getCount()==0){
				tvNone.setVisibility(View.VISIBLE);
				ivNone.setVisibility(View.VISIBLE);
			}
		}
	};

	
	public static final String BROADCAST_FAVORITE_REMOVED="fav-removed";
	   
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		
		mSettings = Settings.getCommotionSettings(this.getContext());
		// Registered in onCreate, before onCreateView creates the adapter; a broadcast in that gap
		// would reach loadFavorites with a null adapter. Unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,  new IntentFilter(BROADCAST_FAVORITE_REMOVED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
	}
	
	//Load the favorites from the data store and update the adapter
	 private void loadFavorites(){
		 // Clearing first keeps repeated reloads from duplicating entries; the stored list is the
		 // only source of truth.
		 adapter.clear();
		 ArrayList<StreamItem> favorites=mSettings.getFavorites();
		 for (StreamItem fav : favorites) {
			 adapter.add(fav);
		}
		 adapter.notifyDataSetChanged();
	 }
	 
	 @Override
	 public void onStart(){
		 super.onStart();
		 loadFavorites();
		 
		 // The empty-state views are hidden here once there are favorites; the receiver shows them
		 // again when a removal empties the list.
		 if(adapter.getCount()>0){
			 tvNone.setVisibility(View.GONE);
		     ivNone.setVisibility(View.GONE);
		 }
	 }
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.activity_favorites,
				container, false);

        tvNone = (TextView) v.findViewById(R.id.tvNoFavorites);
		 ivNone=(ImageView) v.findViewById(R.id.ivNoFavorites);
        list= (ListView) v.findViewById(R.id.fvList);
        adapter = new StreamListAdapter(getActivity());
        list.setAdapter(adapter);

		// The adapter was just created empty, so this check never passes at this point; onStart
		// does the real check after loading.
		if(adapter.getCount()>0){
			 tvNone.setVisibility(View.GONE);
		     ivNone.setVisibility(View.GONE);
		 }
        return v;
	}

	

}

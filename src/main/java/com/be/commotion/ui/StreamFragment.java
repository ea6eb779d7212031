/*
 * Shows a live message stream in a list and keeps it current. On the first start with an empty
 * adapter it fetches 30 messages over HTTP and fills the list. After that, local broadcasts from
 * the stream service add new items at the top or remove deleted ones. Each fragment's receiver
 * updates its own outer instance, so a fragment the system restores gets them too. Subclasses can
 * override viewedFinalListItem to react when the list is scrolled to its end; only the base class
 * adds the Compose menu item.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.modules.stream.items.StreamItemDelete;
import com.be.commotion.modules.stream.items.StreamItemNugget;
import com.be.commotion.service.StreamListenerService;
import com.be.commotion.util.CommotionFragment;
import com.be.commotion.util.CommotionHttpClient;

import java.util.Date;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class StreamFragment extends CommotionFragment {
	
	private static final String TAG = "StreamFragment";
	public static final String BOOTSTRAP_AD = "bootstrap_ad";
	
	/**
	 * Set only by newInstance, to the fragment created last; MainActivity clears its stream when
	 * the station changes.
	 */
	public static StreamFragment currentInstance = null;
	
	//VIEWS
	public StreamListAdapter adapter;
	public ProgressBar spinner;
	public ListView history;
	
	//POPUP
	public QuickAction popupRadio;
	public ActionItem nuggetItem;
	
	//MENUS
	private final int MENU_COMPOSE = 10;
	
	//LISTENER
	public StreamListener listener;

	//CALLBACK INTERFACES
	public interface StreamListener {
	    public void onChatMessage(String message);
	}

	/**
	 * Use this factory rather than the constructor so MainActivity can find the fragment.
	 */
	public static StreamFragment newInstance(int resourceDrawable, String pageTitle) {
    	StreamFragment fragment = new StreamFragment(resourceDrawable, pageTitle);
    	currentInstance = fragment;
        return fragment;
    }
	
	@SuppressLint("ValidFragment")
	public StreamFragment(int resourceDrawable, String pageTitle) {
		super(resourceDrawable, pageTitle);
	}
	
	public StreamFragment() {
	
	}
	
	public void setListener(StreamListener listener) {
		this.listener = listener;
	}
	
	// ON CREATE
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Creates the adapter only once, so a fragment instance that is created again keeps the
		// items it already loaded.
		if (adapter == null) {
			adapter = new StreamListAdapter(getActivity());
		}
		
		super.onCreate(savedInstanceState);

		try {
			IntentFilter messageFilter = new IntentFilter(StreamListenerService.ACTION_MESSAGE_RECEIVED);
			// With a data type on the filter, a broadcast only matches if its intent carries the
			// application/json MIME type.
			messageFilter.addDataType("application/json");
			// Registered here and unregistered in onDestroy, so messages keep arriving while the
			// view is stopped or torn down.
			LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mBroadcastReceiver, messageFilter);
		} catch (IntentFilter.MalformedMimeTypeException ex) {
			Log.e(TAG, "Failed to register local broadcast listener");
		}
		
		setHasOptionsMenu(true);
	}

	// MENU ITEMS
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Compares exact classes, so subclasses of this fragment do not get the Compose item.
		if (getClass() == StreamFragment.class) {
			menu.add( Menu.NONE, MENU_COMPOSE, 1, "Compose" ).setIcon(R.drawable.bi_216_compose).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		}
		
		super.onCreateOptionsMenu(menu, inflater);

	}
	
	// ON CREATE VIEW
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_stream, container, false);
		
		spinner = (ProgressBar)v.findViewById(R.id.stProgress);
		
		history = (ListView)v.findViewById(R.id.stHistory);
		history.setAdapter(adapter);
		history.setOnScrollListener(new AbsListView.OnScrollListener() {
		    
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		        
		    }
		
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	
		    	// True once the last row is on screen, e.g. first 25 + visible 5 >= 30 items; an
		    	// empty list (0+0>=0) counts too, and it fires again on each scroll callback.
		    	if (firstVisibleItem+visibleItemCount>=totalItemCount) {
		    		//reached the end
		    		viewedFinalListItem();
		    	}
		    }
		
		});
		
		
		popupRadio = new QuickAction(getActivity(), QuickAction.VERTICAL);

		return v;
	}
	
	/**
	 * Does nothing here; a hook for subclasses to load more items.
	 */
	protected void viewedFinalListItem() {	
	
	}

	// SAVE
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// ON START
	@Override
	public void onStart() {


		super.onStart();
		
		// Fetching only when empty means that coming back to the fragment keeps the current list
		// instead of reloading it.
		if (adapter.isEmpty()) {
			// Stops each add in addMessages from refreshing the list; the single
			// notifyDataSetChanged below refreshes once and turns automatic notification back on.
			adapter.setNotifyOnChange(false);
			
			spinner.setVisibility(View.VISIBLE);
			history.setVisibility(View.INVISIBLE);
			history.setWillNotCacheDrawing(false);
			
			CommotionHttpClient.getInstance(getActivity()).getStreamMessages(30, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					try {
						// The response must hold its messages under "stream"; if it does not,
						// nothing is added, yet the spinner is still hidden.
						JSONArray array = response.getJSONArray("stream");
						addMessages(array);
					} catch (JSONException ex) {
						Log.e(TAG, "Failed to parse json object", ex);
					}

					adapter.notifyDataSetChanged();

		    		spinner.setVisibility(View.GONE);
		    		history.setVisibility(View.VISIBLE);
		    		
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					// On failure the spinner is hidden and the empty list shown; the next onStart
					// finds the adapter empty and fetches again.
					Log.e(TAG, "Response.ErrorListener#onErrorResponse", error.getCause());
					spinner.setVisibility(View.GONE);
					history.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Appends in array order, through addStreamItem so nuggets stay out of the list; a bad element
	 * is logged and skipped, and the rest are still added.
	 */
	public void addMessages(JSONArray streamItems) {

		int items = streamItems.length();

		for (int i = 0; i < items; i++) {
			try {
				JSONObject message = streamItems.getJSONObject(i);
					
				StreamItem item = StreamItem.processMessage(getActivity(),  message);
				addStreamItem(item, false);
			} catch (JSONException ex) {
				Log.e(TAG, "Failed to parse json object", ex);
			}
		}
	}
	
	// ON RESUME
	@Override
	public void onResume() {

		super.onResume();
	}

	// ON PAUSE
	@Override
	public void onPause() {
		super.onPause();

	}

	// ON STOP
	@Override
	public void onStop() {
		super.onStop();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(mBroadcastReceiver);
	}

	// OPTIONS ITEM SELECTED
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		switch ( item.getItemId() ) {
			case MENU_COMPOSE:
				displayShout();
				break;
		}
		
		// Returns true for every item, including ones not handled here.
		return true;
	}

	private void displayShout() {
		
		// Builds an explicit intent aimed at ShoutFragment and starts it as an activity.
		Intent shoutIntent = new Intent(this.getActivity(), ShoutFragment.class);
    	startActivity(shoutIntent);
		
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {

			StreamFragment fragment = StreamFragment.this;

			String rawMessageJson = intent.getStringExtra(StreamListenerService.EXTRA_STREAM_MESSAGE);

			try {

				JSONObject message = new JSONObject(rawMessageJson);
				// Parsed with the three-argument processMessage; a null result is ignored.
				StreamItem item = StreamItem.processMessage(context, message, false);

				if (item != null) {
					// A delete item only carries the uuid of the message to remove; any other item
					// is put at the top of the list.
					if (item.getClass().equals(StreamItemDelete.class)) {
						fragment.removeStreamItem(item);
					} else if (item != null) {
						fragment.addStreamItem(item, true);
					}

					// A single refresh after the add or remove so the list shows the change.
					if (fragment.adapter != null) {
						fragment.adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException ex) {
				Log.e(TAG, "Failed to parse message string into valid json", ex);
			}
        }
    };

    /**
     * Linear search by identifyingUuid that removes only the first match; nothing happens when no
     * item matches.
     */
    public synchronized void removeStreamItem(StreamItem item) {

		for (int i = 0; i < adapter.getCount(); i++) {
			StreamItem li = adapter.getItem(i);
			if (li != null && li.identifyingUuid.equals(item.identifyingUuid)) {
				adapter.remove(li);
				break;
			}
		}
	}

	public Date lastBootStrapAd = null;
	/**
	 * Nugget items are never added to the list by this method; other items are only added once
	 * onCreate and onCreateView have set up the adapter and the list view.
	 */
	public synchronized void addStreamItem(StreamItem item, boolean addToTop) {

		if (item.getClass() != StreamItemNugget.class) { // Add non nugget item

			if (adapter != null && history != null) {

				// Replace a previously shown advertisement
				if (item.identifyingUuid.equals(BOOTSTRAP_AD)) {
					if (lastBootStrapAd != null) {
						removeStreamItem(item);
					}
					lastBootStrapAd = new Date();
				}

				if (addToTop) {
					// Index 0 puts live messages at the top; the false path appends, as the
					// initial load does.
					adapter.insert(item, 0);
				} else {
					adapter.add(item);
				}

				if (item instanceof StreamItemAd) {
					// Record a view of this ad as it is added to the list
					final StreamItemAd streamItemAd = (StreamItemAd) item;
					CommotionHttpClient.getInstance(getActivity()).recordAdView(streamItemAd.adUuid,
							streamItemAd.streamUuid, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {

							Log.d(TAG, String.format(Locale.ENGLISH, "Recorded view for ad '%s' on stream '%s'",
									streamItemAd.adUuid, streamItemAd.streamUuid));

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							Log.e(TAG, String.format(Locale.ENGLISH, "Error recording view for ad '%s' on stream '%s'",
									streamItemAd.adUuid, streamItemAd.streamUuid), error.getCause());

						}
					});
				}
			} else {
				Log.w(TAG, "Tried to add item to stream, but it has not been initialized yet");
			}
		}
	}

	public void clearStream() {
		if (adapter != null) {
			adapter.clear();
		}
	}

	/**
	 * history must exist, so call this only after onCreateView.
	 */
	public void showNugget(final StreamItem item) {
		
		// Posting to the list's message queue runs the popup work on the UI thread after pending
		// view work.
		history.post(new Runnable() {

		    @Override
		    public void run() {
		    	
		    	if (popupRadio != null) {
		    		// The previous popup is dismissed before it is replaced, so only one stays
		    		// open.
		    		popupRadio.dismiss();
		    	}
		    	
		    	popupRadio = new QuickAction(getActivity(), QuickAction.VERTICAL);
		        
		    	nuggetItem = new ActionItem(-1, item.text, null);
				popupRadio.addActionItem(nuggetItem);
				popupRadio.show(history);
			
		    }

		});
		
	}

}

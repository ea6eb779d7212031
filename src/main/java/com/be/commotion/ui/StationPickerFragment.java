/*
 * Shows a dialog listing every station the station manager knows and reports the user's pick.
 * onCreateView fills a StationPickerAdapter from the manager's station list, and a row click sends
 * that station's key to the registered StationPickerListener before closing the dialog. The
 * adapter builds each row itself from the station's title, tagline and optional icon.
 * setStationPickerListener must be called before a row is tapped, or the choice is dropped.
 */
package com.be.commotion.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;

import java.util.ArrayList;

public class StationPickerFragment extends DialogFragment {
	
	Context context;
	StationPickerListener listener;
	ListView listStations;
	StationPickerAdapter adapter;
	
	public static StationPickerFragment newInstance() {
    	return new StationPickerFragment();
    }

    // Notified with the key of the station the user picked
	public interface StationPickerListener {
	
		public void onStationChosen(String stationKey);
		
	}
	
	/**
	 * Optional; when it stays null, a tap still closes the dialog but nobody is told which station
	 * was chosen.
	 */
	public void setStationPickerListener(StationPickerListener listener) {
		this.listener = listener;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		context = this.getActivity();
		// getDialog() is only non-null when the fragment is shown as a dialog, so the title call
		// relies on it being shown that way.
		getDialog().setTitle(getString(R.string.station_picker_title));
        View v = inflater.inflate(R.layout.station_picker, container, false);
        
        //Get Station List View
        listStations = (ListView)v.findViewById(R.id.spList);
        adapter = new StationPickerAdapter(this.getActivity());
        
        listStations.setAdapter(adapter);
        
        // Every station is added one by one; the ListView already holds the adapter, so it updates
        // as items arrive.
        ArrayList<Station> stations = StationManager.getDefaultManager(getContext()).getStations();
        for (Station s : stations) {
        	adapter.add(s);
        }
        
        //Set Item Click Listener
        listStations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
        		// The click position indexes the same adapter the list displays, so row 2 maps to
        		// the third station added above.
        		Station s = adapter.getItem(listPosition);
				if (listener != null) {
					listener.onStationChosen(s.getStationKey());
				}
                
        		// Dismisses after any pick, whether or not a listener was registered.
        		dismiss();
        	}
        });
        
        return v;
	}
	
	// SHOW STATION PICKER
	public class StationPickerAdapter extends ArrayAdapter<Station> {

		/**
		 * Passes resource 0 because getView inflates its own row layout and never uses
		 * ArrayAdapter's default one.
		 */
		public StationPickerAdapter(Context context) {
			super(context, 0);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled, so a reused convertView may still show another station's
			// visibility and padding; each branch below sets them again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.station_picker_list_item, null);
			}
			
			Station station = getItem(position);
			TextView tvName = (TextView)convertView.findViewById(R.id.spiName);
			tvName.setText(station.getStationTitle());
			
			TextView tvTag = (TextView)convertView.findViewById(R.id.spiTagline);
			tvTag.setText(station.getStationTagline());
			
			
			
			ImageView image = (ImageView)convertView.findViewById(R.id.spiImage);
			
			// When the icon is allowed, a null drawable or any exception while loading it hides
			// the image instead of leaving an old one.
			if (!station.isHideStationIconPickerList()){ //hides station icon from picker list
			
				try {
					Drawable icon = station.getStationIconDrawable();
					if (icon != null) {
						image.setImageDrawable(icon);
						image.setVisibility(View.VISIBLE);
					} else {
						image.setVisibility(View.GONE);
					}
				
				} catch (Exception e) {
					image.setVisibility(View.GONE);
				}
				
				// setPadding takes raw pixels, so the text gets 32 px on the left whether or not
				// the icon shows.
				tvName.setPadding(32, tvName.getPaddingTop(), tvName.getPaddingRight(), tvName.getPaddingBottom());
				tvTag.setPadding(32, tvTag.getPaddingTop(), tvTag.getPaddingRight(), tvTag.getPaddingBottom());
				
			} else {
				image.setVisibility(View.GONE);
				tvName.setPadding(32, tvName.getPaddingTop(), tvName.getPaddingRight(), tvName.getPaddingBottom());
				tvTag.setPadding(32, tvTag.getPaddingTop(), tvTag.getPaddingRight(), tvTag.getPaddingBottom());
			}
			
			
			//hides the tagline when the station has none
			if (station.getStationTagline().equals("")){
				// With no tagline, only the name remains and gets 16 px above and below to stay
				// centred in the row.
				tvTag.setVisibility(View.GONE);
				tvName.setPadding(tvName.getPaddingLeft(), 16, tvName.getPaddingRight(), 16);
			} else {
				// Needed because a recycled row may have had its tagline hidden and the name
				// padded for an earlier station.
				tvTag.setVisibility(View.VISIBLE);
				tvName.setPadding(tvName.getPaddingLeft(), 0, tvName.getPaddingRight(), 0);
			}
			
			return convertView;
		}
		
	}
	
}

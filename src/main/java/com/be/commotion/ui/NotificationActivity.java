package com.be.commotion.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.be.commotion.R;
import com.be.commotion.adapters.NotificationArrayAdapter;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.util.Notification;

import java.util.ArrayList;

/**
 * Lists the stored notifications for the station currently selected in settings.
 */
public class NotificationActivity extends BaseActivity {
	ListView data;
	NotificationArrayAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		
		data=(ListView) findViewById(R.id.lvNotifications);
		adapter=new NotificationArrayAdapter(this);
		
		//Set the adapter to the listview
		data.setAdapter(adapter);
		//Set the header graphic
		setTitleGraphic(R.string.title_activity_notifications);
		//Enabled the back button
		showBackButton(true);
	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Assumes a current station is always set; a null station would fail on getStationKey
		// below.
		Station currentStation = StationManager.getDefaultManager(this).getStation(Settings.getCommotionSettings(this).getCurrentStationKey());
		//Clear any existing data
		adapter.clear();
		ArrayList<Notification> data = Settings.getCommotionSettings(this).getNotifications(currentStation.getStationKey());
		//Add the data
		adapter.setArrayList(data);
		
		//Notify dataset changed
		adapter.notifyDataSetChanged();
		
		//Hide the No Data Text
		View tvNodata=findViewById(R.id.tvNoData);
		// Shown again when the list is empty on a later resume.
		if(data.size()>0)
			tvNodata.setVisibility(View.INVISIBLE);
		else
			tvNodata.setVisibility(View.VISIBLE);
		
	}
	
	
	 
	
	

	

}

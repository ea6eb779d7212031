/*
 * Keeps one process-wide StationManager that stores a JSON array string of station configurations
 * and lazily turns it into a map from station key to Station. loadConfiguration stores a new
 * string and drops the cached map, so the next getStation, getStations or getStationMap call
 * parses it again.
 */
package com.be.commotion.modules;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class StationManager {

    private final static String TAG = StationManager.class.getSimpleName();

    private Context mContext;

    private HashMap<String, Station> mStationHashMap;

    private String mConfiguration;

    private StationManager(Context context) {
        mContext = context.getApplicationContext();
    }

    private static StationManager sStationManager;

    /**
     * Lazy singleton: the first caller's application context is kept, and contexts passed later
     * are ignored.
     */
    public static StationManager getDefaultManager(Context context) {
        if (sStationManager == null) {
            sStationManager = new StationManager(context);
        }

        return sStationManager;
    }

    private void setConfiguration(String config){
        mConfiguration = config;
    }

    public Station getStation(String stationKey) {
        return getStationMap().get(stationKey);
    }

    public ArrayList<Station> getStations() {
        return new ArrayList<>(getStationMap().values());
    }

    /**
     * Parses once per loadConfiguration call; for stations that share a key, the last one wins,
     * and on a JSON error the partly filled map is logged and cached as it is.
     */
    public HashMap<String, Station> getStationMap() {
        if (mStationHashMap == null) {
            mStationHashMap = new HashMap<String, Station>();
            try {
                JSONArray jsSettings = new JSONArray(mConfiguration);
                for (int ix = 0; ix < jsSettings.length(); ix++) {
                    Station station = new Station(mContext,
                            jsSettings.getJSONObject(ix));
                    mStationHashMap.put(station.getStationKey(), station);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to build station map", e);
            }
        }

        return mStationHashMap;
    }

    public boolean isConfigurationLoaded() {
        return mConfiguration != null;
    }

    public void loadConfiguration(String configuration) {
        setConfiguration(configuration);
        mStationHashMap = null;
    }
}

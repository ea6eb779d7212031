/*
 * Lists the current station's subscription items as checkboxes and keeps the server and local
 * preferences in step when one is toggled. The constructor looks up the station through Settings
 * and StationManager, loads its items, and reads the set of selected ids from the default
 * SharedPreferences. A check change sends a subscribe or unsubscribe request through
 * CommotionHttpClient; success records the change in the stored preference set, while failure
 * reloads the selection and redraws the rows. isSelected reads the in-memory
 * selectedSubscriptions, which changes only when refreshSelectedSubscriptions runs.
 */
package com.be.commotion.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.util.CommotionHttpClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class SubscriptionListAdapter extends ArrayAdapter<Station.SubscriptionItem> {

    private final static String TAG = "SubscriptionListAdapter";
    private Context context;
    /**
     * Resolved once at construction, so the listed items do not follow a later change of the
     * current station.
     */
    private Station station;

    private HashSet<String> selectedSubscriptions;

    public SubscriptionListAdapter(Context c) {
        super(c, 0);
        this.context = c;

        // The station must be non-null here, since getSubscriptions is called on it right away.
        this.station = StationManager.getDefaultManager(context).getStation(Settings.getCommotionSettings(c).getCurrentStationKey());
        this.addAll(station.getSubscriptions().getSubscriptionItems());
        refreshSelectedSubscriptions();
    }

    public void refreshSelectedSubscriptions() {

        final String key = context.getString(R.string.setting_key_subscriptions);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The set from getStringSet is held as is and only read through isSelected; an empty set
        // is used when the key is absent.
        selectedSubscriptions = (HashSet<String>) pref.getStringSet(key, new HashSet<String>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if(convertView == null){
            convertView = inflater.inflate(R.layout.cell_subscription, null);
        }

        final Station.SubscriptionItem sub = getItem(position);

        final CheckBox chk = (CheckBox) convertView.findViewById(R.id.chkSubscription);
        chk.setText(sub.getName());
        // The listener is removed before setChecked, so restoring a recycled row's state does not
        // fire the previous row's listener and send a request.
        chk.setOnCheckedChangeListener(null);
        chk.setChecked(isSelected(sub.getId()));
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The local preference only changes after the server accepts the change; on error
                // the rows are shown again from the preferences, which keep the old state.
                if(b){

                    CommotionHttpClient.getInstance(context).subForNotification(sub.getId(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            setSubscription(sub.getId());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Failed to set subscription", error.getCause());
                            refreshSelectedSubscriptions();
                            notifyDataSetChanged();
                        }
                    });

                }else{
                    CommotionHttpClient.getInstance(context).unsubFromNotification(sub.getId(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            removeSubscription(sub.getId());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Failed to subscribe for subscription", error.getCause());
                            refreshSelectedSubscriptions();
                            notifyDataSetChanged();
                        }
                    });
                }


            }
        });
        return convertView;
    }

    private void removeSubscription(String subid) {

        final String key = context.getString(R.string.setting_key_subscriptions);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEditor = pref.edit();
        // A copy is changed and written back, as the set getStringSet returns must not be edited.
        Set<String> defaultSubs = new HashSet<String>(pref.getStringSet(key, new HashSet<String>()));
        defaultSubs.remove(subid);
        prefsEditor.putStringSet(key, defaultSubs);
        // commit writes synchronously; selectedSubscriptions is not updated here, so isSelected
        // sees the change only after refreshSelectedSubscriptions.
        prefsEditor.commit();
    }

    /**
     * Mirrors removeSubscription: copies the stored set, adds the id (no effect if it is already
     * present, since it is a set) and commits.
     */
    private void setSubscription(String subid){

        final String key = context.getString(R.string.setting_key_subscriptions);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEditor = pref.edit();
        Set<String> defaultSubs = new HashSet<String>(pref.getStringSet(key, new HashSet<String>()));
        defaultSubs.add(subid);
        prefsEditor.putStringSet(key,defaultSubs);
        prefsEditor.commit();
    }

    /**
     * Linear search by equals over the cached set; returns false when the set is empty.
     */
    private boolean isSelected(String subid) {

        for(String i : selectedSubscriptions) {
            if(i.equals(subid))
                return true;
        }

        return false;
    }
}

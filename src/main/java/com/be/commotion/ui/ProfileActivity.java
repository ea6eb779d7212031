/*
 * Shows a user's profile: avatar, caption, network and recent stream activity. The caller sets the
 * static publicKey and endpointId before starting it. onCreate turns endpointId into a station
 * endpoint key and requests the profile. The profile callback builds a UserProfile, requests the
 * user's history with the same key and calls updateDisplay, which runs again once the history
 * arrives. Each updateDisplay downloads the avatar on a background thread and posts the text and
 * list updates to the views.
 */
package com.be.commotion.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionHttpClient;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.ImageUtility;
import com.be.commotion.util.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    private static final String TAG = "ProfileActivity";

    /**
     * Static inputs read in onCreate; they outlive the activity, so each launch uses whatever the
     * last caller set.
     */
    public static String publicKey;
    public static String endpointId = null;

    private ImageView avatar;
    private TextView tvCaption;
    private TextView tvNetwork;
    private ListView lvActivity;
    private ProgressBar pbWait;
    private String mEndpointKey;

    StreamListAdapter adapter;

    private Response.Listener<JSONObject> mProfileCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject userJson = response.getJSONObject("user");

                // Absent fields become empty strings through optString. A response without a user
                // object is only logged, nothing is shown and the spinner stays visible.
                profile = new UserProfile();
                profile.avatarUrl = userJson.optString("avatar", "");
                profile.caption = userJson.optString("caption", "");
                profile.network = userJson.optString("network", "");

                // onCreate sets mEndpointKey right after queuing the profile request; the
                // station's default endpoint key is used only if it is still null here.
                if(mEndpointKey == null) {
                    mEndpointKey = mStation.getStationKeyWithEndPoint();
                }

                // The history request reuses the endpoint key and publicKey of the profile
                // request. Its failures are only logged; the spinner was already hidden by the
                // first updateDisplay.
                CommotionHttpClient.getInstance(ProfileActivity.this).getUserHistory(mEndpointKey, publicKey, 10, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<StreamItem> userHistory = new ArrayList<>();

                            JSONArray historyJson = response.getJSONArray("stream");

                            for(int i=0; i<historyJson.length(); i++) {
                                // The try sits inside the loop, so one malformed entry is skipped
                                // with a warning and the rest are kept; a bad item at index 2 of 5
                                // leaves four.
                                try {
                                    JSONObject historyItemJson = historyJson.getJSONObject(i);
                                    userHistory.add(StreamItem.processMessage(ProfileActivity.this, historyItemJson));
                                } catch(JSONException e) {
                                    Log.w(TAG, "Failed to process history object");
                                }
                            }

                            profile.recentActivity = userHistory;
                            updateDisplay();
                        } catch(JSONException e) {
                            Log.e(TAG, "Received user history parsing error", e);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Received user history error", error);
                    }
                });

                // Called without waiting for the history request, so caption, network and avatar
                // appear first; the nested callback fills recentActivity later.
                updateDisplay();
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse the user profile", e);
            }
        }
    };

    UserProfile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        tvCaption= (TextView) findViewById(R.id.txtCaption);
        tvNetwork=(TextView) findViewById(R.id.txtNetwork);
        avatar= (ImageView) findViewById(R.id.sdAvatar);
        lvActivity = (ListView) findViewById(R.id.lvRecentActivity);
        pbWait=(ProgressBar) findViewById(R.id.pbActivitySpinner);

        // A round placeholder avatar is shown until the downloaded one replaces it.
        Bitmap icon= BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_person_black_48dp);
        Bitmap roundedAvatar=ImageUtility.createCirclularBitmap(icon);
        BitmapDrawable img = new BitmapDrawable(roundedAvatar);

        avatar.setBackgroundDrawable(img);

        //Show the ProgressBar
        pbWait.setVisibility(View.VISIBLE);

        //Set the title graphic
        setTitleGraphic(R.string.title_activity_profile);

        //Show the back button
        super.showBackButton(true);

        adapter=new StreamListAdapter(this);

        // A null key, from an unknown or unparsable endpoint id, skips the request and shows a
        // toast instead.
        String userEndpoint = getEndpointKey(endpointId);

        if(userEndpoint == null) {
            pbWait.setVisibility(View.GONE);
            Toast.makeText(this, "Unable to retrieve user profile", Toast.LENGTH_LONG).show();
        } else {
            CommotionHttpClient.getInstance(this).getUserProfile(userEndpoint, publicKey, mProfileCallback, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Failed to retrieve the user profile");
                    pbWait.setVisibility(View.GONE);
                    Toast.makeText(ProfileActivity.this, "Unable to retrieve user profile", Toast.LENGTH_LONG).show();
                }
            });

            mEndpointKey = userEndpoint;
        }
    }

    /**
     * The avatar downloads on its own thread and then posts to the view. The text and list go
     * through a post. The adapter is cleared first, so the second call does not add the history
     * again after the first.
     */
    private void updateDisplay()
    {

        // The download blocks, so it runs on a new thread; a null bitmap leaves the current avatar
        // in place.
        Thread avatarDownloader = new Thread() {
            public void run() {
                Bitmap bmp = HttpClientHelper.downloadImage(profile.avatarUrl);

                if (bmp != null) {
                    final Bitmap roundBmp = ImageUtility.createCirclularBitmap(bmp);
                    avatar.post(new Runnable() {
                        public void run() {
                            BitmapDrawable img = new BitmapDrawable(roundBmp);
                            // setBackground exists only from API 16 (Jelly Bean) on, so older
                            // devices use setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                avatar.setBackgroundDrawable(img);
                            } else {
                                avatar.setBackground(img);
                            }
                        }
                    });
                }
            }
        };
        avatarDownloader.start();

        // Posting to tvCaption queues the text and list updates on that view's UI thread.
        tvCaption.post(new Runnable() {
            @Override
            public void run() {
                tvCaption.setText(profile.caption);
                tvNetwork.setText(profile.network);
                //Update the adapter
                adapter.clear();
                for(StreamItem a : profile.recentActivity)
                    adapter.add(a);
                lvActivity.setAdapter(adapter);
                //Hide the progress
                pbWait.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Maps the endpoint id text to a station key: "1" web, "2" Android, "3" iOS; any other number
     * gives null. A null or non-numeric id makes Integer.valueOf throw NumberFormatException,
     * which is logged and also gives null.
     */
    private String getEndpointKey(String eId) {
        String endpointKey = null;

        try {
            Station currentStation = StationManager.getDefaultManager(this).getStation(Settings.getCommotionSettings(this).getCurrentStationKey());

            switch(Integer.valueOf(eId)) {
                case 1:
                    endpointKey = currentStation.getStationKeyWithWebEndpoint();
                    break;
                case 2:
                    endpointKey = currentStation.getStationKeyWithAndroidEndpoint();
                    break;
                case 3:
                    endpointKey = currentStation.getStationKeyWithIosEndpoint();
                    break;
                default:
                    break;
            }
        } catch(NumberFormatException ex) {
            Log.e(TAG, "Invalid value received for endpoint id", ex);
        }

        return endpointKey;
    }
}

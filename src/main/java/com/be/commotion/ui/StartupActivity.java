/*
 * Drives app startup. It fetches the app configuration from the server, stores its station list,
 * registers for push notifications, may show a randomly chosen splash image, and then picks a
 * station and opens MainActivity. Control passes through callbacks in a fixed chain: the
 * configuration response leads to startAppWithConfig, whose background push registration hands the
 * splash configuration to displaySplashScreen. Either no splash or the splash's dismissal then
 * leads to selectDefaultStation. A failed request, or a response with no configuration or no
 * stations, finishes the activity without going on.
 */
package com.be.commotion.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.SplashCache;
import com.be.commotion.modules.SplashScreen;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.util.AmazonSnsRegistrar;
import com.be.commotion.util.CommotionHttpClient;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseActivity {

    private static final String TAG = "StartupActivity";

    private ImageView mAppImage;
    private SplashDialog mSplashDialog;
    private Settings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        // Lifts all StrictMode checks on this thread, the main thread, before anything else runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        mAppImage = (ImageView) findViewById(R.id.ivSplash);
        mSettings = Settings.getCommotionSettings(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        mAppImage.setVisibility(View.VISIBLE);
        // This runs on every start, so returning to this activity fetches the configuration and
        // restarts the chain.
        fetchAppConfiguration(getString(R.string.config_app_uuid), getString(R.string.config_version));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");

        // Dismissing here also fires the splash's dismiss listener, which goes on to station
        // selection.
        if ((mSplashDialog != null) && mSplashDialog.isShowing()) {
            mSplashDialog.dismiss();
        }
    }

    private void fetchAppConfiguration(String appId, String appVersion) {
        // One of the things we do in this _configuration_ is define the splash screens to display
        CommotionHttpClient.getInstance(this).getApplicationConfiguration(appId, appVersion,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without a configuration object ends startup.
                            startAppWithConfig(response.getJSONObject("configuration"));
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to find application configuration file!", e);
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Failed to retrieve App Configuration from server", error.getCause());
                        // A network failure ends startup with no retry.
                        finish();
                    }
                });
    }

    private void startAppWithConfig(JSONObject configuration) {
        // Save the configuration so we can pull out the splashes -_-
        try {
            // The StationManager is loaded from the stored string rather than straight from the
            // array, so the manager and settings hold the same text.
            mSettings.setStationConfiguration(configuration.getJSONArray("stations").toString());
            StationManager stationManager = StationManager.getDefaultManager(this);
            stationManager.loadConfiguration(mSettings.getStationConfiguration());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse application configuration", e);
            // Without stations the app cannot go on, so startup ends here.
            finish();
            return;
        }

        String splashConfiguration = null;
        try {
            // A missing secondarySplash leaves splashConfiguration null, which later means no
            // splash is shown.
            splashConfiguration = configuration.getJSONArray("secondarySplash").toString();
        } catch (JSONException e) {
            Log.w(TAG, "Failed to retrieve splash screens from configuration", e);
        }

        // Register for push notifications
        AsyncTask<String, Void, String> regForPushNotifications = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    InstanceID id = InstanceID.getInstance(StartupActivity.this);
                    // A GCM token for the configured project. The SNS registrar turns it into an
                    // endpoint, which is stored as the push token.
                    String pushToken = id.getToken(getString(R.string.ua_google_project), "GCM");

                    AmazonSnsRegistrar pushRegistrar = new AmazonSnsRegistrar(
                            StartupActivity.this);
                    String awsEndpoint = pushRegistrar.register(pushToken);
                    mSettings.setPushToken(awsEndpoint);

                    // TODO: Verify the importance of the return value
                } catch (Exception e) {
                    // TODO: Figure out how to not catch a generic exception
                    Log.e(TAG, "Failed to register for push notifications", e);
                }
                // Returns the splash configuration given to execute, unchanged and possibly null.
                return params[0];
            }

            // onPostExecute runs on the main thread, so the splash dialog is built and shown
            // there.
            @Override
            protected void onPostExecute(String sConfig) {
                // Prepare to display a secondary splash screen
                displaySplashScreen(sConfig);
            }
        };
        regForPushNotifications.execute(splashConfiguration);
    }

    /**
     * Parses the splash array and picks one entry. Entries without a splashUrl are skipped; the
     * display time defaults to 2 seconds and the interval to 0.
     */
    private SplashScreen selectSplashScreen(String splashConfig) {
        try {
            // Figure out which screen to display
            ArrayList<SplashScreen> screens = new ArrayList<>();
            // A null config (no splashes configured) gives null, as a config that fails to parse.
            if (splashConfig == null) {
                return null;
            }
            JSONArray screensJson = new JSONArray(splashConfig);
            for (int i = 0; i < screensJson.length(); i++) {
                try {
                    JSONObject screenJson = screensJson.getJSONObject(i);
                    SplashScreen screen = new SplashScreen();
                    screen.url = screenJson.getString("splashUrl");
                    screen.displaySeconds = screenJson.optInt("splashDisplayTimeSeconds", 2);
                    screen.secondBetweenDisplays = screenJson.optInt("secondsBetweenDisplays", 0);
                    screens.add(screen);
                } catch (JSONException e) {
                    Log.w(TAG, "Failed to find setting in splash screen object", e);
                    continue;
                }
            }

            // Randomly select a splash screen
            SplashScreen screen;
            // Example: three valid entries make nextInt(3) return 0, 1 or 2, each equally likely.
            // A single entry is taken directly, and none gives null.
            if (screens.isEmpty()) {
                screen = null;
            } else if (screens.size() == 1) {
                screen = screens.get(0);
            } else {
                Random random = new Random();
                screen = screens.get(random.nextInt(screens.size()));
            }
            return screen;
        } catch (JSONException e) {
            // Malformed JSON is logged and gives null, so startup goes straight to station
            // selection.
            Log.e(TAG, "Failed to parse splash screen configuration json", e);
        }
        return null;
    }

    private void displaySplashScreen(String splashConfig) {
        // Figure out which screen to display
        SplashScreen splash = selectSplashScreen(splashConfig);
        if (splash == null) {
            selectDefaultStation();
        } else {
            // Fetch the image
            SplashCache splashCache = SplashCache.getInstance(this);
            // The image is looked up in SplashCache by URL, on the main thread.
            Bitmap splashImage = splashCache.getSplash(splash.url);

            // Show it centered on the screen (fit where you can and still
            // maintain aspect ratio)
            mSplashDialog = new SplashDialog(this,
                    android.R.style.Theme_Black_NoTitleBar, splash.displaySeconds);
            mSplashDialog.setContentView(R.layout.activity_splash_dialog);
            // Not cancelable, so the back key cannot close it; only its own timer or onStop does.
            mSplashDialog.setCancelable(false);

            ImageView imageView = (ImageView) mSplashDialog.findViewById(R.id.ivSplash);
            imageView.setImageBitmap(splashImage);

            mSplashDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Hides the startup image once the splash covers the screen.
                    mAppImage.setVisibility(View.INVISIBLE);
                }
            });
            mSplashDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Both ways of dismissing the splash, its timer and onStop, continue to
                    // station selection.
                    selectDefaultStation();
                }
            });
            mSplashDialog.show();
            // XXX: We don't do anything about splash.secondBetweenDisplays. Ideally we should
            // cache the time when we last displayed and prevent any subsequent displays until the
            // interval is passed. Not sure what we should do. Maybe a custom alarm manager that
            // wakes up when we have enough time to display? SHIT! OVER ENGINEERING ALERT!
        }
    }

    /**
     * Uses the saved key if it names a known station, otherwise the only station, otherwise a
     * picker. Zero stations also opens the picker, since the size is not 1.
     */
    private void selectDefaultStation() {
        // Choose a default station
        final StationManager manager = StationManager.getDefaultManager(StartupActivity.this);
        String currentStationKey = Settings.getCommotionSettings(this).getCurrentStationKey();

        // mStation is null when the saved key names no loaded station.
        mStation = manager.getStation(currentStationKey);
        if (mStation == null) {
            ArrayList<Station> stations = manager.getStations();
            if (stations.size() == 1) {
                // We only have 1 station, select it
                mStation = stations.get(0);
                // Saving the auto-chosen key means the next startup takes the saved-station path.
                mSettings.setCurrentStationKey(mStation.getStationKey());
                launchMainActivity(mStation.getStationKey());
            } else {
                final StationPickerFragment df = StationPickerFragment.newInstance();
                // The picker cannot be dismissed without a choice, and the chosen key is saved
                // before launching.
                df.setCancelable(false);
                df.setStationPickerListener(new StationPickerFragment.StationPickerListener() {

                    @Override
                    public void onStationChosen(String stationKey) {
                        mSettings.setCurrentStationKey(stationKey);
                        launchMainActivity(stationKey);

                        df.dismiss();
                    }
                });

                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                df.show(ft, "stationPickerFrag");
            }
        } else {
            // Use the current station
            launchMainActivity(currentStationKey);
        }
    }

    private void launchMainActivity(String stationKey) {
        // Launch the main app
        Intent mainActivityIntent = new Intent(getBaseContext(), MainActivity.class);
        // Carries over the data URI of the intent that started this activity, along with the
        // station key.
        mainActivityIntent.setData(getIntent().getData());
        mainActivityIntent.putExtra(MainActivity.EXTRA_STATION_ID, stationKey);
        startActivity(mainActivityIntent);

        // Finishing removes this activity from the back stack, so going back from MainActivity
        // does not return here.
        finish();
    }
}

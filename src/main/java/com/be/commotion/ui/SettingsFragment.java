/*
 * Shows the settings screen and keeps three preferences in step with outside state: the Twitter
 * and Facebook switches, and a multi-select list of notification subscriptions for the current
 * station. onCreatePreferences loads the XML, fills the subscription list from the station's data,
 * and attaches the shared social listener, calling it once per switch to set its summary. Turning
 * a switch on starts that network's asynchronous login; turning it off clears the stored account
 * fields. Subscription changes are diffed against the last known selection and sent to the server
 * one request per id, and a failed request is rolled back in the list. Activity results are passed
 * on to the Facebook lifecycle helper.
 */
package com.be.commotion.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.util.CommotionHttpClient;
import com.be.commotion.util.SocialHelpers;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.HashSet;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingsFragment";

    /**
     * Facebook session lifecycle helper. It is created in onCreatePreferences, which must run
     * before onActivityResult forwards results to it.
     */
    private UiLifecycleHelper mUiHelper;
    /**
     * Stored app settings. Every listener here reads them, so they are set first in
     * onCreatePreferences; they are written when accounts are linked or unlinked.
     */
    private Settings mSettings;

    /**
     * Baseline of subscription ids that each new selection is diffed against. It starts as the
     * saved string set and is replaced by a copy of every accepted selection.
     */
    private HashSet<String> mSelectedSubscriptions;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // A Boolean value means the user toggled the switch; any other value, such as the account
        // name that bindPreferenceSummaryToValue passes, only refreshes the summary. For example,
        // toggling Twitter on gives tfChange true and tfValue true, so the summary reads as
        // unlinked and login starts. A refresh with a name gives both false, so the summary shows
        // the linked name if authenticated and nothing is cleared.
        @Override
        public boolean onPreferenceChange(final Preference preference, Object value) {
            Boolean tfChange = (value.getClass() == Boolean.class);
            Boolean tfValue = false;
            if (tfChange) {
                tfValue = (Boolean) value;
            }

            if (preference.getKey().equals(getText(R.string.setting_key_twitter))) {
                // The linked name is shown only on a refresh. On a toggle the summary shows the
                // unlinked text, because switching off unlinks and switching on only starts a
                // login.
                if (mSettings.isTwitterAuthenticated() && !tfChange) {
                    preference.setSummary(getString(R.string.account_link).replace("{0}", mSettings.getTwitterAccountName()));
                } else {
                    preference.setSummary(getString(R.string.no_account_link));
                }

                // Twitter login is started from the host activity, and nothing here updates the
                // summary when it ends.
                if (tfValue) {
                    SocialHelpers.authenticateTwitterAsync(getActivity());
                } else {
                    if (tfChange) {
                        // Switching off unlinks the account: its name, token, secret and avatar
                        // are cleared.
                        mSettings.setTwitterAccountName("");
                        mSettings.setTwitterOauthToken("");
                        mSettings.setTwitterOauthSecret("");
                        mSettings.setTwitterAvatarUrl("");
                    }
                }
            } else if (preference.getKey().equals(getText(R.string.setting_key_facebook))) {
                // Unlike the Twitter branch, the unlinked case also clears the stored Facebook
                // name, so even a plain refresh while not authenticated empties it.
                if (mSettings.isFacebookAuthenticated() && !tfChange) {
                    preference.setSummary(getString(R.string.account_link).replace("{0}", mSettings.getFacebookAccountName()));
                } else {
                    mSettings.setFacebookAccountName("");
                    preference.setSummary(getString(R.string.no_account_link));
                }

                // Both outcomes of the Facebook login are posted to the UI thread before they
                // touch the preference or show a dialog.
                if (tfValue) {
                    SocialHelpers.faceBookAuthenticateAsync(getActivity(), new SocialHelpers.FaceBookAuthenticationCallback() {

                        @Override
                        public void onCompleted(final String userName) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The name is stored first so the summary reads it back from
                                    // settings.
                                    mSettings.setFacebookAccountName(userName);
                                    preference.setSummary(getString(R.string.account_link).replace("{0}", mSettings.getFacebookAccountName()));
                                }
                            });
                        }

                        @Override
                        public void onError(final String message) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // A login error only shows the message in a dialog; the switch
                                    // keeps its new on value.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(message)
                                            .setTitle(R.string.dialog_title_fb_auth_error);

                                    AlertDialog dialog = builder.create();

                                    dialog.show();
                                }
                            });
                        }
                    });
                } else {
                    if (tfChange) {
                        // Switching off closes the session, clearing its token, and unlinks the
                        // stored token, id and avatar.
                        Session session = Session.getActiveSession();
                        // Without an active session, only the stored fields are cleared.
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                        mSettings.setFacebookToken("");
                        mSettings.setFacebookId("");
                        mSettings.setFacebookAvatarUrl("");
                    }
                }
            }

            // Returning true lets the preference store the new value in every case, including
            // before a login has completed.
            return true;
        }
    };

    /**
     * Order matters here. mSettings must be set before prepareSubscriptionPrefs and the bind
     * calls, which read it, and the XML must be loaded before findPreference can return its
     * entries.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mSettings = Settings.getCommotionSettings(this.getContext());

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        prepareSubscriptionPrefs();
        bindPreferenceSummaryToValue(findPreference(getText(R.string.setting_key_facebook)));
        bindPreferenceSummaryToValue(findPreference(getText(R.string.setting_key_twitter)));

        // Session status callback: when a session is open, it requests the signed-in user's
        // profile.
        mUiHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                user.getName();
                            }
                        }
                    });
                }

            }
        });
        mUiHelper.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // When the host activity was started with the Twitter post extra, the Twitter switch
            // is bound again, which re-runs its summary refresh.
            if (intent.getBooleanExtra(SettingsActivity.EXTRA_DO_TWITTER_POST, false)) {
                bindPreferenceSummaryToValue(findPreference(getText(R.string.setting_key_twitter)));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded so the Facebook helper sees the results of activities it launched; the helper
        // must already exist from onCreatePreferences.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the subscription list from the current station and installs the listener that syncs
     * selections with the server. It needs mSettings and the loaded XML, and it expects a station
     * to exist for the saved key.
     */
    private void prepareSubscriptionPrefs() {
        StationManager stationManager = StationManager.getDefaultManager(getActivity());
        Station station = stationManager.getStation(mSettings.getCurrentStationKey());
        Station.SubscriptionData subscriptions = station.getSubscriptions();

        String prefKey = getString(R.string.setting_key_subscriptions);

        MultiSelectListPreference settingsPrefs = (MultiSelectListPreference) findPreference(prefKey);
        // The names are what the user sees, while the parallel ids are what get stored and sent,
        // so both arrays must be in the same order.
        settingsPrefs.setEntries(subscriptions.getNames());
        settingsPrefs.setEntryValues(subscriptions.getSubscriptionIds());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Reads the same key the preference persists under, so the baseline matches what the list
        // shows at start; an unset key gives an empty set.
        mSelectedSubscriptions = (HashSet<String>) pref.getStringSet(prefKey, new HashSet<String>());

        settingsPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object selectedPreferenceIds) {
                // Example: with baseline {a, b} and new selection {b, c}, an unsubscribe is sent
                // for a and a subscribe for c, and b is left alone.
                HashSet<String> keys = (HashSet<String>) selectedPreferenceIds;

                // subscribe to all the sub ids that are not already subscribed to
                // unsubscribe to all the sub ids that are subscribed to that are not in the list of
                // keys
                for (String k : mSelectedSubscriptions) {
                    // Requests are sent one by one; a failed one takes its choice back out of the
                    // baseline and the saved selection, so they stay in step with the server.
                    if (!keys.contains(k)) {
                        // Unsubscribe from notifications
                        CommotionHttpClient.getInstance(getActivity()).unsubFromNotification(k,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d(TAG, "Unsubscribed to notifications");
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, "Failed to unsubscribe from notifications", error.getCause());
                                        // Rollback: in the example, a goes back into the baseline
                                        // and the list is reset to it, so a shows as selected
                                        // again.
                                        mSelectedSubscriptions.add(k);
                                        settingsPrefs.setValues(new HashSet<>(mSelectedSubscriptions));
                                    }
                                });
                    }
                }
                for (String k : keys) {
                    if (!mSelectedSubscriptions.contains(k)) {
                        // Subscribe and notifications
                        CommotionHttpClient.getInstance(getActivity()).subForNotification(k,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d(TAG, "Subscribed for notification");
                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, "Failed to subscribe for notification", error.getCause());
                                        // Rollback: in the example, c leaves the baseline and is
                                        // unchecked in the list.
                                        mSelectedSubscriptions.remove(k);
                                        settingsPrefs.setValues(new HashSet<>(mSelectedSubscriptions));
                                    }
                                });
                    }
                }

                // A copy is kept so that later changes to the set passed in by the preference
                // cannot change the baseline. It is updated before any request finishes; a
                // failure then undoes its own choice.
                mSelectedSubscriptions = (HashSet<String>) keys.clone();
                // Accepts the new selection so the preference saves it. Failure callbacks may
                // later overwrite it through setValues.
                return true;
            }
        });
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     * 
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference.getKey().equals(getString(R.string.setting_key_facebook))) {
            // Passing the account name rather than a Boolean makes the listener treat this as a
            // refresh, so it never starts a login or unlinks an account.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(
                    preference,
                    mSettings.getFacebookAccountName());
        } else if (preference.getKey().equals(getString(R.string.setting_key_twitter))) {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(
                    preference,
                    mSettings.getTwitterAccountName());
        } else {
            // Any other key gets its stored string, which the listener ignores because it acts
            // only on the two social keys.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }
}

/*
 * Keeps the app's persistent settings in the default SharedPreferences and exposes them through
 * typed getters and setters; one instance per process comes from getCommotionSettings. Favorites
 * and votes are stored as JSON array strings and mirrored in lists loaded on first read, which
 * later reads return and each write replaces. Notifications are kept as one JSON array per station
 * key. The alarm methods keep the stored time and on/off flag in step with an AlarmManager
 * broadcast to CommotionAlarmReceiver that carries the current station key.
 */
package com.be.commotion.modules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.service.CommotionAlarmReceiver;
import com.be.commotion.util.Notification;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * Preference key whose value is a JSON array string of favorite items.
     */
    private static final String KEY_FAVORITES = "jsonfavs";

    private static final String TAG = "Settings";

    private static Settings sCommotionSettings;

    private Context mContext;
    private SharedPreferences mPrefs;
    /**
     * In-memory copy of the favorites: null until getFavorites first parses the stored array, then
     * the same list object is handed to every caller.
     */
    private ArrayList<StreamItem> mFavorites;
    /**
     * In-memory vote ids, loaded lazily by getVotes and replaced by setVotes.
     */
    private ArrayList<String> mVotes;

    /**
     * Synchronized so only one instance is created; later calls ignore the context.
     */
    public static synchronized Settings getCommotionSettings(Context context) {
        if (sCommotionSettings == null) {
            sCommotionSettings = new Settings(context);
        }
        return sCommotionSettings;
    }

    private Settings(Context context) {
        mContext = context.getApplicationContext();
        mFavorites = null;
        mVotes = null;
        mPrefs = getPrefs();
    }

    private SharedPreferences getPrefs() {
        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        return mPrefs;
    }

    /**
     * Absent keys read as an empty string here; the boolean and long readers default to false and
     * 0.
     */
    private String getPreferenceString(String setting) {
        return getPrefs().getString(setting, "");
    }

    private Boolean getPreferenceBoolean(String setting) {
        return getPrefs().getBoolean(setting, false);
    }

    private long getPreferenceLong(String setting) {
        return getPrefs().getLong(setting, 0L);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after a set sees the new value.
     */
    private void setPreference(String setting, String newValue) {
        getPrefs().edit().putString(setting, newValue).apply();
    }

    private void setPreference(String setting, Boolean newValue) {
        getPrefs().edit().putBoolean(setting, newValue).apply();
    }

    private void setPreference(String setting, long newValue) {
        getPrefs().edit().putLong(setting, newValue).apply();
    }

    /**
     * Text that doesn't parse as a JSON array is logged and treated as an empty list.
     */
    private JSONArray getFavoritesInternal() {
        JSONArray arr;
        try {
            arr = new JSONArray(getPreferenceString(KEY_FAVORITES));
        }
        catch (JSONException ex) {
            Log.e(TAG, "Failed to retrieve favorites", ex);
            arr = new JSONArray();
        }
        return arr;
    }

    private void setFavoritesInternal(JSONArray favorites) {
        setPreference(KEY_FAVORITES, favorites.toString());
    }

    /**
     * Each stored entry is read as a string, reparsed as a JSONObject and turned into a StreamItem
     * by StreamItem.processMessage. Entries that fail to parse are logged and left out, so the
     * list can be shorter than the stored array. The result is cached and the same list object is
     * returned later, so changes callers make to it are seen by later reads.
     */
    public ArrayList<StreamItem> getFavorites() {
        if(mFavorites == null) {
            JSONArray favoritesJson = getFavoritesInternal();
            ArrayList<StreamItem> favorites = new ArrayList<>();
            for (int i = 0; i < favoritesJson.length(); i++) {
                try {
                    JSONObject itemJson = new JSONObject(favoritesJson.getString(i));
                    StreamItem item = StreamItem.processMessage(mContext, itemJson, true);
                    favorites.add(item);
                } catch (JSONException ex) {
                    Log.e(TAG, "Error while retrieving favorite at index " + String.valueOf(i), ex);
                }
            }
            mFavorites = favorites;
        }
        return mFavorites;
    }

    /**
     * Serializes only each item's rawJson, so that is all that survives a restart. The passed list
     * becomes the cached list without a copy.
     */
    public void setFavorites(ArrayList<StreamItem> favorites) {
        JSONArray favoritesJson = new JSONArray();
        for (StreamItem favorite : favorites) {
            favoritesJson.put(favorite.rawJson);
        }
        mFavorites = favorites;
        setFavoritesInternal(favoritesJson);
    }

    /**
     * Linear scan that returns the first position whose identifyingUuid equals streamId, or -1
     * when none does.
     */
    private int indexOfFavorite(String streamId) {
        ArrayList<StreamItem> favorites = getFavorites();
        int index = -1;
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).identifyingUuid.equals(streamId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * isFavorite and indexOfFavorite each scan the list. Removing by index from the cached list
     * and then saving it keeps memory and storage in step; only the first matching item is
     * removed.
     */
    public void removeFavorite(String streamId) {
        if (isFavorite(streamId)) {
            ArrayList<StreamItem> favorites = getFavorites();
            int index = indexOfFavorite(streamId);
            if (index > -1) {
                favorites.remove(index);
                setFavorites(favorites);
            }
        }
    }

    public void removeFavorite(StreamItem item) {
        removeFavorite(item.identifyingUuid);
    }

    /**
     * Skips items whose identifyingUuid is already present, so this method never adds a second
     * entry with the same id.
     */
    public void addFavorite(StreamItem item) {
        if (!isFavorite(item)) {
            ArrayList<StreamItem> favorites = getFavorites();
            favorites.add(item);
            setFavorites(favorites);
        }
    }

    public boolean isFavorite(String streamId) {
        return indexOfFavorite(streamId) > -1;
    }

    public boolean isFavorite(StreamItem item) {
        return isFavorite(item.identifyingUuid);
    }

    /**
     * Stores the time and, when the alarm is active, schedules it again for that time; "alarmSet"
     * is set only by setAlarmActive, which schedules the alarm when it is switched on.
     */
    public void setAlarmTime(long time) {
        // Stored even when the alarm is off, so a later setAlarmActive(true) schedules this time.
        setPreference("alarmTime", time);

        Intent myIntent = new Intent(mContext, CommotionAlarmReceiver.class);
        myIntent.setAction(CommotionAlarmReceiver.ACTION_WAKEUP);
        myIntent.putExtra(CommotionAlarmReceiver.EXTRA_STATION_ID, getCurrentStationKey());

        // Request code 0 and the same action give the same PendingIntent as setAlarmActive, so
        // cancel there matches the alarm scheduled here; its station extra is updated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // time is wall-clock milliseconds for RTC_WAKEUP; while the alarm is inactive the time is
        // only stored, not scheduled.
        if (isAlarmActive()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public long getAlarmTime() {
        return getPreferenceLong("alarmTime");
    }

    public boolean isAlarmActive() {
        return getPreferenceBoolean("alarmSet");
    }

    /**
     * Turning on needs a stored time above 0 and an alarm not already on; turning off needs it on.
     * Example: with alarmTime 0, setAlarmActive(true) changes nothing and isAlarmActive stays
     * false. Asking for the current state is a no-op, so repeated calls never schedule the alarm
     * twice.
     */
    public void setAlarmActive(boolean active) {
        long alarmTime = getPreferenceLong("alarmTime");

        Intent myIntent = new Intent(mContext, CommotionAlarmReceiver.class);
        myIntent.setAction(CommotionAlarmReceiver.ACTION_WAKEUP);
        myIntent.putExtra(CommotionAlarmReceiver.EXTRA_STATION_ID, getCurrentStationKey());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmTime > 0 && !isAlarmActive() && active) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            setPreference("alarmSet", active);
        }
        else if (isAlarmActive() && !active) {
            // AlarmManager matches on the intent's action and component, not its extras, so a
            // changed station key doesn't stop this cancel from finding the scheduled alarm.
            alarmManager.cancel(pendingIntent);
            setPreference("alarmSet", active);
        }
    }

    /**
     * Each station's notifications live under their own key, so lists for different stations never
     * mix.
     */
    private String getNotificationKey(String stationApiKey) {
        return "note_" + stationApiKey;
    }

    /**
     * Appends to the station's list, stamped with the current time in milliseconds, and rewrites
     * the whole array. getNotifications later parses notificationId with Long.valueOf, so it must
     * be a decimal number to be read back.
     */
    public void addNotification(String stationApiKey, String message, String notificationId) {
        JSONArray notifications = getNotificationsInternal(stationApiKey);
        if (notifications == null) {
            notifications = new JSONArray();
        }
        try {
            JSONObject notification = new JSONObject();
            notification.put("message", message);
            notification.put("notificationId", notificationId);
            notification.put("date", new Date().getTime());
            notifications.put(notification);
        } catch (JSONException ex) {
            Log.d(TAG, "Failed to persist notification " + notificationId, ex);
        }
        setPreference(getNotificationKey(stationApiKey), notifications.toString());
    }

    /**
     * Text that isn't a JSON array yields an empty array, without logging.
     */
    private JSONArray getNotificationsInternal(String stationApiKey) {
        JSONArray arr;
        try {
            arr = new JSONArray(getPreferenceString(getNotificationKey(stationApiKey)));
        }
        catch (JSONException ex) {
            arr = new JSONArray();
        }
        return arr;
    }

    /**
     * Reparsed from storage on every call, not cached. The date comes back through getString and
     * Long.valueOf from the millisecond number addNotification stored; an entry missing a field is
     * logged and skipped.
     */
    public ArrayList<Notification> getNotifications(String stationApiKey) {
        ArrayList<Notification> notifications = new ArrayList<>();
        JSONArray notificationsJson = getNotificationsInternal(stationApiKey);
        for (int i = 0; i < notificationsJson.length(); i++) {
            try {
                JSONObject notificationJson = notificationsJson.getJSONObject(i);
                Notification notification = new Notification();
                notification.setDate(new Date(Long.valueOf(notificationJson.getString("date"))));
                notification.setId(Long.valueOf(notificationJson.getString("notificationId")));
                notification.setMessage(notificationJson.getString("message"));
                notifications.add(notification);
            }
            catch (JSONException ex) {
                Log.e(TAG, "Failed to parse notification json", ex);
            }
        }
        return notifications;
    }

    private JSONArray getVotesInternal() {
        JSONArray arr;
        try {
            arr = new JSONArray(getPreferenceString("voteItems"));
        }
        catch (JSONException ex) {
            arr = new JSONArray();
        }
        return arr;
    }

    /**
     * Loaded once from the "voteItems" preference; entries that can't be read as strings are
     * logged and skipped. Each call returns the same list object.
     */
    public ArrayList<String> getVotes(){
        if(mVotes == null){
            mVotes = new ArrayList<>();
            JSONArray votesJson = getVotesInternal();
            for (int i = 0; i < votesJson.length(); i++) {
                try {
                    mVotes.add(votesJson.getString(i));
                } catch (JSONException ex) {
                    Log.e(TAG, "Error while retrieving vote at index " + String.valueOf(i), ex);
                }
            }
        }
        return mVotes;
    }

    private void setVotesInternal(JSONArray items){
        setPreference("voteItems", items.toString());
    }

    public void setVotes(ArrayList<String> votes) {
        JSONArray votesJson = new JSONArray();
        for (String vote : votes) {
            votesJson.put(vote);
        }
        mVotes = votes;
        setVotesInternal(votesJson);
    }

    /**
     * Appends without checking for an existing entry, so the same id can be stored twice;
     * hasVotedFor reports true either way.
     */
    public void addVote(String uuid){
        ArrayList<String> votes = getVotes();
        votes.add(uuid);
        setVotes(votes);
    }

    /**
     * Linear scan over the cached votes using equals, so its cost grows with the number of votes.
     */
    public boolean hasVotedFor(String uuid){
        ArrayList<String> votes = getVotes();
        for(int i = 0; i < votes.size(); i++){
            if(votes.get(i).equals(uuid)){
                return true;
            }
        }
        return false;
    }

    public String getFacebookAccountName() {
        return getPreferenceString("fbAccountName");
    }

    public void setFacebookAccountName(String accountName) {
        setPreference("fbAccountName", accountName);
    }

    public void setFacebookId(String facebookId) {
        setPreference("fbId", facebookId);
    }

    public String getFacebookId() {
        return getPreferenceString("fbId");
    }

    public void setFacebookToken(String facebookToken) {
        setPreference("fbToken", facebookToken);
    }

    public String getFacebookToken() {
        return getPreferenceString("fbToken");
    }

    /**
     * Authentication is judged only by a non-empty stored account name; the token and id aren't
     * checked.
     */
    public boolean isFacebookAuthenticated() {
        return getFacebookAccountName() != null && !getFacebookAccountName().isEmpty();
    }

    public String getFacebookAvatarUrl() {
        return getPreferenceString("fbAvatar");
    }

    public void setFacebookAvatarUrl(String facebookAvatarUrl) {
        setPreference("fbAvatar", facebookAvatarUrl);
    }

    public String getTwitterAccountName() {
        return getPreferenceString("twitterAccountName");
    }

    public void setTwitterAccountName(String accountName) {
        setPreference("twitterAccountName", accountName);
    }

    public void setTwitterOauthToken(String oauthToken) {
        setPreference("twitteroauth", oauthToken);
    }

    public String getTwitterOauthToken() {
        return getPreferenceString("twitteroauth");
    }

    public void setTwitterOauthSecret(String oauthValue) {
        setPreference("twitteroauthsecret", oauthValue);
    }

    public String getTwitterOauthSecret() {
        return getPreferenceString("twitteroauthsecret");
    }

    /**
     * Same rule as Facebook: a non-empty stored account name is enough.
     */
    public boolean isTwitterAuthenticated() {
        return getTwitterAccountName() != null && !getTwitterAccountName().isEmpty();
    }

    public void setTwitterAvatarUrl(String twitterAvatarUrl) {
        setPreference("twitterAvatar", twitterAvatarUrl);
    }

    public String getTwitterAvatarUrl() {
        return getPreferenceString("twitterAvatar");
    }

    public String getStationConfiguration() {
        return getPreferenceString("rawJsonStation");
    }

    public void setStationConfiguration(String configuration) {
        setPreference("rawJsonStation", configuration);
    }

    /**
     * Read by both alarm methods to tag the wake-up broadcast with the station.
     */
    public String getCurrentStationKey() {
        return getPreferenceString("sessionStationKey");
    }

    public void setCurrentStationKey(String stationKey) {
        setPreference("sessionStationKey", stationKey);
    }

    public void setUserCaption(String caption) {
        setPreference("userCaption", caption);
    }

    public String getUserCaption() {
        return getPreferenceString("userCaption");
    }

    public void setUserAvatarUrl(String avatarUrl) {
        setPreference("userAvatar", avatarUrl);
    }

    public String getUserAvatarUrl() {
        return getPreferenceString("userAvatar");
    }

    public void setSecondarySplash(String splashJson) {
        setPreference("jaSplash", splashJson);
    }

    /**
     * Returns false unconditionally; no preference is consulted.
     */
    public boolean isAuthenticationRequired() {
        return false;
    }

    public boolean getAutoPlay() {
        return getPreferenceBoolean("autoplay");
    }

    public void setAutoPlay(Boolean enabled) {
        setPreference("autoplay", enabled);
    }

    public boolean getDisplayNuggets() {
        return getPreferenceBoolean("popup");
    }

    public void setDisplayNuggets(Boolean enabled) {
        setPreference("popup", enabled);
    }

    public String getPushToken() {
        return getPreferenceString("uaToken");
    }

    public void setPushToken(String token) {
        setPreference("uaToken", token);
    }
}

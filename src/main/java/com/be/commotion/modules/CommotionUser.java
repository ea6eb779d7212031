/*
 * Holds one user's profile fields (push token, network, keys, social ids, caption, avatar) and
 * sends them to the server through CommotionHttpClient. getDeviceUser hands out one shared
 * instance per process, filled with keys from KeyGenerator on first use. Callers then set the
 * other fields and call save, which posts asynchronously and only logs the outcome.
 */
package com.be.commotion.modules;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionHttpClient;
import com.be.commotion.util.KeyGenerator;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommotionUser {

    private static final String TAG = "CommotionUser";

    /**
     * Shared device user, created lazily by getDeviceUser and kept for the life of the process.
     */
    private static CommotionUser sDeviceCommotionUser;

    private Context mContext;

    private String mUserPushToken;
    private String mUserNetwork;
    private String mUserKey;
    private String mUserPublicKey;
    private String mFacebookToken;
    private String mFacebookId;
    private String mTwitterId;
    private String mUserCaption;
    private String mUserAvatar;
    private ArrayList<StreamItem> mRecentActivity;

    public String getUserPushToken() {
        return mUserPushToken;
    }

    public void setUserPushToken(String userPushToken) {
        this.mUserPushToken = userPushToken;
    }

    public String getUserNetwork() {
        return mUserNetwork;
    }

    public void setUserNetwork(String userNetwork) {
        this.mUserNetwork = userNetwork;
    }

    public String getUserKey() {
        return mUserKey;
    }

    public void setUserKey(String mUserKey) {
        this.mUserKey = mUserKey;
    }

    public String getUserPublicKey() {
        return mUserPublicKey;
    }

    public void setUserPublicKey(String mUserPublicKey) {
        this.mUserPublicKey = mUserPublicKey;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        this.mFacebookId = facebookId;
    }

    public String getFacebookToken() {
        return mFacebookToken;
    }

    public void setFacebookToken(String mFacebookToken) {
        this.mFacebookToken = mFacebookToken;
    }

    public String getTwitterId() {
        return mTwitterId;
    }

    public void setTwitterId(String twitterId) {
        this.mTwitterId = twitterId;
    }

    public String getUserCaption() {
        return mUserCaption;
    }

    public void setUserCaption(String mUserCaption) {
        this.mUserCaption = mUserCaption;
    }

    public String getUserAvatar() {
        return mUserAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.mUserAvatar = userAvatar;
    }

    /**
     * Keeps the application context rather than the one passed in, so a long-lived instance such
     * as the shared device user doesn't pin an Activity.
     */
    public CommotionUser(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The key generators run
     * once; later calls ignore the context argument and return the same object with whatever
     * fields were set since.
     */
    public static synchronized CommotionUser getDeviceUser(Context context) {
        if (sDeviceCommotionUser == null) {
            sDeviceCommotionUser = new CommotionUser(context);

            sDeviceCommotionUser.setUserKey(KeyGenerator.generateUserKey(context));
            sDeviceCommotionUser.setUserPublicKey(KeyGenerator.generateUserPublicKey(context));
        }
        return sDeviceCommotionUser;
    }

    /**
     * Returns at once, because provisionUser reads this object's fields and the reply arrives
     * later on a listener. Success and failure are only logged, so callers learn nothing of the
     * outcome and a failed save is not retried here.
     */
    public synchronized void save() {
        CommotionHttpClient.getInstance(mContext).provisionUser(this, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Successfully saved user profile - " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the cause of the VolleyError, which is null when the error wraps no other
                // exception.
                Log.e(TAG, "Failed to save user profile.", error.getCause());
            }
        });
    }
}

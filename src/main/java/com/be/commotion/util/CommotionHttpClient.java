package com.be.commotion.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.be.commotion.modules.CommotionUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Process-wide client for the Commotion REST API; all Volley requests share one queue built on the
 * application context.
 */
@SuppressWarnings("deprecation")
public class CommotionHttpClient {
	
	private static final String COMMOTION_CORE_URL = System.getProperty("commotion.core.url", "https://core.api.example/");
	private static final String TAG = "CommotionHttpClient";

	private static CommotionHttpClient sInstance = null;
	private RequestQueue mRequestQueue;
	private Context mContext;
	private String mCommotionWallKey;
	private CommotionUser mCommotionUser;

	public void setCommotionWallKey(String commotionWallKey) {
		mCommotionWallKey = commotionWallKey;
	}

	private String getCommotionWallKey() {
		return mCommotionWallKey;
	}

	public void setCommotionUser(CommotionUser commotionUser) {
		mCommotionUser = commotionUser;
	}

	private CommotionUser getCommotionUser() {
		return mCommotionUser;
	}

	/**
	 * Keeps the application context of the context passed to the first getInstance call, so no
	 * Activity is held.
	 */
	private CommotionHttpClient(Context context) {
		this.mContext = context.getApplicationContext();
		this.mRequestQueue = getRequestQueue();
	}

	/**
	 * Later calls return the first instance and ignore their context argument.
	 */
	public static synchronized CommotionHttpClient getInstance(Context context) {
		if (sInstance == null)
			sInstance = new CommotionHttpClient(context);
		return sInstance;
	}

	/**
	 * The queue uses the application context so it does not hold an Activity.
	 */
	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
		return mRequestQueue;
	}

	private <T> void makeRequest(com.android.volley.Request<T> request) {
		getRequestQueue().add(request);
	}

	// //////////////////////////////////////////////////////////////////////
	// ///// API Calls
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves the application configuration
	 * 
	 * @param consumerAppKey
	 *            The api consumer app key to retrieve API configuration data
	 *            for
	 * @param version
	 *            The configuration version to retrieve
	 */
	public void getApplicationConfiguration(String consumerAppKey, String version, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String format = "%s/app/config/%s";
		String request = String.format(Locale.ENGLISH, format, consumerAppKey, version);
		String url = getCommotionResourcePath(request);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}

	/**
	 * Provisions the user account with the Commotion System.
	 * 
	 * @param commotionWallKey
	 *            The key of the case wall to load content for
	 * @param commotionUser
	 *            The current user to provision
	 * @param success
	 *            The callback executed when the user has been provisioned
	 * @param failure
	 *            The callback executed when an error occurs
	 */
	public void provisionUser(String commotionWallKey, CommotionUser commotionUser, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		// Falls back to the raw value if UTF-8 encoding is unsupported, leaving it unencoded in
		// the query string.
		String avatar = "";

		try {
			avatar = URLEncoder.encode(commotionUser.getUserAvatar(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Failed to encode UserAvatar url", e);
			avatar = commotionUser.getUserAvatar();
		}

		String caption = "";

		try {
			caption = URLEncoder.encode(commotionUser.getUserCaption(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Failed to encode UserCaption", e);
			// This fallback sends the avatar value as the caption, not the caption itself.
			caption = commotionUser.getUserAvatar();
		}

		// Only avatar and caption are URL encoded; keys, tokens and ids are inserted as they are,
		// and null values become the text "null".
		String[] postParams = { "userkey=" + commotionUser.getUserKey(),
				"publickey=" + commotionUser.getUserPublicKey(),
				"caption=" + caption,
				"longitude=",
				"latitude=",
				"pushtoken=" + commotionUser.getUserPushToken(),
				"os=",
				"browser=",
				"avatar=" + avatar,
				"facebookid=" + commotionUser.getFacebookId(),
				"facebooktoken=" + commotionUser.getFacebookToken(),
				"twitterid=" + commotionUser.getTwitterId(),
				"mobile=true" };
		// Joined into a query string for a GET request, so all parameters travel in the URL.
		String joinedParams = TextUtils.join("&", postParams);
		String request = String.format(Locale.ENGLISH, "%s/user/session?%s", commotionWallKey, joinedParams);
		String url = getCommotionResourcePath(request);
		
		// the URL carries user keys and tokens, so it is not logged
		Log.d(TAG, "Provisioning user profile");

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}

	/**
	 * Uses the wall key from setCommotionWallKey, which is null until that is called.
	 */
	public void provisionUser(CommotionUser commotionUser, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		provisionUser(getCommotionWallKey(), commotionUser, success, failure);
	}

	/**
	 * Retrieves public posts for a given user key
	 * 
	 * @param commotionWallKey
	 *            The key of the case wall to load content for
	 * @param userKey
	 *            The unique user key to load data for
	 * @param after
	 *            The time to query messages after. If null, the time of now is
	 *            used
	 * @param messageCount
	 *            The number of messages to return
	 * @param success
	 *            The callback executed when user messages have been returned
	 * @param failure
	 *            The callback executed when an error occurs
	 */
	public void getUserHistory(String commotionWallKey, String userKey, Date after, int messageCount, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		// Without a date the server is sent the literal "now"; a date is sent as milliseconds
		// since the epoch.
		String sinceTime = "now";
		
		if (after != null) {
			sinceTime = String.valueOf(after.getTime());
		}

		String request = String.format(Locale.ENGLISH, "%s/stream/user/%s/public?since=%s&count=%d", commotionWallKey, userKey, sinceTime, messageCount);
		String url = getCommotionResourcePath(request);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}

	public void getUserHistory(String commotionWallKey, String userKey, int messageCount, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getUserHistory(commotionWallKey, userKey, null, messageCount, success, failure);
	}
	
	public void getUserHistory(String userKey, int messageCount, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getUserHistory(getCommotionWallKey(), userKey, messageCount, success, failure);
	}

	/**
	 * Needs setCommotionUser to have been called first, or this throws NullPointerException.
	 */
	public void getUserHistory(int messageCount, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getUserHistory(getCommotionUser().getUserPublicKey(), messageCount, success, failure);
	}

	/**
	 * Retrieves relevant information about a user profile
	 * 
	 * @param commotionWallKey
	 *            The key of the case wall to load content for
	 * @param userPublicKey
	 *            The user's public key to retrieve user information for
	 * @param success
	 *            The callback executed when user information is returned.
	 * @param failure
	 *            The callback executed when an error occurs
	 */
	public void getUserProfile(String commotionWallKey, String userPublicKey, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/user/%s/overview", commotionWallKey, userPublicKey);
		String url = getCommotionResourcePath(request);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}

	public void getUserProfile(Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getUserProfile(getCommotionWallKey(), getCommotionUser().getUserPublicKey(), success, failure);
	}

	/**
	 * Get an individual message as a json representation.
	 * 
	 * @param commotionWallKey
	 *            The key of the case wall to load content for
	 * @param messageId
	 *            The ID of the desired message
	 * @param success
	 *            The callback executed when message is loaded
	 * @param failure
	 *            The callback executed when an error occurs
	 */
	public void getMessage(String commotionWallKey, String messageId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/stream/%s", commotionWallKey, messageId);
		String url = getCommotionResourcePath(request);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}

	public void getMessage(String messageId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getMessage(getCommotionWallKey(), messageId, success, failure);
	}

	/**
	 * Retrieves the replies to a message, with a time boundary of now
	 * 
	 * @param commotionWallKey
	 *            The key of the case wall to load content for
	 * @param messageId
	 *            The ID of the message to load replies for
	 * @param success
	 *            The callback executed when replies are loaded
	 * @param failure
	 *            The callback executed when an error occurs
	 */
	public void getMessageReplies(String commotionWallKey, String messageId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/stream/%s/replies?since=now", commotionWallKey, messageId);
		String url = getCommotionResourcePath(request);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}

	public void getMessageReplies(String messageId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getMessageReplies(getCommotionWallKey(), messageId, success, failure);
	}
	
	/**
	 * Retrieves the current playing item to display
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param success The callback executed when the now playing information is loaded
	 * @param failure The callback executed when an error occurs
	 */
	public void getNowPlaying(String commotionWallKey, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/nowplaying", commotionWallKey);
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void getNowPlaying(Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getNowPlaying(getCommotionWallKey(), success, failure);
	}
	
	/**
	 * Retrieve the profile of a particular artist
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param artistName The name of the artist to load information for
	 * @param success The callback executed when information about the artist is loaded
	 * @param failure The callback executed when an error occurs
	 */
	public void getArtistBio(String commotionWallKey, String artistName, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		// If encoding fails the raw name is used, so spaces or ampersands could break the query.
		String artistNameEnc = artistName;
		
		try {
			artistNameEnc = URLEncoder.encode(artistName, "utf-8");
		} catch(UnsupportedEncodingException e) {
		}

		String request = String.format(Locale.ENGLISH, "%s/nowplaying/artist/profile?name=%s", commotionWallKey, artistNameEnc);
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void getArtistBio(String artistName, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getArtistBio(getCommotionWallKey(), artistName, success, failure);
	}
	
	/**
	 * Subscribes a user to a notification subscription.
	 *
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param commotionUser The user to subscribe
	 * @param deviceToken The ID of the subscription
	 * @param success The callback executed when the subscription is successful
	 * @param failure The callback executed when an error occurs
	 */
	public void subForNotification(String commotionWallKey, CommotionUser commotionUser, String deviceToken, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		// The device token and user key are placed into the path without encoding.
		String request = String.format(Locale.ENGLISH, "%s/user/%s/subscription/%s/subscribe?appversion=4", commotionWallKey, commotionUser.getUserKey(), deviceToken);
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void subForNotification(String deviceToken, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		subForNotification(getCommotionWallKey(), getCommotionUser(), deviceToken, success, failure);
	}
	
	/**
	 * Unsubscribes a user from a notification subscription.
	 *
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param commotionUser The user to unsubscribe
	 * @param deviceToken The ID of the subscription
	 * @param success The callback executed when the unsubscription is successful
	 * @param failure The callback executed when an error occurs
	 */
	public void unsubFromNotification(String commotionWallKey, CommotionUser commotionUser, String deviceToken, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/user/%s/subscription/%s/unsubscribe?appversion=4", commotionWallKey, commotionUser.getUserKey(), deviceToken);
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void unsubFromNotification(String deviceToken, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		unsubFromNotification(getCommotionWallKey(), getCommotionUser(), deviceToken, success, failure);
	}
	
	/**
	 * Records that an instance of an ad was viewed by the user
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param commotionUser The current user
	 * @param adId The ID of the ad that was viewed
	 * @param adInstanceId The ID of the ad instance that was viewed
	 * @param success The callback executed on successfully registering the ad view
	 * @param failure The callback executed when an error occurs
	 */
	public void recordAdView(String commotionWallKey, CommotionUser commotionUser, String adId, String adInstanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/ad/%s/instance/%s/view?userkey=%s", commotionWallKey, adId, adInstanceId, commotionUser.getUserKey());
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void recordAdView(String adId, String adInstanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		recordAdView(getCommotionWallKey(), getCommotionUser(), adId, adInstanceId, success, failure);
	}
	
	/**
	 * Records that an instance of an ad has been clicked by the user
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param commotionUser The current user
	 * @param adId The ID of the ad that was clicked
	 * @param adInstanceId The ID of the ad instance that was clicked
	 * @param success The callback executed on successfully registering the ad click
	 * @param failure The callback executed when an error occurs
	 */
	public void recordAdClick(String commotionWallKey, CommotionUser commotionUser, String adId, String adInstanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/ad/%s/instance/%s/click?userkey=%s", commotionWallKey, adId, adInstanceId, commotionUser.getUserKey());
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void recordAdClick(String adId, String adInstanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		recordAdClick(getCommotionWallKey(), getCommotionUser(), adId, adInstanceId, success, failure);
	}
	
	/**
	 * Records that the user has upvoted the specified song
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param commotionUser The current user
	 * @param songId The ID of the song to record a vote for
	 * @param instanceId The stream message instance ID which the vote is related too
	 * @param success The callback executed on successfully registering the vote
	 * @param failure The callback executed when an error occurs
	 */
	public void recordSongUpvote(String commotionWallKey, CommotionUser commotionUser, String songId, String instanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		// Upvote and downvote use the same endpoint and differ only in the score value, 1 or -1.
		String request = String.format(Locale.ENGLISH, "%s/nowplaying/song/%s/stream/%s/vote?userkey=%s&score=1", commotionWallKey, songId, instanceId, commotionUser.getUserKey());
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void recordSongUpvote(String songId, String instanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		recordSongUpvote(getCommotionWallKey(), getCommotionUser(), songId, instanceId, success, failure);
	}
	
	/**
	 * Records that the user has downvoted the specified song
	 * @param commotionWallKey The key of the case wall to load content for
	 * @param commotionUser The current user
	 * @param songId The ID of the song to record a vote for
	 * @param instanceId The stream message instance ID which the vote is related too
	 * @param success The callback executed on successfully registering the vote
	 * @param failure The callback executed when an error occurs
	 */
	public void recordSongDownvote(String commotionWallKey, CommotionUser commotionUser, String songId, String instanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String request = String.format(Locale.ENGLISH, "%s/nowplaying/song/%s/stream/%s/vote?userkey=%s&score=-1", commotionWallKey, songId, instanceId, commotionUser.getUserKey());
		String url = getCommotionResourcePath(request);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	public void recordSongDownvote(String songId, String instanceId, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		recordSongDownvote(getCommotionWallKey(), getCommotionUser(), songId, instanceId, success, failure);
	}

	/**
	 * Retrieve public posts from the overall stream. Optionally specify a time to retrieve messages after or default to "now"
	 * @param commotionWallKey
	 * @param numberOfMessages
	 * @param after
	 * @param success
	 * @param failure
	 */
	public void getStreamMessages(String commotionWallKey, int numberOfMessages, Date after, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		// Unlike getUserHistory, the date here is sent in microseconds: 1,500 ms becomes 1500000.
		String sinceTime = "now";
		
		if (after != null) {
			sinceTime = String.valueOf(after.getTime() * 1000);
		}

		String requestFormat = "%s/stream/public/json?since=%s&count=%d";
		// A count of zero or less is raised to 1, so at least one message is always requested.
		String request = String.format(Locale.ENGLISH, requestFormat, commotionWallKey, sinceTime, numberOfMessages <= 1 ? 1 : numberOfMessages);
		String url = getCommotionResourcePath(request);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}

	/**
	 * Retrieve public posts from the overall stream. Optionally specify a time to retrieve messages after or default to "now"
	 * @param numberOfMessages
	 * @param after
	 * @param success
	 * @param failure
	 */
	public void getStreamMessages(Date after, int numberOfMessages, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getStreamMessages(getCommotionWallKey(), numberOfMessages, after, success, failure);
	}
	
	/**
	 * Retrieve overall stream with a default time boundary of now
	 * @param numberOfMessages
	 * @param success
	 * @param failure
	 */
	public void getStreamMessages(int numberOfMessages, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getStreamMessages(null, numberOfMessages, success, failure);
	}

	/**
	 * Retrieves the stream playlist from the specified starting date. If no date is specified now is used as the boundary
	 * @param commotionWallKey The ID of the case to load content for
	 * @param after The time after which songs should be queried for
	 * @param numberOfSongs The number of songs to return
	 * @param success The callback executed once items are loaded
	 * @param failure The callback executed if an error occurs
	 */
	public void getStreamPlaylist(String commotionWallKey, Date after, int numberOfSongs, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		String sinceTime = "now";
		
		if (after != null) {
			// Here the date is sent in whole seconds: 1,500 ms becomes 1, so units differ between
			// stream, history and playlist calls.
			sinceTime = String.valueOf(after.getTime() / 1000);
		}
		
		String requestFormat = "%s/nowplaying/songs?since=%s&count=%d";
		String request = String.format(Locale.ENGLISH, requestFormat, commotionWallKey, sinceTime, numberOfSongs <= 1 ? 1 : numberOfSongs);
		String url = getCommotionResourcePath(request);
		
		// Logs the full request URL, which includes the wall key.
		Log.d(TAG, url);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, success, failure);
		makeRequest(jsonRequest);
	}
	
	/**
	 * Retrieves the current stream song playlist
	 * @param after The time after which songs should be queried for
	 * @param numberOfSongs The number of songs to return
	 * @param success The success callback
	 * @param failure The failure callback
	 */
	public void getStreamPlaylist(Date after, int numberOfSongs, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getStreamPlaylist(getCommotionWallKey(), after, numberOfSongs, success, failure);
	}
	
	public void getStreamPlaylist(int numberOfSongs, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		getStreamPlaylist(null, numberOfSongs, success, failure);
	}

	/**
	 * Uploads a local image so it can then be posted.
	 * @param fileStream A file stream containing the image to upload
	 * @param success A callback to run once the upload is complete
	 * @param failure What happens when the request fails
	 */
	public void uploadImage(InputStream fileStream, Response.Listener<JSONObject> success, Response.ErrorListener failure) {
		// The stream is captured by the task directly; the params passed to execute are not read.
		@SuppressWarnings("unchecked")
		AsyncTask<InputStream, Void, String> uploadImageTask = new AsyncTask<InputStream, Void, String>() {
			
			@Override
			protected String doInBackground(InputStream... params) {
				String url = System.getProperty("commotion.image.upload.url", "https://images.api.example/image");
				// No screen is passed: the client outlives screens and the request needs no context.
				HttpStream http = new HttpStream(null, url);
				http.writeFile("img", "image.jpg", fileStream);
				
				String s = null;
				
				try {
					s = http.execute();
				} catch (IOException e) {
					Log.e(TAG, "Failed to upload image to server", e);
				}
				
				// Returns null on IO failure, which onPostExecute reports as an error.
				return s;
			}
			
			@Override
    		protected void onPostExecute(String json) {
				// Runs on the main thread; the callbacks are invoked there, not from a Volley
				// thread.
				if (json != null) {
					try {
						JSONTokener jsonTokener = new JSONTokener(json);
						// If the body parses to something other than a JSON object, the cast
						// throws ClassCastException, which is not caught.
						success.onResponse((JSONObject) jsonTokener.nextValue());
					} catch(JSONException e) {
						failure.onErrorResponse(new VolleyError(e));
					}
				} else {
					failure.onErrorResponse(new VolleyError("Failed to upload image to server"));
				}
			}
		};
		
		uploadImageTask.execute(fileStream);
	}

	/**
	 * Posts a message to the passed wall.
	 * 
	 * @param commotionWallKey
	 *            The key of the case wall to post a message to
	 * @param commotionUser
	 *            The user posting the message
	 * @param replyMessageId
	 *            The ID of the message to reply to
	 * @param replyContext
	 *            The context for the message
	 * @param replyCaption
	 *            The caption for the message
	 * @param message
	 *            The body of the message
	 * @param attachedImageUri
	 *            An image URL to attach to the message being posted
	 * @param attachedAudioUrl 
	 * 			  Add a sound clip to the message
	 * @param success
	 *            What to do when the message is posted
	 * @param failure
	 *            What to do if an error occurs
	 */
	public void sendChatMessage(String commotionWallKey, CommotionUser commotionUser, String replyMessageId, String replyContext, 
			String replyCaption, String message, String attachedImageUri, String attachedAudioUrl, 
			Response.Listener<String> success, Response.ErrorListener failure) {
		// Posting goes through HttpStream in an AsyncTask rather than the Volley queue.
		String request = String.format(Locale.ENGLISH, "%s/message/core", commotionWallKey);
		final String url = getCommotionResourcePath(request);
		
		String userKey = commotionUser.getUserKey();
		@SuppressWarnings("unchecked")
		AsyncTask<String, Void, String> postMessageTask = new AsyncTask<String, Void, String>() {

    		@Override
    		protected String doInBackground(String... params) {
    			// The parameter order must match the array built at the execute call below.
    			String url = params[0]; // required
    			String userkey = params[1]; // required
    			String message = params[2]; // required
    			String replyMessageId = params[3]; // optional
    			String replyCaption = params[4]; // optional
    			String replyContext = params[5]; // optional
    			String attachedImage = params[6]; // optional
    			String attachedAudioUrl = params[7]; // optional
    			String response = null;
    			
    			// Missing required fields produce a null result, which becomes a failure callback.
    			if (url == null || userkey == null || message == null) {
    				Log.e(TAG, "Invalid parameters provided to post message to Commotion");
    				return response;
    			}
    			
    			HttpStream http = new HttpStream(null, params[0]);
				http.writeFormField("userkey", userkey, false);
				http.writeFormField("msg", message, true);
				
				// Reply fields are sent only with a non-empty reply id; caption and context are
				// then sent even if null.
				if (replyMessageId != null && !replyMessageId.equals("")) {
					http.writeFormField("replyid", replyMessageId, false);
					http.writeFormField("replycaption", replyCaption, true);
					http.writeFormField("replycontext", replyContext, true);
				}
				
				// An image URL takes precedence; the audio is attached only when no image is
				// given.
				if (attachedImage != null) {
					http.writeFormField("photoUrl", attachedImage, false);
				} else if (attachedAudioUrl != null) {
					// The audio argument is passed as a string to writeFile, unlike uploadImage,
					// which passes a stream.
					http.writeFile("audio", "audio.m4a", attachedAudioUrl);
				}
				
				try {
					response = http.execute();
				} catch (IOException e) {
					Log.e(TAG, "Failed to post message to Commotion servers", e);
				}
    			
    			return response;
    		}
    		
    		@Override
    		protected void onPostExecute(String result) {
    			if (result == null) {
    				failure.onErrorResponse(new VolleyError("Failed to post message to commotion."));
    			} else {
    				success.onResponse(result);
    			}
    		}
    	};
    	
    	// Reads the user key on the calling thread, so a null user fails here before the task
    	// starts.
    	postMessageTask.execute(new String[] {url, userKey, message, replyMessageId, replyCaption, replyContext, attachedImageUri, attachedAudioUrl});
				
	}
	
	public void sendChatMessage(String replyMessageId, String replyContext, String replyCaption, String message, String attachedImage, String attachedAudioUrl, Response.Listener<String> success, Response.ErrorListener failure) {
		sendChatMessage(getCommotionWallKey(), getCommotionUser(), replyMessageId, replyContext, replyCaption, message, attachedImage, attachedAudioUrl, success, failure);
	}
	
	public void sendChatMessage(String message, String attachedImage, String attachedAudio, Response.Listener<String> success, Response.ErrorListener failure) {
		// Sends a message with no reply context.
		sendChatMessage(null, null, null, message, attachedImage, attachedAudio, success, failure);
	}
	
	/**
	 * Builds the full API URL by prefixing the core url
	 * @param apiMethod The REST method call to append to to the core url
	 * @return The full API method URL
	 */
	private String getCommotionResourcePath(String apiMethod) {
		// The API path is appended straight after the base URL, which already ends in a slash, so
		// paths must not start with one.
		return String.format(Locale.ENGLISH, "%s%s", COMMOTION_CORE_URL, apiMethod);
	}
}

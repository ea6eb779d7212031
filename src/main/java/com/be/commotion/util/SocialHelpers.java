/*
 * Links the device user to Facebook and Twitter accounts and posts messages with optional pictures
 * to either service. Facebook login opens the SDK's active session, fetches the /me user, looks up
 * the large profile picture URL through a blocking Graph call on a new thread, and writes id,
 * token, name and avatar into Settings and the device CommotionUser. Twitter login has two steps:
 * authenticateTwitterAsync gets a request token, keeps it in a static field and opens the
 * authorization page; twitterOathRetrievalAsync later exchanges that token and the returned
 * verifier for access tokens, which publishTwitterPostAsync reads back from Settings. Login
 * results and Twitter post results are delivered from worker threads started here, not the UI
 * thread.
 */
package com.be.commotion.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.modules.CommotionUser;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class SocialHelpers {

	public final static String TWITTER_CALLBACK_URL = "oauth://commotionTwitterAuth";
	private final static String TAG = "SocialHelpers";
	/**
	 * Written by authenticateTwitterAsync on one worker thread and read by
	 * twitterOathRetrievalAsync on another; the second step only works after the first has stored
	 * it in the same process, and each new login start replaces it.
	 */
	static RequestToken requestToken;
	/**
	 * The single publish permission asked for by facebookRequestPostPermissions and after any
	 * failed Facebook post.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * onCompleted receives the Facebook display name; onError receives a text built from the Graph
	 * error.
	 */
	public interface FaceBookAuthenticationCallback {
		public void onCompleted(String userName);

		public void onError(String errorMessage);
	}

	/***
	 * newFacebookAuthenticateAsync
	 */
	public static void newFacebookAuthenticateAsync() {
	}

	/***
	 * FaceBookAuthenticateAsync
	 */

	public static void faceBookAuthenticateAsync(final Activity activity,
			final FaceBookAuthenticationCallback callback) {
		// The true argument lets the SDK show login UI; the status callback runs on each session
		// state change, and a /me request is sent on every call that finds the session open.
		Session.openActiveSession(activity, true, new Session.StatusCallback() {

			// callback when session changes state
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				// Only logs the state; any exception here is swallowed so it cannot stop the login
				// flow.
				try {
					Log.i("Commotion", "FacebookAuth: openActiveSession...");
					SessionState st = session.getState();
					Log.i("Commotion", "FacebookAuth: openActiveSession... name = "
							+ st.name());
				} catch (Exception e) {

				}
				if (session.isOpened()) {
					// make request to the /me API
					Request.newMeRequest(session,
							new Request.GraphUserCallback() {

								// callback after Graph API response with user
								// object
								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									// A Graph error ends the flow; message "x", code 190 and
									// subcode 0 become "x Code: 190; Subcode: 0".
									if (response.getError() != null) {
										FacebookRequestError err = response
												.getError();
										String msg = err.getErrorMessage()
												+ " Code: "
												+ err.getErrorCode()
												+ "; Subcode: "
												+ err.getSubErrorCode();
										callback.onError(msg);
									} else {

										// HttpClientHelper.getHttpGetContent blocks on the
										// network, so storing and the picture lookup run on a new
										// thread, and the callback is invoked from that thread.
										Thread nonUiThread = new Thread() {
											@Override
											public void run() {
												Log.i("Commotion",
														"FacebookAuth: executeMeRequest complete. CommotionUser is null? "
																+ (user == null));
												// With no user object nothing is stored and neither
												// callback method is called.
												if (user != null) {

													String userName = user
															.getName();

													String id = user.getId();
													String accessToken = session
															.getAccessToken();
													// redirect=false makes Graph answer with JSON
													// describing the picture instead of the image
													// itself; the lookup below replaces this value with
													// the data.url field of that JSON.
													String profileUrl = "https://graph.facebook.com/"
															+ id
															+ "/picture?type=large&redirect=false&accessToken="
															+ accessToken;
													Log.i("Commotion",
															"FacebookAuth: profile id="
																	+ id);

													Settings settings = Settings
															.getCommotionSettings(activity
																	.getApplicationContext());
													settings.setFacebookId(id);
													settings.setFacebookToken(accessToken);
													settings.setFacebookAccountName(userName);
													settings.setFacebookId(id);

													CommotionUser commotionUser = CommotionUser
															.getDeviceUser(activity);
													commotionUser
															.setUserCaption(userName);
													commotionUser
															.setFacebookId(id);
													commotionUser
															.setFacebookToken(accessToken);

													if (userName
															.equals(settings
																	.getUserCaption())) {
														// TODO we have
														// facebook's caption,
														// but
														// don't use it
													}

													// If the lookup throws (network failure, or no data
													// object), profileUrl keeps the Graph request URL
													// and that is what gets stored as the avatar; a data
													// object without url yields an empty string.
													try {
														JSONTokener jst = HttpClientHelper
																.getHttpGetContent(profileUrl);
														profileUrl = ((JSONObject) jst
																.nextValue())
																.optJSONObject(
																		"data")
																.optString(
																		"url");

													} catch (Exception ex) {
														Log.e("Commotion social",
																"Unable to download image payload from facebook",
																ex);
													}

													settings.setFacebookAvatarUrl(profileUrl);
													commotionUser
															.setUserAvatar(profileUrl);
													// The user is saved before onCompleted, so the
													// callback's receiver can read the persisted values.
													commotionUser.save();

													if (callback != null) {
														callback.onCompleted(userName);
													}
												}
											}
										};
										nonUiThread.start();

									}
								}
							}).executeAsync();

				}
			}

		});
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
		} else if (state.isClosed()) {
		}
	}

	/**
	 * Must be called from the hosting activity's onActivityResult so the SDK can finish a login or
	 * permission request it started; with no active session the result is ignored.
	 */
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Session session = Session.getActiveSession();

		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Same login flow as faceBookAuthenticateAsync, but response errors are not checked, Settings
	 * gets no account name, onError is never called, and the avatar is stored only when the
	 * picture lookup succeeds.
	 */
	public void onCreate(final FragmentActivity activity,
			final FaceBookAuthenticationCallback callback) {
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state,
					Exception exception) {
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {
								@Override
								public void onCompleted(final GraphUser user,
										Response response) {
									Thread nonUiThread = new Thread() {
										@Override
										public void run() {
											if (user != null) {
												String userName = user
														.getName();

												String id = user.getId();
												String accessToken = session
														.getAccessToken();
												String profileUrl = "https://graph.facebook.com/"
														+ id
														+ "/picture?type=large&redirect=false&accessToken="
														+ accessToken;

												Settings settings = Settings
														.getCommotionSettings(activity
																.getApplicationContext());
												settings.setFacebookId(id);
												settings.setFacebookToken(accessToken);

												CommotionUser commotionUser = CommotionUser
														.getDeviceUser(activity);
												commotionUser
														.setUserCaption(userName);
												commotionUser
														.setFacebookId(id);
												commotionUser
														.setFacebookToken(accessToken);

												try {

													JSONTokener jst = HttpClientHelper
															.getHttpGetContent(profileUrl);
													profileUrl = ((JSONObject) jst
															.nextValue())
															.optJSONObject(
																	"data")
															.optString("url");
													// Reached only when the JSON lookup succeeded; on
													// failure the previously stored avatar values stay.
													settings.setFacebookAvatarUrl(profileUrl);
													commotionUser
															.setUserAvatar(profileUrl);

												} catch (Exception ex) {
													Log.e("Commotion social",
															"Unable to download image payload from facebook",
															ex);
												}

												commotionUser.save();

												if (callback != null) {
													callback.onCompleted(userName);
												}
											}
										}
									};
									nonUiThread.start();
								}
							});
				}
			}

		});
	}

	/**
	 * Returns false at the first element of subset missing from superset; an empty subset gives
	 * true.
	 */
	private static boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * success is true only when the token exchange, profile fetch and save all finished without an
	 * exception.
	 */
	public interface ITwitterOathRetrievalCallback {
		public void onComplete(boolean success);
	}

	// Returns true when a Twitter OAuth secret is stored
	public static boolean getIsTwitterLoggedIn(Context context) {
		// Treats a null or empty stored secret as not logged in.
		return Settings.getCommotionSettings(context).getTwitterOauthSecret() != null
				&& !Settings.getCommotionSettings(context)
						.getTwitterOauthSecret().equals("");
	}

	/**
	 * First Twitter login step; runs on a new thread because getting the request token is a
	 * network call. Failures are only printed, nothing is opened and the caller is not told.
	 */
	public static void authenticateTwitterAsync(final Context context) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ConfigurationBuilder builder = new ConfigurationBuilder();

				builder.setOAuthConsumerKey(context
						.getString(R.string.twitter_consumer_key));
				builder.setOAuthConsumerSecret(context
						.getString(R.string.twitter_consumer_secret));

				Configuration configuration = builder.build();
				TwitterFactory factory = new TwitterFactory(configuration);
				Twitter twitter = factory.getInstance();
				String callbackUrl = TWITTER_CALLBACK_URL + "?context="
						+ context.getClass().getSimpleName();

				try {
					// Kept in the static field so twitterOathRetrievalAsync can pair it with the
					// verifier later.
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(requestToken.getAuthenticationURL())));
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}

		});
		t.start();

	}

	/***
	 * twitterOathRetrievalAsync
	 */

	public static void twitterOathRetrievalAsync(final Context context,
			final Uri uri, final ITwitterOathRetrievalCallback callback) {
		// Second Twitter login step, given the redirect URI that carries oauth_verifier.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				String verifier = uri.getQueryParameter("oauth_verifier");
				try {

					ConfigurationBuilder builder = new ConfigurationBuilder();

					builder.setOAuthConsumerKey(context
							.getString(R.string.twitter_consumer_key));
					builder.setOAuthConsumerSecret(context
							.getString(R.string.twitter_consumer_secret));

					Configuration configuration = builder.build();
					TwitterFactory factory = new TwitterFactory(configuration);
					Twitter twitter = factory.getInstance();

					// Uses the request token from the first step; any exception in this block,
					// including a failed exchange, is reported as onComplete(false).
					AccessToken accessToken = twitter.getOAuthAccessToken(
							requestToken, verifier);

					Settings settings = Settings
							.getCommotionSettings(context);

					// Once the secret is stored, getIsTwitterLoggedIn returns true, even if the
					// profile fetch below then fails and the callback reports false.
					settings.setTwitterOauthSecret(accessToken
							.getTokenSecret());

					settings.setTwitterOauthToken(accessToken
							.getToken());

					long userID = accessToken.getUserId();

					// A further network call to get the display name and larger avatar URL for
					// Settings and the device user.
					User user = twitter.showUser(userID);
					String username = user.getName();
					String profileUrl = user.getBiggerProfileImageURL();

					settings.setTwitterAccountName(username);
					settings.setTwitterAvatarUrl(profileUrl);

					CommotionUser commotionUser = CommotionUser
							.getDeviceUser(context);

					commotionUser.setUserCaption(username);

					commotionUser.setUserAvatar(profileUrl);

					commotionUser.save();

					if (callback != null) {
						callback.onComplete(true);
					}

				} catch (Exception e) {
					// Check log for login errors
					Log.e("Twitter Login Error",
							"> " + e.getMessage());
					if (callback != null) {
						callback.onComplete(false);
					}
				}
			}

		});
		t.start();

	}

	/***
	 * 
	 * twitterAuthentication
	 */

	public void twitterAuthentication() {

	}

	/**
	 * True only when an active session exists and is open.
	 */
	public static boolean isFacebookAuthenticated() {
		Session s = Session.getActiveSession();
		return (s != null) ? s.isOpened() : false;
	}

	/**
	 * Exactly one of these is called per Facebook post that is actually sent; for Twitter, after
	 * the status update or on any exception.
	 */
	public interface PublishPostCallback {
		public void postComplete();

		public void postError(String error);
	}

	/***
	 * publishFacebookPostAsync
	 */

	public static void publishFacebookPostAsync(Activity activity,
			String message, Bitmap image, PublishPostCallback callback) {
		// Passes a null URL so the given bitmap, if any, is uploaded.
		publishFacebookPostAsync(activity, message, null, image, callback);
	}

	/**
	 * Only a missing active session counts; an existing session that is closed returns false,
	 * unlike isFacebookAuthenticated.
	 */
	public static boolean needsFacebookAuth() {
		Session s = Session.getActiveSession();
		if ( s == null )
			return true;
		return false;
	}

	/**
	 * With no active session nothing is requested.
	 */
	public static void facebookRequestPostPermissions(final Activity activity) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					activity, PERMISSIONS);
			session.requestNewPublishPermissions(newPermissionsRequest);
			return;
		}
	}

	/**
	 * The station lookup runs on the calling thread; without an active session no thread starts
	 * and the callback is never called.
	 */
	public static void publishFacebookPostAsync(final Activity activity,
			final String message, final String imageUrl, final Bitmap image,
			final PublishPostCallback callback) {

		final Session session = Session.getActiveSession();
		StationManager stationManager = StationManager.getDefaultManager(activity
				.getApplicationContext());
		// The post's link is the current station's about-us website, chosen by the station key
		// saved in Settings.
		final Station station = stationManager.getStation(Settings
				.getCommotionSettings(activity.getApplicationContext())
				.getCurrentStationKey());

		if (session != null) {
			Thread postThread = new Thread() {
				@Override
				public void run() {

					// post a message, link, picture, etc
					Bundle postParams = new Bundle();

					postParams.putString("message", message);
					postParams.putString("link", station.getAboutUsWebsite());
					boolean hasImage = false;
					// A non-empty URL wins over the bitmap; with imageUrl "" and a bitmap, the
					// compressed bitmap bytes are uploaded instead.
					if (imageUrl != null && !imageUrl.equals("")) {
						postParams.putString("picture", imageUrl);
						hasImage = true;
					} else if (image != null) {
						// otherwise upload the given bitmap
						postParams.putByteArray("picture", ImageUtility
								.getBytes(ImageUtility.compressImage(image)));
						hasImage = true;
					} else {
						// if we get here, then no image
					}

					Request.Callback cb = new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							try {
								FacebookRequestError error = response
										.getError();
								// Any error, whatever its cause, also triggers a new publish
								// permission request before postError is called.
								if (error != null) {
									Log.e(TAG, "Facebook post error",
											error.getException());
									Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
											activity, PERMISSIONS);
									session.requestNewPublishPermissions(newPermissionsRequest);
									if (callback != null) {
										callback.postError(error
												.getErrorMessage());
									}
								} else {
									if (callback != null) {
										callback.postComplete();
									}
								}

							} catch (Exception ex) {
								Log.e("Commotion FB post",
										"Error posting to FB", ex);
								if (callback != null) {
									callback.postError(ex.getMessage());
								}
							}
						}
					};
					// Posts carrying a picture go to the photos edge, all others to the feed.
					String graph = "me/feed";
					if (hasImage)
						graph = "me/photos";
					Request request = new Request(session, graph, postParams,
							HttpMethod.POST, cb);
					// Blocks this worker thread until the Graph request finishes and cb has run.
					request.executeAndWait();
				}
			};

			postThread.start();
		}
	}

	/***
	 * publishTwitterPostAsync
	 */

	public static void publishTwitterPostAsync(final Context context,
			final String message, final String imageUrl, final Bitmap image,
			final PublishPostCallback publishPostCallback) {
		// Needs the access tokens stored by twitterOathRetrievalAsync; every failure, from missing
		// tokens to network errors, ends in postError with the exception message.
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Create a new Base Configuration
				try {
					ConfigurationBuilder builder = new ConfigurationBuilder();

					builder.setOAuthConsumerKey(context
							.getString(R.string.twitter_consumer_key));
					builder.setOAuthConsumerSecret(context
							.getString(R.string.twitter_consumer_secret));

					Settings settings = Settings
							.getCommotionSettings(context);
					// Access the saved Your Access Tokens.
					String access_token = settings
							.getTwitterOauthToken();

					String access_token_secret = settings
							.getTwitterOauthSecret();

					AccessToken accessToken = new AccessToken(access_token,
							access_token_secret);

					// Create a new Twitter instance
					Twitter twitter = new TwitterFactory(builder.build())
							.getInstance(accessToken);

					// Status object to Update the Status (Twitter Post)
					StatusUpdate statusUpdate = new StatusUpdate(message);

					// A URL is preferred over the bitmap; if its download returns null the status
					// goes out as text only.
					if (imageUrl != null && !imageUrl.equals("")) {
						Bitmap image = HttpClientHelper
								.downloadImage(imageUrl);
						if (image != null) {
							Bitmap b = ImageUtility.compressImage(image);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Compressed first by ImageUtility, then encoded as JPEG at quality
							// 100 into memory and attached under the name image.jpg.
							b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							byte[] imageInByte = baos.toByteArray();
							ByteArrayInputStream bis = new ByteArrayInputStream(
									imageInByte);
							statusUpdate.setMedia("image.jpg", bis);
						}
					} else if (image != null) {
						Bitmap b = ImageUtility.compressImage(image);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] imageInByte = baos.toByteArray();
						ByteArrayInputStream bis = new ByteArrayInputStream(
								imageInByte);
						statusUpdate.setMedia("image.jpg", bis);
					}

					// Set Status
					twitter.updateStatus(statusUpdate);
					// Called only after updateStatus returned without throwing.
					if (publishPostCallback != null) {
						publishPostCallback.postComplete();
					}

				} catch (Exception ex) {
					if (publishPostCallback != null) {
						publishPostCallback.postError(ex.getMessage());
					}
				}
			}
		});

		t.start();

	}

}

package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.be.commotion.R;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.util.HttpClientHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card class used for shout stream items
 */
public class StreamItemShout extends StreamItem {

    public String mediaUrl;
    public Bitmap mediaImage;
    public String avatarUrl;
    public String network;
    public String videoUrl;
    public String userPublicKey;
    public String endPoint;
    public String replyContext;
    public String replyCaption;
    public String thumbnailUrl;
    /**
     * Separate from the base class's context; it is only set by createFromJsonObject, which the
     * download helpers need.
     */
    private Context context;

    public StreamItemShout(Context context, String rawJson) {
        super(context, rawJson);
    }

    public Bitmap getImageForSharing() {
        return mediaImage;
    }

    /**
     * An empty or null avatar maps to a URL that cannot load, so the image loader shows its
     * fallback image.
     */
    public static String getRoundedAvatarUrl(String originalAvatar) {
        // Create a working avatar url, fallback on default image if invalid url was provided in the stream data.
        return (originalAvatar == null || originalAvatar.equals("")) ? "http://badurl" : originalAvatar;
    }

    /**
     * Request the avatar through the image cache so that it is cached for later use.
     */
    private void downloadAvatar() {
        // The result is thrown away; the request only warms the image cache.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
        	ImageCache.getImageCache(context).getImage(avatarUrl, new ImageCache.OnImageRetrievedCallback(){

				@Override
				public void onImageRetrieved(@Nullable Bitmap image) {
				} });
        }
    }

    /**
     * Check whether the stream shout item has any media has data attached to it.
     *
     * @return True if there is media, false otherwise.
     */
    public boolean hasMediaGraphic() {
        // Both fields must be non-null, which createFromJsonObject guarantees through optString.
        return !thumbnailUrl.equals("") || !mediaUrl.equals("");
    }

    /**
     * Check the stream shout item for an attached m4a file. The file extension is checked for the string "m4a" to determine whether it is an audio file.
     *
     * @return True if an m4a was found, false otherwise.
     */

    public boolean hasMediaAudio() {
        // Plain substring match, so any URL containing "m4a" anywhere counts as audio.
        return mediaUrl.contains("m4a");
    }

    /**
     * Get the URL of the media graphic. Returns null if neither a thumbnail nor a media url is available.
     *
     * @return The media graphic URL
     */
    public String getGraphicMediaUrl() {
        // When a thumbnail exists, the media URL itself is returned, not the thumbnail; without
        // one, the ":iphone" variant of the media URL is used. Returns null if both are empty.
        return !thumbnailUrl.equals("") ? mediaUrl : (!mediaUrl.equals("") ? mediaUrl + ":iphone" : null);
    }

    /**
     * Initiate the download of the media graphic of the stream shout item.
     */
    private void downloadGraphics() {
    	
        // Runs off the calling thread, and mediaUrl and thumbnailUrl must be set before start.
        Thread t = new Thread() {
            public void run() {
                // If there is an audio file, do not bother with downloading anything.
                if (!mediaUrl.contains(".m4a") && !mediaUrl.contains(".mp3")) {
                    if (!thumbnailUrl.equals("")) {
                        processMedia(context, mediaUrl);
                    } else if (!mediaUrl.equals("")) {
                        processMedia(context, mediaUrl + ":iphone");
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Create a new StreamItemShout from a JSONObject
     *
     * @param message the JSON representation of the stream shout item
     * @param context the current context
     * @return a new StreamItemShout object
     * @throws JSONException in the event of a malformed JSON object
     */
    public static StreamItemShout createFromJsonObject(JSONObject message, Context context) throws JSONException {
        // Throws JSONException when "detail" is missing or not an object, unlike the other card
        // types, which swallow errors.
        StreamItemShout item = new StreamItemShout(context, message.toString());

        JSONObject detail = message.getJSONObject("detail");
        item.setDateFromTimestamp(message.optLong("timestamp"));
        item.identifyingUuid = StreamItemShout.getItemIdFromJson(message);
        item.context = context;

        item.caption = detail.optString("caption");
        item.text = detail.optString("msg").trim();
        item.mediaUrl = detail.optString("media");
        item.avatarUrl = detail.optString("avatar");
        item.network = detail.optString("network");

        item.mediaUrl = detail.optString("media");
        item.videoUrl = detail.optString("video");
        item.userPublicKey = message.optString("userpublickey");
        item.endPoint = message.optString("endpointid");

        item.replyContext = detail.optString("replycontext");
        item.replyCaption = detail.optString("replycaption");
        item.thumbnailUrl = detail.optString("thumbnail");
        item.parentStreamUuid = message.optString("parentstreamuuid");
        item.streamUuid = message.optString("streamuuid");

        // Must come after every URL field and context are set, since the background thread reads
        // them.
        item.downloadGraphics(); // Kick off a thread to download the graphic.
        item.downloadAvatar();   // Request the avatar through the image cache.

        return item;
    }

    /**
     * Request an image through the image cache
     *
     * @param context  the active context
     * @param imageUrl the URL of the image
     */
    public void processMedia(Context context, String imageUrl) {
        if (imageUrl != null && !imageUrl.equals("")) {
        	ImageCache.getImageCache(context).getImage(imageUrl, new ImageCache.OnImageRetrievedCallback(){

				@Override
				public void onImageRetrieved(@Nullable Bitmap image) {
				}});
        }
    }

    /**
     * Process a media bitmap; currently returns it unchanged
     *
     * @param context     the active context
     * @param mediaImage  the original bitmap object
     * @return  a processed bitmap object
     */
    public static Bitmap processMedia(Context context, Bitmap mediaImage) {
        return mediaImage;
    }

    /**
     * Take an avatar bitmap from an already-downloaded object
     *
     * @param context     the active context
     * @param avatarImage the bitmap object of the avatar
     * @return the bitmap after processing
     */
    public static Bitmap processAvatar(Context context, Bitmap avatarImage) {
        return avatarImage;
    }

    /**
     * Load the avatar from the stream server
     *
     * @param context   the active context
     * @param avatarUrl the URL of the avatar
     * @return the bitmap object representing the avatar
     */
    public static Bitmap processAvatar(Context context, String avatarUrl) {
        Bitmap avatarImage;

        // Both an empty URL and a failed download end in the bundled person icon, so the result is
        // never null.
        if (avatarUrl == null || avatarUrl.equals("")) {
            avatarImage = BitmapFactory.decodeResource(context.getResources(),
            		R.drawable.ic_person_black_48dp);
        } else {
            avatarImage = HttpClientHelper.downloadImage(avatarUrl);
        }

        // If the download fails, fall back on the default person icon.
        if (avatarImage == null) {
            avatarImage = BitmapFactory.decodeResource(context.getResources(),
            		R.drawable.ic_person_black_48dp);
        }

        avatarImage = processAvatar(context, avatarImage);

        return avatarImage;
    }

    /**
     * Get the unique identifying ID of the stream item.
     *
     * @param message the JSON object of the stream item
     * @return the stream item's UUID
     */
    public static String getItemIdFromJson(JSONObject message) {
        return message.optString("streamuuid");
    }

}

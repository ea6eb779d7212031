package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.modules.Settings;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base card for one stream entry; subclasses are picked from the numeric "streamtypeid" in
 * processMessage.
 */
public class StreamItem {
    private static final String TAG = "StreamItem";
    public Bitmap image;
    public String imageUrl;
    public Date date;
    public long timestamp;
    public String text;
    public String parentStreamUuid;
    public String streamUuid;
    public String rawJson;
    public String identifyingUuid;
    public boolean firstDisplay;
    public boolean isFavorite;
    public boolean isDjChat;
    public String caption;

    /**
     * Kept so getTimeAgo can look up the localized minute and hour suffixes.
     */
    Context c;

    public StreamItem(Context context, String rawJson) {
        this.c = context;
        this.firstDisplay = true;
        this.rawJson = rawJson;
        this.parentStreamUuid = "";
    }

    /**
     * Only records the URL; nothing is fetched here, so image stays unset until a subclass fills
     * it.
     */
    public void downloadImage(final String url) {
        imageUrl = url;
    }

    /**
     * Expects seconds since the epoch, as getTimeAgo multiplies by 1000 to compare with
     * milliseconds.
     */
    public void setDateFromTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get the time since the stream was created as a human-readable string
     *
     * @return The time ago string
     */
    public String getTimeAgo() {
        long dtMill = new Date().getTime();

        // A timestamp in the future is clamped to now, so clock skew shows "0" minutes rather than
        // a negative age.
        if (this.timestamp*1000 > dtMill) {
            this.timestamp = new Date().getTime() / 1000;
        }

        String timeAgo = "";

        String minuteAbr = c.getString(R.string.min_abr);
        String hourAbr = c.getString(R.string.hour_abr);

        // Integer seconds difference divided by 60.0, e.g. 5400 seconds gives 90.0 minutes, shown
        // as "1" plus the hour suffix.
        double minutesAgo = (((new Date().getTime()) / 1000) - this.timestamp) / 60.0;

        // Only reachable if the clock moves backwards between the clamp above and this read.
        if (minutesAgo < 0.0) {
            timeAgo = "1" + minuteAbr;
        } else if (minutesAgo >= 60.0) {
            // Hours are truncated, so 119 minutes still reads as one hour.
            timeAgo = ((int) (minutesAgo / 60)) + hourAbr;
        } else if (minutesAgo < 60.0) {
            timeAgo = ((int) minutesAgo) + minuteAbr;
        }

        return timeAgo;
    }

    /**
     * Get the primary image associated with this stream card
     *
     * @return an image for sharing via an intent
     */
    public Bitmap getImageForSharing() {
        return image;
    }

    /**
     * Get the best string for this card type to be shared as text
     *
     * @return the text that will be shared for this stream card type
     */
    public String getShareText() {
        return text;
    }

    /**
     * Turns a "detail" value sent as a JSON-encoded string into a nested object, so every later
     * getJSONObject("detail") works. If "detail" is absent, optString gives an empty string and
     * the JSONObject constructor throws JSONException to the caller.
     */
    private static void fixDetail(JSONObject m) throws JSONException {
        if(m.optJSONObject("detail") == null) {
            final String detailString = m.optString("detail");
            JSONObject jo = new JSONObject(detailString);
            if (jo != null) {
                // The remove before put is not needed for correctness, since put already replaces
                // the value.
                m.remove("detail");
                m.put("detail", jo);
            }
        }
    }

    /**
     * Must map type ids to the same subclasses as processMessage so an item's id matches the one
     * it gets when it is built. An unknown or missing type gives null.
     */
    public static String getItemIdFromRawJson(JSONObject message) throws JSONException {
        fixDetail(message);
        String id = null;
        int messageType = 0;

        try {
            messageType = message.getInt("streamtypeid");
        } catch (Exception e) {}

        switch (messageType) {
            case 1:
                id = StreamItemAd.getItemIdFromJson(message);
                break;
            case 2:
                id = StreamItemSong.getItemIdFromJson(message);
                break;
            case 3:
                id = StreamItemShout.getItemIdFromJson(message);
                break;
            case 4:
                id = StreamItemShout.getItemIdFromJson(message);
                break;
            case 5:
                id = StreamItemNugget.getItemIdFromJson(message);
                break;
            case 6:
                id = StreamItemVote.getItemIdFromJson(message);
                break;
        }

        return id;
    }

    /**
     * Processes a JSONObject that represents a Stream Item into a subclass of StreamItem.
     *
     * @param context          The context in which the StreamItem will be created.
     * @param message          The JSONObject representing the Stream Item.
     * @param inhibitFavoriteDb If set to true, the item is marked as a favorite without checking the saved favorites.
     * @return A StreamItem containing the serialized JSON data in subclass form.
     * @throws JSONException In case of a failure when converting the JSONObject to the StreamItem, this exception will be thrown.
     */
    public static StreamItem processMessage(Context context, JSONObject message, boolean inhibitFavoriteDb) throws JSONException {
        // Runs before anything else so the create methods see "detail" as an object; this is the
        // only call here that can throw JSONException out.
        fixDetail(message);
        StreamItem returnItem = null;

        int messageType = 0;
        try{
            messageType = message.getInt("streamtypeid");
        }catch(Exception e){
            Log.d(TAG, "Failed to retrieve message type from message", e);
        }

        try {

            switch (messageType) {
                case 1: // AD
                    returnItem = StreamItemAd.createFromJsonObject(message, context);
                    break;

                case 2: // SONG
                    returnItem = StreamItemSong.createFromJsonObject(message, context);
                    break;
                case 3: // SHOUT
                    returnItem = StreamItemShout.createFromJsonObject(message, context);
                    break;
                case 4: // DJ CHAT
                    // Types 3 and 4 share the shout layout; only the flag marks the second as DJ
                    // chat.
                    returnItem = StreamItemShout.createFromJsonObject(message, context);
                    returnItem.isDjChat = true;
                    break;
                case 5: // NUGGET
                    returnItem = StreamItemNugget.createFromJsonObject(message, context);
                    break;
                case 6: // VOTE
                    returnItem = StreamItemVote.createFromJsonObject(message, context);
                    break;
                default:
                    /*
                     * For deleting the item.
                     */
                    if (message.optString("type").equals("deleteStream")) {
                        String uuidToDelete = message.optString("streamuuid");
                        StreamItem deleteItem = new StreamItemDelete(context, message.toString());
                        deleteItem.identifyingUuid = uuidToDelete;
                        returnItem = deleteItem;
                    }
                    break;
            }

            // The favorite flag is only set on a built item, and the delete placeholder gets it as
            // well.
            if (returnItem != null) {
                // If this is not processing from the favorites database, check whether this item is one of the entries.
                if (!inhibitFavoriteDb) {
                    returnItem.isFavorite = Settings.getCommotionSettings(context).isFavorite(returnItem);
                } else {
                    returnItem.isFavorite = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to process stream message", e);
        }

        return returnItem;
    }

    /**
     * Processes a JSONObject that represents a Stream Item into a subclass of StreamItem.
     *
     * @param context The context in which the StreamItem will be created.
     * @param message The JSONObject representing the Stream Item.
     * @return A StreamItem containing the serialized JSON data in subclass form.
     * @throws JSONException In case of a failure when converting the JSONObject to the StreamItem, this exception will be thrown.
     */
    public static StreamItem processMessage(Context context, JSONObject message) throws JSONException {
        return processMessage(context, message, false);
    }
}

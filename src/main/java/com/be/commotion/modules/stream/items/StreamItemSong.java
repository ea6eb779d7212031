/*
 * Turns a song stream message into a card, reading song fields from "detail" or, when that is
 * absent, from a root "song" object. The artwork is kept only as a URL here, and artworkBitmap
 * stays unset. getProcessedArtworkUrl rewrites that URL for a larger size. A bitmap decoded once
 * serves as shared placeholder artwork.
 */
package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.be.commotion.R;

import org.json.JSONObject;

public class StreamItemSong extends StreamItem {

    /**
     * Shared by every song card and filled lazily by getDefaultArtwork.
     */
    private static Bitmap sDefaultArtwork = null;

    public final static Bitmap getDefaultArtwork(Context context) {
        // Decodes the resource on the first call only; later calls reuse the same bitmap whatever
        // context they pass.
        if (sDefaultArtwork == null) {
            sDefaultArtwork = BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_album_art);
        }

        return sDefaultArtwork;
    }

    public Context context;
    public String songUuid;
    public String artist;
    public String songUrl;
    public int score;
    public String artworkUrl;
    public boolean isProcessingArtwork;
    public Bitmap artworkBitmap;

    public String getProcessedArtworkUrl() {
        return getProcessedArtworkUrl(false);
    }

    public String getProcessedArtworkUrl(boolean getLarge) {
        // Assumes createFromJsonObject set artworkUrl. For example, ".../100x100bb.jpg" becomes
        // ".../1200x1200bb.jpg" when getLarge is true, and an empty URL stays empty.
        return (artworkUrl.equals("")) ? "" : (getLarge ? artworkUrl.replace("100x100", "1200x1200") : artworkUrl);
    }

    @Override
    public Bitmap getImageForSharing() {
        return artworkBitmap;
    }

    @Override
    public String getShareText() {
        // For example, a title "Song" by artist "Band" gives "Song by Band".
        return text + " by " + artist;
    }

    public StreamItemSong(Context context, String rawJson) {
        super(context, rawJson);
    }

    public static StreamItemSong createFromJsonObject(JSONObject message, Context context) {
        StreamItemSong item = new StreamItemSong(context, message.toString());

        try {
            JSONObject detail = message.optJSONObject("detail");
            if (detail == null) {
                // the detail object wasn't retrieved, we'll try 'song' instead.
                detail = message.optJSONObject("song");
            }
            item.context = context;
            item.text = detail.optString("songtitle");
            item.setDateFromTimestamp(message.optLong("timestamp"));
            // The identity is the song uuid, unlike the card's streamUuid below.
            item.identifyingUuid = StreamItemSong.getItemIdFromJson(message);

            item.songUuid = detail.optString("songuuid");
            item.streamUuid = detail.optString("streamuuid");
            // optString yields "" for a missing key, so an empty value means "detail" had no
            // stream uuid and the root one is used.
            if (item.streamUuid.equals("")) {
                // try the streamuuid from the root object
                item.streamUuid = message.optString("streamuuid");
            }
            item.artist = detail.optString("songartist");
            item.songUrl = detail.optString("songitunespreview");
            item.score = detail.optInt("score");

            // grab the artwork URL
            item.artworkUrl = detail.optString("songartwork");

        } catch (Exception e) {
            Log.e("CommotionV2", "Non-fatal error", e);
        }

        return item;

    }

    public static String getItemIdFromJson(JSONObject message) {
        JSONObject detail = message.optJSONObject("detail");

        if (detail == null) {
            // the detail object wasn't retrieved, we'll try 'song' instead.
            detail = message.optJSONObject("song");
        }

        // Null rather than empty when neither object is present, so callers of
        // getItemIdFromRawJson can receive null.
        return (detail != null ? detail.optString("songuuid") : null);
    }
}

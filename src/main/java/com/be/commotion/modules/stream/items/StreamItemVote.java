package com.be.commotion.modules.stream.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.be.commotion.R;
import com.be.commotion.util.HttpClientHelper;

import java.util.Date;

import org.json.JSONObject;

public class StreamItemVote extends StreamItem {
    private static final String TAG = "StreamItemVote";
    private static final int AVATAR_RADIUS_PIXEL_SIZE = 20;
    public Context context;
    public String imageUrl;
    public String avatarUrl;
    public String songTitle;
    public String artist;
    public String userCaption;
    public Bitmap avatarImage;
    public Bitmap artworkImage;
    public int voteDirection;

    public StreamItemVote(Context context, String rawJson) {
        super(context, rawJson);
    }

    public static StreamItemVote createFromJsonObject(JSONObject message, Context context) {
        StreamItemVote item = new StreamItemVote(context, message.toString());

        try {
            // We want to use the json detail object. If we can't get the object from the detail, try to get the song object.
            JSONObject detail = message.optJSONObject("detail");
            if (detail == null) {
                detail = message.optJSONObject("song");
            }

            // Use the current time as the timestamp of the vote item.
            item.timestamp = new Date().getTime() / 1000;

            item.context = context;
            item.voteDirection = detail.optInt("voted");

            // Process the user's data.
            JSONObject user = detail.optJSONObject("user");
            if (user != null) {
                item.avatarUrl = user.optString("avatar");
                // Downloads synchronously while parsing, so the caller must be off the main
                // thread.
                item.avatarImage = processAvatar(context, item.avatarUrl);
                item.userCaption = user.optString("caption");
            }

            // Process the song's data.
            JSONObject song = detail.optJSONObject("song");
            if (song != null) {
                item.songTitle = song.optString("songtitle");
                item.artist = song.optString("songartist");
                item.imageUrl = song.optString("songartwork");
                // Matches getItemIdFromJson, so the two always give the same key, for example
                // "s1_g2".
                item.identifyingUuid = song.optString("streamuuid") + "_" + song.optString("songuuid");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to process vote item", e);
        }

        return item;
    }

    /**
     * Load the avatar, falling back on the default person icon, and clip it into a circle.
     */
    private static Bitmap processAvatar(Context context, String avatarUrl) {
        Bitmap avatarImage = null;

        if (avatarUrl == null || avatarUrl.equals("")) {
            avatarImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person_black_48dp);
        } else {
            avatarImage = HttpClientHelper.downloadImage(avatarUrl);
        }

        // If the download fails, fall back on ic_person_black_48dp.png.
        if (avatarImage == null) {
            avatarImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_person_black_48dp);
        }

        // Frame size is twice the avatar radius.
        int sizeWidth = AVATAR_RADIUS_PIXEL_SIZE * 2;

        // Preserve aspect ratio when scaling the width.
        float aspectRatio = avatarImage.getWidth() / (float) avatarImage.getHeight();
        int sizeHeight = (int) (sizeWidth * aspectRatio);

        // The width argument gets sizeHeight (40 times width/height) and the height gets 40, so a
        // 200x100 source becomes 80x40.
        avatarImage = Bitmap.createScaledBitmap(avatarImage, sizeHeight, sizeWidth, true);

        Bitmap clipped = Bitmap.createBitmap(AVATAR_RADIUS_PIXEL_SIZE * 2, AVATAR_RADIUS_PIXEL_SIZE * 2, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(avatarImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(shader);
        RectF rect = new RectF(0.0f, 0.0f, 2 * AVATAR_RADIUS_PIXEL_SIZE, 2 * AVATAR_RADIUS_PIXEL_SIZE);

        Canvas c = new Canvas(clipped);
        // The radius is one pixel under half the frame, so the antialiased edge is not cut off by
        // the bitmap bounds.
        c.drawCircle(AVATAR_RADIUS_PIXEL_SIZE, AVATAR_RADIUS_PIXEL_SIZE, AVATAR_RADIUS_PIXEL_SIZE - 1, paint);

        return clipped;
    }

    /**
     * Get the unique identifier for a vote card. This is a combination of the stream UUID and the song UUID.
     *
     * @param message The JSONObject storing the card data.
     * @return The unique identifier of a stream card.
     */
    public static String getItemIdFromJson(JSONObject message) {
        String id = null;
        JSONObject detail = message.optJSONObject("detail");

        if (detail == null) {
            // the detail object wasn't retrieved, we'll try 'song' instead.
            detail = message.optJSONObject("song");
        }

        // Throws NullPointerException when neither "detail" nor "song" is an object.
        final JSONObject song = detail.optJSONObject("song");
        if (song != null) {
            id = song.optString("streamuuid") + "_" + song.optString("songuuid");
        }

        return id;
    }
}

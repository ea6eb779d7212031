/*
 * Binds a vote row showing which user liked or disliked which song, with the user's avatar and the
 * song artwork. Artwork arrives asynchronously through ImageCache and is rounded before being set.
 */
package com.be.commotion.modules.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemVote;
import com.be.commotion.util.ImageUtility;

public class VoteViewHolder extends StreamViewHolder {
    public TextView tvArtist;
    public TextView tvUser;
    public TextView tvLikeWord;
    public ImageView ivAvatar;
    public ImageView ivSongArtwork;

    public VoteViewHolder(Context context) {
        super(context);
    }

    public void setContent(StreamItem item) {
        if (streamItem == item)
            return; // Item hasn't changed

        streamItem = item;
        final StreamItemVote voteItem = (StreamItemVote) item;

        // Cleared so the previous row's artwork does not show while the new one loads.
        ivSongArtwork.setImageBitmap(null);
        tvUser.setText(voteItem.userCaption);
        // Any positive direction is a like shown in green; zero or negative shows dislike in red.
        if (voteItem.voteDirection > 0) {
            tvLikeWord.setText(R.string.vote_like);
            tvLikeWord.setTextColor(Color.argb(255,107,215,0));
        } else {
            tvLikeWord.setText(R.string.vote_dislike);
            tvLikeWord.setTextColor(Color.RED);
        }
        // Any exception from setting the avatar is swallowed, leaving the view as it was.
        try {
            ivAvatar.setImageBitmap(voteItem.avatarImage);
        } catch (Exception e) {
            // No-op
        }

        tvArtist.setText(voteItem.songTitle + " by " + voteItem.artist);

        // Captured so a late image is not drawn on a row since recycled for another item.
        final int itemPosition = position;
        ImageCache.getImageCache(context).getImage(voteItem.imageUrl, new ImageCache.OnImageRetrievedCallback() {
            @Override
            public void onImageRetrieved(Bitmap image) {
                // Rounding runs before the position check, so it is done even when the result is
                // then dropped.
                image = ImageUtility.getRoundedBitmap(context, image, 6, 40, 40,true,true,true,true);
                if (itemPosition == position) // Don't attempt to redraw old items
                    ivSongArtwork.setImageBitmap(image);
            }
        });
    }
}

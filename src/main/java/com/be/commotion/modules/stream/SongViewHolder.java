/*
 * Binds a song row with artist, title, time label and blurred album art, and opens
 * DetailSongActivity on tap. Artwork loads through ImageCache with a default fallback bitmap, and
 * the position captured at bind keeps a late result off a row that has since been reused. With no
 * artwork URL, a bundled placeholder image is shown instead.
 */
package com.be.commotion.modules.stream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.ui.DetailSongActivity;

public class SongViewHolder extends StreamViewHolder {
    public TextView artist;
    public TextView songName;
    public ImageView albumImageBlurred;
    public RelativeLayout mainContent;

    public SongViewHolder(Context context) {
        super(context);
    }

    public void setContent(StreamItem item) {
        // The same instance means nothing to redo; any other item is rebound in full.
        if (streamItem == item)
            return; // Item hasn't changed

        streamItem = item;
        final StreamItemSong songItem = (StreamItemSong) item;

        artist.setText(songItem.artist);
        songName.setText(songItem.text);

        if (timeAgo != null) {
            timeAgo.setText(item.getTimeAgo());
        }

        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });

        String processedArtworkUrl = songItem.getProcessedArtworkUrl();
        // Cleared first so the previous song's art does not linger on a reused row while loading.
        albumImageBlurred.setImageBitmap(null);
        if (processedArtworkUrl != null && !processedArtworkUrl.isEmpty()) {
            final int itemPosition = position;
            // The default artwork is passed in as the fallback, and the callback may receive null.
            ImageCache.getImageCache(context).getImage(processedArtworkUrl, StreamItemSong.getDefaultArtwork(context), new ImageCache.OnImageRetrievedCallback() {
                @Override
                public void onImageRetrieved(@Nullable Bitmap image) {
                    if (position == itemPosition) // Don't attempt to redraw old items
                        albumImageBlurred.setImageBitmap(image);
                }
            });
        }
        // No artwork available
        else {
            albumImageBlurred.setImageResource(R.drawable.missing_album_art);
        }
    }


    private void handleClick() {
        Intent i = new Intent(context, DetailSongActivity.class);
        // The item is handed over through a static field, not an extra, and the cast requires the
        // bound item to be a song.
        DetailSongActivity.item = (StreamItemSong) streamItem;
        context.startActivity(i);
    }
}

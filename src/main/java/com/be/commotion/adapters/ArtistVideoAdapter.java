/*
 * Turns VideoItem entries into list rows from the cell_artist_videos layout, showing a title and a
 * 50 by 50 thumbnail downloaded through HttpClientHelper. The stored Context is cast to Activity
 * when a download completes, so the adapter must be built with an Activity. Passed-in views are
 * reused, and the ImageView tag marks which item a recycled row now belongs to, so a slower, older
 * download cannot overwrite the thumbnail of the item the row shows now.
 */
package com.be.commotion.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.util.HttpClientHelper;

public class ArtistVideoAdapter extends ArrayAdapter<ArtistVideoAdapter.VideoItem> {

    private LayoutInflater inflater;
    private Context context;

    public ArtistVideoAdapter(Context c) {
        // No row layout id is given to ArrayAdapter, since getView inflates cell_artist_videos
        // itself.
        super(c, 0);
        this.context = c;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }

        final VideoItem item = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_artist_videos, null);
        }

        final TextView tvTitle = (TextView) convertView.findViewById(R.id.tvVideoText);
        final ImageView ivImage = (ImageView) convertView.findViewById(R.id.ivVideoThumb);

        tvTitle.setText(item.title);

        // The bitmap arrives off the UI thread and is posted back through the Activity before it
        // is set, only if the row still shows this item.
        ivImage.setTag(item);
        HttpClientHelper.downloadImageAsync(item.imageUrl, 50, 50, new HttpClientHelper.IDownloadImage() {
            @Override
            public void imageDownloaded(final Bitmap image) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ivImage.getTag() == item)
                            ivImage.setImageBitmap(image);
                    }
                });
            }
        });

        return convertView;
    }


    /**
     * Row data; videoUrl is carried along and not read here.
     */
    public static class VideoItem {
        public String imageUrl;
        public String title;
        public String videoUrl;
    }
}

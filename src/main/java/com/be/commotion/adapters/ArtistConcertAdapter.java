/*
 * Turns ConcertItem entries into list rows built from the cell_artist_concerts layout, filling two
 * text views and a thumbnail that HttpClientHelper downloads at 50 by 50. The constructor stores
 * the Context, and getView later casts it to Activity to post bitmaps back, so the adapter must be
 * created with an Activity. Rows are recycled: a passed-in view is reused and its fields
 * overwritten, and the ImageView tag records which item the row currently shows.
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

public class ArtistConcertAdapter extends ArrayAdapter<ArtistConcertAdapter.ConcertItem> {

    private LayoutInflater inflater;
    private Context context;

    public ArtistConcertAdapter(Context c) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default text view row.
        super(c, 0);
        this.context = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is created on the first call and kept for later rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }

        final ConcertItem item = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_artist_concerts, null);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvNotificationText);
        TextView tvSubText = (TextView) convertView.findViewById(R.id.tvNotificationSubtext);
        final ImageView ivScaledImage = (ImageView) convertView.findViewById(R.id.ivConcertThumb);

        tvTitle.setText(item.title);
        tvSubText.setText(item.subText);

        // The download finishes on another thread; the bitmap is posted back to the UI thread
        // before touching the ImageView, and set only if the row still shows this item.
        ivScaledImage.setTag(item);
        HttpClientHelper.downloadImageAsync(item.imageUrl, 50, 50, new HttpClientHelper.IDownloadImage() {
            @Override
            public void imageDownloaded(final Bitmap image) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ivScaledImage.getTag() == item)
                            ivScaledImage.setImageBitmap(image);
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Plain data holder for one row; eventUrl is carried but not read by this adapter.
     */
    public static class ConcertItem {
        public String imageUrl;
        public String title;
        public String subText;
        public String eventUrl;
    }
}

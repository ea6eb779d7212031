/*
 * Renders a mixed stream of StreamItem objects, choosing one of four row layouts by each item's
 * exact runtime class and handing content binding to a StreamViewHolder subclass stored in the
 * row's tag. getItemViewType and getViewTypeCount let the ListView recycle a view only into rows
 * of the same type, so the tag cast in getView finds a matching holder. itemExists and
 * getInsertPosition support adding items without duplicates in newest-first timestamp order.
 */
package com.be.commotion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.stream.AdViewHolder;
import com.be.commotion.modules.stream.ShoutViewHolder;
import com.be.commotion.modules.stream.SongViewHolder;
import com.be.commotion.modules.stream.StreamViewHolder;
import com.be.commotion.modules.stream.VoteViewHolder;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;

public class StreamListAdapter extends ArrayAdapter<StreamItem> {
    private final static String TAG = "StreamListAdapter";

    private LayoutInflater inflater;
    private Context context;

    private static final int TYPE_SHOUT = 0;
    private static final int TYPE_AD = 1;
    private static final int TYPE_SONG = 2;
    private static final int TYPE_VOTE = 3;

    private static final int TYPE_COUNT = 4;

    public StreamListAdapter(Context c) {
        super(c, 0);
        this.context = c;
    }

    /**
     * Linear scan comparing identifyingUuid with equals; every stored item needs a non-null
     * identifyingUuid, and the cost grows with the list size.
     */
    public boolean itemExists(StreamItem item) {

        boolean itemExists = false;

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).identifyingUuid.equals(item.identifyingUuid)) {
                itemExists = true;
                break;
            }
        }

        return itemExists;
    }

    // First position whose item is not newer than the new one, or -1 if none
    public int getInsertPosition(StreamItem newItem) {
        // Holds the adapter's monitor during the scan, excluding other code that synchronizes on
        // this adapter.
        synchronized (this) {

            int pos = -1;
            for (int i = 0; i < getCount(); i++) {
                StreamItem existingItem = getItem(i);

                // Relies on the list being sorted by descending timestamp. Example: existing
                // timestamps 30, 20, 10 and a new item at 20 give position 1, ahead of the
                // existing 20; a new item at 5 matches nothing and yields -1.
                if (newItem.timestamp >= existingItem.timestamp) {
                    pos = i;
                    break;
                }
            }

            return pos;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }

        // The type decides which layout and holder are built, and only when no recycled view is
        // supplied.
        final int viewType = getItemViewType(position);
        final StreamItem item = getItem(position);
        StreamViewHolder viewHolder;

        // A fresh row: inflate the layout for the type, create the matching holder and wire its
        // view fields once, so later binds skip findViewById.
        if (convertView == null) {

            switch (viewType) {
                case TYPE_AD:
                    convertView = inflater.inflate(R.layout.cell_stream_ad, null);
                    viewHolder = new AdViewHolder(context);
                    ((AdViewHolder) viewHolder).adTitle = (TextView) convertView.findViewById(R.id.saCaption);
                    ((AdViewHolder) viewHolder).adText = (TextView) convertView.findViewById(R.id.saText);
                    ((AdViewHolder) viewHolder).adImage = (ImageView) convertView.findViewById(R.id.saAdImage);

                    ((AdViewHolder) viewHolder).rootView = convertView.findViewById(R.id.saMainContent);

                    break;
                case TYPE_SONG:
                    convertView = inflater.inflate(R.layout.cell_stream_song, null);
                    viewHolder = new SongViewHolder(context);
                    ((SongViewHolder) viewHolder).mainContent = (RelativeLayout) convertView.findViewById(R.id.ssoMainContent);
                    ((SongViewHolder) viewHolder).artist = (TextView) convertView.findViewById(R.id.ssoCaption);
                    ((SongViewHolder) viewHolder).songName = (TextView) convertView.findViewById(R.id.ssoText);
                    ((SongViewHolder) viewHolder).albumImageBlurred = (ImageView) convertView.findViewById(R.id.ssoAlbumArtBlurred);
                    ((SongViewHolder) viewHolder).timeAgo = (TextView) convertView.findViewById(R.id.ssoTimeAgo);
                    break;
                case TYPE_SHOUT:
                    convertView = inflater.inflate(R.layout.cell_stream_shout, null);
                    viewHolder = new ShoutViewHolder(context);
                    ((ShoutViewHolder) viewHolder).caption = (TextView) convertView.findViewById(R.id.ssCaption);
                    ((ShoutViewHolder) viewHolder).text = (TextView) convertView.findViewById(R.id.ssText);
                    ((ShoutViewHolder) viewHolder).avatar = (ImageView) convertView.findViewById(R.id.ssAvatar);
                    ((ShoutViewHolder) viewHolder).networkText = (TextView) convertView.findViewById(R.id.ssNetworkText);
                    ((ShoutViewHolder) viewHolder).mainContentArea = (RelativeLayout) convertView.findViewById(R.id.shout_content_holder);
                    ((ShoutViewHolder) viewHolder).mediaHolder = (RelativeLayout) convertView.findViewById(R.id.ssMediaHolder);
                    ((ShoutViewHolder) viewHolder).attachedMediaImage = (ImageView) convertView.findViewById(R.id.ssAttachedMedia);
                    ((ShoutViewHolder) viewHolder).attachedAudioImageHolder = (FrameLayout) convertView.findViewById(R.id.ssAttachedAudioHolder);
                    ((ShoutViewHolder) viewHolder).attachedAudioImageButton = (LinearLayout) convertView.findViewById(R.id.ssAttachedAudio);
                    // timeAgo is declared on StreamViewHolder itself, so it is set without the
                    // cast.
                    viewHolder.timeAgo = (TextView) convertView.findViewById(R.id.ssTimeAgo);
                    break;
                case TYPE_VOTE:
                    viewHolder = new VoteViewHolder(context);
                    convertView = inflater.inflate(R.layout.cell_stream_vote, null);
                    ((VoteViewHolder) viewHolder).ivAvatar = (ImageView) convertView.findViewById(R.id.ssAvatar);
                    ((VoteViewHolder) viewHolder).tvUser = (TextView) convertView.findViewById(R.id.tvVoteUser);
                    ((VoteViewHolder) viewHolder).tvLikeWord = (TextView) convertView.findViewById(R.id.tvVoteLikeWord);
                    ((VoteViewHolder) viewHolder).ivSongArtwork = (ImageView) convertView.findViewById(R.id.ivVoteSongArtwork);
                    ((VoteViewHolder) viewHolder).tvArtist = (TextView) convertView.findViewById(R.id.tvVoteArtist);

                    break;
                // getItemViewType only ever returns the four types above, so getView does not
                // reach this branch.
                default:
                    viewHolder = new ShoutViewHolder(context);
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_stream_shout, null);
                    break;
            }

            convertView.setTag(viewHolder);

        } else {
            // Recycled row: the holder stored in the tag is reused, and it matches viewType
            // because the ListView hands back only views of the same type.
            viewHolder = (StreamViewHolder) convertView.getTag();
        }

        // The position is stored on the holder before setContent binds the item into the wired
        // views.
        viewHolder.position = position;
        viewHolder.setContent(item);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Compares exact classes, so subclasses of these three item types, and any other
        // StreamItem, map to TYPE_VOTE. Example: a StreamItemSong gives 2; any other unlisted
        // class gives 3.
        Class clazz = getItem(position).getClass();
        if (clazz == StreamItemShout.class)
            return TYPE_SHOUT;
        if (clazz == StreamItemAd.class)
            return TYPE_AD;
        if (clazz == StreamItemSong.class)
            return TYPE_SONG;
        return TYPE_VOTE;
    }

    /**
     * Must equal the number of TYPE constants, since each value getItemViewType returns has to lie
     * between 0 and this count minus one.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }
}

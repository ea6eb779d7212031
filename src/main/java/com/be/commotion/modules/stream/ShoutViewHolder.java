/*
 * Binds a social shout row: avatar, caption, text, a network label, a background color chosen by
 * network, and an optional image or tap-to-load audio clip. Images load asynchronously through
 * ImageCache, and each callback compares the position captured at bind with the holder's current
 * position, so late results are dropped once the row is reused. Because rows are recycled, every
 * bind first resets media visibility and removes any audio fragment left from the previous item.
 * Taps on the body open DetailShoutActivity with the shout's raw JSON, and a tap on the avatar
 * opens ProfileActivity through static fields.
 */
package com.be.commotion.modules.stream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.ui.AudioClipFragment;
import com.be.commotion.ui.DetailShoutActivity;
import com.be.commotion.ui.ImageViewActivity;
import com.be.commotion.ui.ProfileActivity;

import java.util.Locale;

/**
 * The context must be an AppCompatActivity, since audio fragments are added and removed through
 * its support fragment manager, and all public view fields must be set before setContent.
 */
public class ShoutViewHolder extends StreamViewHolder {
    public TextView caption;
    public TextView text;
    public RelativeLayout mainContentArea;
    public ImageView avatar;
    public RelativeLayout mediaHolder;
    public FrameLayout attachedAudioImageHolder;
    public ImageView attachedMediaImage;
    public LinearLayout attachedAudioImageButton;
    public TextView networkText;

    /**
     * Fragment added on the most recent audio tap, held so the next bind can remove it; null until
     * an audio shout is tapped.
     */
    private AudioClipFragment mAudioClipFragment;

    public ShoutViewHolder(Context context) {
        super(context);
    }

    public void setContent(StreamItem item) {
        // Identity check: rebinding the same instance leaves views and listeners as they are,
        // while a different object with equal content is bound in full.
        if (streamItem == item)
            return; // Item hasn't changed


        streamItem = item;
        final StreamItemShout shoutItem = (StreamItemShout) item;
        // Background colors come from the station the settings currently mark as selected.
        Station station = StationManager.getDefaultManager(context).getStation(Settings.getCommotionSettings(context).getCurrentStationKey());
        // Snapshot of position for the image callbacks below, compared later against the live
        // field.
        final int itemPosition = position;

        // Reset to the default icon before the async load, so a reused row does not show the
        // previous user's avatar while the new one downloads.
        avatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_person_black_48dp));
        if (shoutItem.avatarUrl != null && !shoutItem.avatarUrl.isEmpty()) {
            ImageCache.getImageCache(context).getImage(shoutItem.avatarUrl, new ImageCache.OnImageRetrievedCallback() {
                @Override
                public void onImageRetrieved(Bitmap image) {
                    if (itemPosition == position) // Don't attempt to redraw old items
                        avatar.setImageBitmap(image);
                }
            });
        } else {
            avatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_person_black_48dp));
        }

        caption.setText(shoutItem.caption);
        text.setText(shoutItem.text);

        int color;
        // Network picks the color: twitter, facebook, instagram and sms each have their own.
        // isDjChat is checked only for another non-null network, so a null network gets the shout
        // color even for DJ chat. Example: network "android" with isDjChat true gives the DJ
        // color.
        if (shoutItem.network != null) {
            if (shoutItem.network.equals("twitter")) {
                color = station.getStreamTwitterColor();
            } else if (shoutItem.network.equals("facebook")) {
                color = station.getStreamFacebookColor();
            } else if (shoutItem.network.equals("instagram")) {
                color = station.getStreamInstagramColor();
            } else if (shoutItem.network.equals("sms")) {
                color = station.getStreamSmsColor();
                // An SMS shout with no caption, or the literal text "null", shows "Mobile user"
                // instead, overriding the caption set above.
                if (shoutItem.caption == null || shoutItem.caption.equals("null")) {
                    caption.setText("Mobile user");
                }
            } else if (shoutItem.isDjChat) {
                color = station.getStreamDJColor();
            } else {
                color = station.getStreamShoutColor();
            }
        } else {
            color = station.getStreamShoutColor();
        }

        // Built from the via string resource, a space, then the display name from getNetworkName.
        networkText.setText(String.format(Locale.getDefault(),"%s %s", context.getText(R.string.via), getNetworkName(shoutItem.network)));

        if (mainContentArea != null) {
            mainContentArea.setBackgroundColor(color);
        }

        if (timeAgo != null) {
            timeAgo.setText(item.getTimeAgo());
        }

        // item.text must be non-null here; an empty string hides the text view.
        if (item.text.isEmpty()) {
            // There is no room for the text box
            text.setVisibility(View.GONE);
        } else {
            // Make sure that this view is displayed (potentially swap old views back in)
            text.setVisibility(View.VISIBLE);
        }

        // Hide any attached media - It will be shown later if it's actually supposed to be used
        // (This is necessary for media type to switch during a recycle)
        mediaHolder.setVisibility(View.VISIBLE);
        attachedMediaImage.setVisibility(View.GONE);
        attachedAudioImageButton.setVisibility(View.GONE);
        if (mAudioClipFragment != null) {
            // Any fragment from an earlier audio bind is removed first so a recycled row does
            // not keep playing or showing old audio, whatever media the new shout has.
            AppCompatActivity parentAct = (AppCompatActivity) context;
            parentAct.getSupportFragmentManager().beginTransaction().remove(mAudioClipFragment).commit();
            mAudioClipFragment = null;
        }

        // An image is shown only when there is a graphic and no audio; audio wins when both are
        // present.
        if (shoutItem.hasMediaGraphic() && !shoutItem.hasMediaAudio()) {
            // Use image
            attachedMediaImage.setImageDrawable(new ColorDrawable(Color.BLACK));
            // Shows black until the bitmap arrives; the position check drops the bitmap if the row
            // has been rebound.
            ImageCache.getImageCache(context).getImage(shoutItem.getGraphicMediaUrl(), new ImageCache.OnImageRetrievedCallback() {
                @Override
                public void onImageRetrieved(Bitmap image) {
                    if (itemPosition == position) // Don't attempt to redraw old items
                        attachedMediaImage.setImageBitmap(image);
                }
            });
            // Opens the full viewer with the graphic URL and the shout's videoUrl as extras.
            attachedMediaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, ImageViewActivity.class);
                    i.putExtra(ImageViewActivity.EXTRA_IMAGE_URL, shoutItem.getGraphicMediaUrl());
                    i.putExtra(ImageViewActivity.EXTRA_VIDEO_URL, shoutItem.videoUrl);
                    context.startActivity(i);
                }
            });
            attachedMediaImage.setVisibility(View.VISIBLE);
        } else if (shoutItem.hasMediaAudio()) {
            // Swap in an AudioClipFragment
            // A fresh id per bind gives the fragment transaction a unique container, since many
            // rows share the same layout id.
            attachedAudioImageHolder.setId(View.generateViewId());
            // Captured as final so the click closure adds the fragment to this bind's container
            // id.
            final int id = attachedAudioImageHolder.getId();
            // The placeholder is re-enabled and shown because an earlier tap on this reused row
            // hid it.
            final View attachedPlaceholder = attachedAudioImageHolder.findViewById(R.id.ssAttachedAudioPlaceholder);
            attachedPlaceholder.setEnabled(true);
            attachedPlaceholder.setVisibility(View.VISIBLE);
            // Nothing is loaded until the tap, which builds an AudioClipFragment from the shout's
            // mediaUrl with a black icon color.
            attachedAudioImageHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View placeholder = v.findViewById(R.id.ssAttachedAudioPlaceholder);
                    // Launch clip
                    Bundle audioClipBundle = new Bundle();
                    audioClipBundle.putString(AudioClipFragment.AUDIO_CLIP_MEDIA_SOURCE, shoutItem.mediaUrl);
                    audioClipBundle.putInt(AudioClipFragment.AUDIO_CLIP_ICON_COLOR, Color.BLACK);
                    mAudioClipFragment = new AudioClipFragment();
                    mAudioClipFragment.setArguments(audioClipBundle);
                    mAudioClipFragment.setPlayOnRun(true);
                    mAudioClipFragment.setDrawableStart(ContextCompat.getDrawable(context, R.drawable.ic_play_circle_filled_black_48dp));
                    mAudioClipFragment.setDrawableStop(ContextCompat.getDrawable(context, R.drawable.ic_pause_white_48dp));
                    AppCompatActivity parentAct = (AppCompatActivity) context;
                    // Added into the generated container and kept in mAudioClipFragment so the
                    // next bind removes it.
                    parentAct.getSupportFragmentManager().beginTransaction().add(id, mAudioClipFragment).commit();
                    // The listener is cleared so a second tap cannot add another fragment on top;
                    // the placeholder becomes invisible but keeps its space.
                    v.setOnClickListener(null);
                    placeholder.setVisibility(View.INVISIBLE);
                }
            });
            attachedAudioImageButton.setVisibility(View.VISIBLE);

        } else {
            // Hide media view
            mediaHolder.setVisibility(View.GONE);
        }

        avatar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ProfileActivity.class);
                // ProfileActivity receives the user through static fields set just before launch,
                // not intent extras, so each launch overwrites the previous values.
                ProfileActivity.publicKey =   shoutItem.userPublicKey;
                ProfileActivity.endpointId = shoutItem.endPoint;
                context.startActivity(i);
            }
        });


        // One handler is shared by four views, so a tap anywhere on the row body opens the detail
        // screen.
        View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        };
        mainContentArea.setOnClickListener(clickHandler);
        text.setOnClickListener(clickHandler);
        caption.setOnClickListener(clickHandler);
        timeAgo.setOnClickListener(clickHandler);
    }

    /**
     * Maps raw network keys to display names, e.g. "facebook" to "Facebook" and "" to "DJ";
     * unlisted keys such as "sms", and null, are returned unchanged.
     */
    private String getNetworkName(String incomingNetwork){
        String outgoingNetwork = incomingNetwork;
        if (incomingNetwork != null) {
            if (incomingNetwork.equals("ios")) {
                outgoingNetwork = "IOS";
            } else if (incomingNetwork.equals("android")) {
                outgoingNetwork = "Android";
            } else if (incomingNetwork.equals("")) {
                outgoingNetwork = "DJ";
            } else if (incomingNetwork.equals("twitter")) {
                outgoingNetwork = "Twitter";
            } else if (incomingNetwork.equals("facebook")) {
                outgoingNetwork = "Facebook";
            } else if (incomingNetwork.equals("instagram")) {
                outgoingNetwork = "Instagram";
            }
        }
        return outgoingNetwork;
    }

    /**
     * Uses streamItem from the latest bind. A non-empty parentStreamUuid marks a reply and adds
     * the parent id; null or empty leaves that extra out.
     */
    private void handleClick() {
        Intent detailShoutActivityIntent = new Intent(context, DetailShoutActivity.class);
        detailShoutActivityIntent.putExtra(DetailShoutActivity.SHOUT_EXTRA, streamItem.rawJson );
        if (!(streamItem.parentStreamUuid == null || streamItem.parentStreamUuid.isEmpty())) {
            // This is a reply being clicked
            detailShoutActivityIntent.putExtra(DetailShoutActivity.SHOUT_REPLY_TO_EXTRA, streamItem.parentStreamUuid);
        }
        context.startActivity(detailShoutActivityIntent);
    }
}

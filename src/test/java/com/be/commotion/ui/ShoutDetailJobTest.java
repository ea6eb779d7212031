/*
 * Robolectric tests for the shout detail screen and the audio clip player it hosts. `post` seeds
 * the stub server with other listeners' messages through the Android wall form. `tapRow` starts
 * the app, finds that message's stream row and builds the detail activity the tap starts. The
 * tests cover the following: a reply shows its parent and plays its clip, including pausing on a
 * brief loss of audio focus; a stream row drops its clip when it is recycled; a clip that can't
 * play shows an error; and a shout's replies, image viewer, author profile and reply composer
 * work.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.HttpStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;

public class ShoutDetailJobTest extends AppTestBase {

    /** Another listener's post on the Android wall; returns the stored message. */
    private JSONObject post(String userKey, String msg, JSONObject replyTo, String photoUrl, byte[] audio) throws Exception {
        // The form goes to the "stubfm_droid" message endpoint under the server's core URL, as a
        // post from the given user key.
        HttpStream http = new HttpStream(null, server.coreUrl() + "stubfm_droid/message/core");
        http.writeFormField("userkey", userKey, false);
        http.writeFormField("msg", msg, true);
        // The reply fields are copied from the parent's stored JSON: its id, and the caption and
        // message from its `detail`.
        if (replyTo != null) {
            http.writeFormField("replyid", replyTo.getString("streamuuid"), false);
            http.writeFormField("replycaption", replyTo.getJSONObject("detail").getString("caption"), true);
            http.writeFormField("replycontext", replyTo.getJSONObject("detail").getString("msg"), true);
        }
        if (photoUrl != null) http.writeFormField("photoUrl", photoUrl, false);
        // The audio goes as a multipart file part named "audio", so the server stores it and
        // returns a media URL.
        if (audio != null) http.writeFile("audio", "audio.m4a", new ByteArrayInputStream(audio));
        // The response's "stream" array holds the stored message at index 0, including its
        // server-assigned `streamuuid`.
        return new JSONObject(http.execute()).getJSONArray("stream").getJSONObject(0);
    }

    /** Taps the stream row of the message and opens the detail screen it starts. */
    private DetailShoutActivity tapRow(JSONObject message) throws Exception {
        MainActivity main = startApp().get();
        // The stream fragment is reached through its static `currentInstance`, which the app start
        // just set.
        StreamFragment stream = StreamFragment.currentInstance;
        // The stream loads asynchronously, so rows exist only after the adapter fills.
        waitFor("the stream", () -> !stream.adapter.isEmpty());
        for (int i = 0; i < stream.adapter.getCount(); i++) {
            // Rows are matched by `identifyingUuid`, and every matching row's text is clicked. The
            // detail activity is then built from the one intent `nextStarted` returns.
            if (message.getString("streamuuid").equals(stream.adapter.getItem(i).identifyingUuid)) {
                stream.adapter.getView(i, null, stream.history).findViewById(R.id.ssText).performClick();
            }
        }
        return Robolectric.buildActivity(DetailShoutActivity.class, nextStarted(main)).setup().get();
    }

    /**
     * Reads the text of the TextView with the given id inside `in`, searching only that subtree.
     */
    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    @Test
    public void replyShowsItsParentAndPlaysItsClip() throws Exception {
        JSONObject shout = post("seed-sam-userkey", "Who is on tonight?", null, null, null);
        JSONObject reply = post("seed-dj-userkey", "Me! Listen:", shout, null, "m4a".getBytes());
        // The server's stored `media` URL is the source the clip player will open, so its media
        // info is registered under that exact string, here for 3000 ms.
        String clip = reply.getJSONObject("detail").getString("media");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));

        DetailShoutActivity detail = tapRow(reply);
        View subject = detail.findViewById(R.id.detail_shout_subject), parent = detail.findViewById(R.id.detail_shout_reply_to);
        // The caption shows the poster's display name rather than the user key.
        assertEquals("DJ Nova", text(subject, R.id.ssCaption));
        // The parent shout is fetched after the screen opens, so the test waits for its view to
        // become visible.
        waitFor("the parent shout", () -> parent.getVisibility() == View.VISIBLE);
        assertEquals("Who is on tonight?", text(parent, R.id.ssText));

        subject.findViewById(R.id.ssAttachedAudioPlaceholder).performClick();
        // Playing is confirmed by polling the fragment manager for an `AudioClipFragment` whose
        // private player reports that it is playing.
        waitFor("the clip playing", () -> detail.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f instanceof AudioClipFragment && ((MediaPlayer) ReflectionHelpers.getField(f, "mMediaPlayer")).isPlaying()));

        // Another app takes the audio focus for a moment: the clip pauses, and its start control resumes it.
        Fragment fragment = detail.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AudioClipFragment).findFirst().get();
        MediaPlayer player = ReflectionHelpers.getField(fragment, "mMediaPlayer");
        // The fragment's own audio focus listener is taken from the last focus request and told
        // the loss is transient.
        shadowOf((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        // After the focus loss the clip stays paused until its start control is pressed.
        fragment.getView().findViewById(R.id.audio_clip_control_start).performClick();
        assertTrue(player.isPlaying());

        // The reply's stream row plays its clip too; recycled for the text-only shout, the row drops the clip.
        StreamFragment stream = StreamFragment.currentInstance;
        // The reply was posted last, so it heads the stream at position 0.
        assertEquals(reply.getString("streamuuid"), stream.adapter.getItem(0).identifyingUuid);
        View row = stream.history.getChildAt(0);
        ((ViewGroup) row.findViewById(R.id.ssAttachedAudio)).getChildAt(0).performClick();
        FragmentManager fragments = stream.getActivity().getSupportFragmentManager();
        waitFor("the clip in the stream", () -> fragments.getFragments().stream().anyMatch(f -> f instanceof AudioClipFragment));
        // The loop finds the adapter position of the text-only shout. Passing the reply's row as
        // the convert view then rebinds that row to the shout.
        int text = 0;
        while (!shout.getString("streamuuid").equals(stream.adapter.getItem(text).identifyingUuid)) text++;
        stream.adapter.getView(text, row, stream.history);
        // Rebinding the row to a message without audio removes the clip fragment it had added.
        waitFor("the clip dropped", () -> fragments.getFragments().stream().noneMatch(f -> f instanceof AudioClipFragment));
    }

    @Test
    public void clipThatCannotPlayShowsItsErrorAndWaitsForAPress() throws Exception {
        JSONObject shout = post("seed-dj-userkey", "A clip in an odd format", null, null, "m4a".getBytes());
        ShadowMediaPlayer.MediaInfo unplayable = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // An unsupported-format error is scheduled 1 ms into playback of the 3000 ms clip, so
        // playback starts and then fails.
        unplayable.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shout.getJSONObject("detail").getString("media")), unplayable);

        DetailShoutActivity detail = tapRow(shout);
        detail.findViewById(R.id.detail_shout_subject).findViewById(R.id.ssAttachedAudioPlaceholder).performClick();
        waitFor("the error", () -> "Error occurred during playback".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the clip returns to its start control and waits for another press
        // instead of retrying.
        waitFor("the start control", () -> detail.findViewById(R.id.audio_clip_control_start).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shoutShowsRepliesOpensImageAndAuthorProfileAndTakesAReply() throws Exception {
        String photo = server.baseUrl() + "/img/photo-sunset.png";
        JSONObject shout = post("seed-sam-userkey", "Sunset from the studio", null, photo, null);
        JSONObject reply = post("seed-dj-userkey", "Beautiful!", shout, null, null);

        DetailShoutActivity detail = tapRow(shout);
        ListView replies = detail.findViewById(R.id.detail_shout_responses);
        // Replies are fetched for the shown shout, so the list becomes visible only once they
        // arrive.
        waitFor("the replies", () -> replies.getVisibility() == View.VISIBLE);
        assertEquals(reply.getString("streamuuid"), ((StreamItem) replies.getAdapter().getItem(0)).identifyingUuid);
        // A top-level shout has no parent, so its reply-to container stays gone.
        assertEquals(View.GONE, detail.findViewById(R.id.detail_shout_reply_to_container).getVisibility());

        View image = detail.findViewById(R.id.detail_shout_subject).findViewById(R.id.ssAttachedMedia);
        // The attached image becomes clickable only after it has loaded.
        waitFor("the image", image::isEnabled);
        image.performClick();
        Intent viewer = nextStarted(detail);
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the photo URL that was posted, passed in `EXTRA_IMAGE_URL`.
        assertEquals(photo, viewer.getStringExtra(ImageViewActivity.EXTRA_IMAGE_URL));
        ImageView full = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get().findViewById(R.id.diImage);
        waitFor("the full-size image", () -> full.getDrawable() != null);

        detail.findViewById(R.id.detail_shout_subject).findViewById(R.id.ssAvatar).performClick();
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted(detail)).setup().get();
        ListView activity = profile.findViewById(R.id.lvRecentActivity);
        View avatar = profile.findViewById(R.id.sdAvatar);
        waitFor("the profile's activity", () -> activity.getAdapter() != null && activity.getAdapter().getCount() > 0);
        // The server's avatars are 96 px square; the placeholder is 48 px.
        waitFor("the profile's avatar", () -> ((BitmapDrawable) avatar.getBackground()).getBitmap().getWidth() == 96);
        // The author's caption and network come from the profile fetched for the shout's poster.
        assertEquals("Sam", text(profile.getWindow().getDecorView(), R.id.txtCaption));
        assertEquals("android", text(profile.getWindow().getDecorView(), R.id.txtNetwork));
        assertEquals(shout.getString("streamuuid"), ((StreamItem) activity.getAdapter().getItem(0)).identifyingUuid);

        shadowOf(detail).clickMenuItem(2); // Reply
        ShoutFragment compose = Robolectric.buildActivity(ShoutFragment.class, nextStarted(detail)).setup().get();
        EditText text = compose.findViewById(R.id.txtShoutMessage);
        // The composer opens prefilled with "@" and the parent's caption followed by a space.
        assertEquals("@Sam ", text.getText().toString());
        text.append("lovely colours");
        // Menu item 110 sends the shout.
        shadowOf(compose).clickMenuItem(110);
        waitFor("the reply sent", compose::isFinishing);
        // The newest stream entry must carry the parent's id, caption and message along with the
        // reply text.
        JSONObject sent = server.stream("stubfm").getJSONObject(0);
        assertEquals(shout.getString("streamuuid"), sent.getString("parentstreamuuid"));
        assertEquals("Sam", sent.getJSONObject("detail").getString("replycaption"));
        assertEquals("Sunset from the studio", sent.getJSONObject("detail").getString("replycontext"));
        assertEquals("@Sam lovely colours", sent.getJSONObject("detail").getString("msg"));
    }
}

/*
 * Robolectric tests for composing and sending shouts. They open the compose screen from the main
 * screen's menu, attach gallery or camera photos and recorded clips through faked activity
 * results, and read what reached the stub server. `send` presses the send item, waits for the
 * screen to finish and returns the `detail` of the newest stream entry. `answer` delivers a result
 * to whatever activity the screen started for one. Other tests check that my profile lists my
 * shouts once each, and that an empty or refused shout keeps the screen open.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.modules.CommotionUser;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.util.CommotionHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class ShoutJobTest extends AppTestBase {

    /** Opens the shout screen from the stream tab's Compose item. */
    private ShoutFragment compose() {
        // Starts the app first and then opens the compose screen from it.
        return compose(startApp().get());
    }

    private ShoutFragment compose(MainActivity main) {
        // Menu item 10 is Compose. The started intent is built into a fully set-up `ShoutFragment`
        // activity.
        shadowOf(main).clickMenuItem(10);
        return Robolectric.buildActivity(ShoutFragment.class, nextStarted(main)).setup().get();
    }

    /**
     * Replaces the whole message text rather than appending to it.
     */
    private static void type(Activity shout, String text) {
        ((EditText) shout.findViewById(R.id.txtShoutMessage)).setText(text);
    }

    private JSONObject send(ShoutFragment shout) throws Exception {
        // Item 110 sends. A successful send finishes the screen and shows the success toast, and
        // the newest stream entry is the one just sent.
        shadowOf(shout).clickMenuItem(110);
        waitFor("the shout sent", shout::isFinishing);
        assertEquals("Shout sent successfully!", ShadowToast.getTextOfLatestToast());
        return server.stream("stubfm").getJSONObject(0).getJSONObject("detail");
    }

    /** Hands the activity started for a result the result the device gives back. */
    private static void answer(Activity from, int code, Intent data) {
        // Takes, and so consumes, the next activity started for a result, then returns the given
        // code and data to the screen as if that activity had finished.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(started.intent, code, data);
    }

    @Test
    public void textShoutIsSentToTheStream() throws Exception {
        // The shared HTTP client is created before any screen exists, so sending must work with a
        // client that a screen did not create.
        CommotionHttpClient.getInstance(context()); // first made by a service, not a screen
        ShoutFragment shout = compose();
        type(shout, "Hello from the test");
        assertEquals("Hello from the test", send(shout).getString("msg"));
    }

    @Test
    public void myProfileShowsMyCaptionNetworkAndShout() throws Exception {
        MainActivity main = startApp().get();
        ShoutFragment shout = compose(main);
        type(shout, "Shout for my profile");
        send(shout);
        // The new shout's id is read from the head of the stream so it can be matched in the
        // profile's activity list.
        String id = server.stream("stubfm").getJSONObject(0).getString("streamuuid");

        shadowOf(main).clickMenuItem(3); // Settings
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(main)).setup().get();
        shadowOf(settings).clickMenuItem(4); // My profile
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted(settings)).setup().get();
        ListView activity = profile.findViewById(R.id.lvRecentActivity);
        View avatar = profile.findViewById(R.id.sdAvatar);
        waitFor("my recent activity", () -> activity.getAdapter() != null && activity.getAdapter().getCount() > 0);
        waitFor("my avatar", () -> ((BitmapDrawable) avatar.getBackground()).getBitmap().getWidth() == 96); // the placeholder is 48 px
        JSONObject me = server.user(CommotionUser.getDeviceUser(context()).getUserKey());
        // The caption shown must match the one the server holds for the device user.
        assertEquals(me.getString("caption"), ((TextView) profile.findViewById(R.id.txtCaption)).getText().toString());
        assertEquals("android", ((TextView) profile.findViewById(R.id.txtNetwork)).getText().toString());
        assertEquals(id, ((StreamItem) activity.getAdapter().getItem(0)).identifyingUuid);

        // Both answers in before the screen is first shown: each message still shows once.
        ShoutFragment second = compose(main);
        // A second shout means the profile must show two entries.
        type(second, "Second shout");
        send(second);
        shadowOf(settings).clickMenuItem(4);
        // `create()` alone leaves the profile unstarted while both answers arrive, before its list
        // is first shown.
        ActivityController<ProfileActivity> late = Robolectric.buildActivity(ProfileActivity.class, nextStarted(settings)).create();
        // The wait ends when the loaded profile holds two recent items, so both responses are
        // already in.
        waitFor("both answers", () -> late.get().profile != null && late.get().profile.recentActivity.size() == 2);
        ListView lateActivity = late.start().resume().visible().get().findViewById(R.id.lvRecentActivity);
        waitFor("the late list", () -> lateActivity.getAdapter() != null);
        // Showing the screen after both answers must still list each message once: two rows, not
        // one per answer per message.
        assertEquals(2, lateActivity.getAdapter().getCount());
    }

    @Test
    public void galleryPhotoIsUploadedFirstAndSentAsPhotoUrl() throws Exception {
        ShoutFragment shout = compose();
        shout.findViewById(R.id.btnAttachImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        // The file holds a real 8×8 RGB JPEG written by ImageIO, so the app's decoder can read the
        // attachment.
        File photo = File.createTempFile("photo", ".jpg");
        ByteArrayOutputStream image = new ByteArrayOutputStream(); // a photo the decoder can read
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        byte[] jpeg = image.toByteArray();
        Files.write(photo.toPath(), jpeg);
        // The gallery result hands back the file's URI as the intent data.
        answer(shout, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // With a photo attached, the audio area stays hidden.
        assertEquals(View.GONE, shout.findViewById(R.id.rlAudio).getVisibility());
        type(shout, "Look");

        String url = send(shout).getString("media");
        String prefix = server.shoutImagePrefix();
        // The photo is uploaded first and the shout carries its URL: the shout-image prefix, then
        // an id, then ".jpg".
        assertTrue(url, url.startsWith(prefix) && url.endsWith(".jpg"));
        // Stripping the prefix and the four characters of ".jpg" leaves the upload id. For
        // example, prefix + "abc.jpg" gives "abc", whose stored bytes must equal the JPEG sent.
        assertArrayEquals(jpeg, server.uploadedImage(url.substring(prefix.length(), url.length() - 4)));
    }

    @Test
    public void cameraPhotoIsUploadedFromWhereTheCameraWroteIt() throws Exception {
        ShoutFragment shout = compose();
        // Storage and camera permissions are granted so the attach dialog's camera choice launches
        // the camera.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shout.findViewById(R.id.btnAttachImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        // `peek` reads the camera intent without consuming it, so `answer` can still deliver its
        // result. `EXTRA_OUTPUT` is where the camera is asked to write.
        Uri output = shadowOf(shout).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 4, 5, 6, (byte) 0xFF, (byte) 0xD9};
        // Reading the output URI through the content resolver yields these fixed bytes, standing
        // in for the file the camera wrote.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg));
        // The camera result carries no data, so the app must read the photo from the output URI it
        // chose.
        answer(shout, Activity.RESULT_OK, null);

        String url = send(shout).getString("media"), prefix = server.shoutImagePrefix();
        assertArrayEquals(jpeg, server.uploadedImage(url.substring(prefix.length(), url.length() - 4)));
    }

    @Test
    public void cancelledCameraAttachesNoImage() throws Exception {
        ShoutFragment shout = compose();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shout.findViewById(R.id.btnAttachImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        answer(shout, Activity.RESULT_CANCELED, null);
        type(shout, "No photo after all");
        // A cancelled camera leaves no attachment, and the sent `media` is an empty string.
        assertEquals("", send(shout).getString("media"));
    }

    @Test
    public void recordedClipIsSentAsTheAudioPart() throws Exception {
        ShoutFragment shout = compose();
        // Storage and microphone permissions are granted so the attach button opens the recorder.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shout.findViewById(R.id.btnAttachAudio).performClick();
        Intent toRecorder = shadowOf(shout).peekNextStartedActivityForResult().intent;
        // The first recorder is left mid-recording to check that leaving it releases the
        // microphone.
        ActivityController<AudioRecorderActivity> left = Robolectric.buildActivity(AudioRecorderActivity.class, toRecorder).setup();
        left.get().findViewById(R.id.arRecordButton).performClick();
        left.pause().stop().destroy(); // back while recording: the microphone is let go
        assertFalse(left.get().recorder.isRecording());
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, toRecorder).setup().get();
        // Every data source now reports 1000 ms, so players opened on the recorded file can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        recorder.findViewById(R.id.arRecordButton).performClick();
        byte[] clip = "recorded m4a bytes".getBytes();
        Files.write(recorder.recorder.getAudioFile().toPath(), clip); // what the microphone wrote
        // The second press stops recording, and the dialog's attach button finishes the recorder
        // with its result.
        recorder.findViewById(R.id.arRecordButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.acAttach).performClick();
        assertTrue(recorder.isFinishing());
        // The recorder's result code and intent are passed back to the compose screen unchanged.
        answer(shout, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        type(shout, "Listen");

        String media = send(shout).getString("media");
        assertTrue(media, media.endsWith(".m4a"));
        // The sent media URL is downloaded, and its bytes must equal what was written to the
        // recording file.
        try (InputStream in = new URL(media).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
    }

    @Test
    public void emptyShoutIsRefusedAndAFailedSendKeepsTheDraft() throws Exception {
        ShoutFragment shout = compose();
        // Whitespace alone counts as no message, so with no attachment the send is refused.
        type(shout, "   ");
        shadowOf(shout).clickMenuItem(110);
        assertEquals("Must provide an image, an audio clip, or a message to send shout", ShadowToast.getTextOfLatestToast());
        // A refused send neither finishes the screen nor starts the progress dialog.
        assertFalse(shout.isFinishing() || ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // A reply to a shout the server no longer has is refused by the server.
        ShoutFragment reply = Robolectric.buildActivity(ShoutFragment.class, new Intent(context(), ShoutFragment.class)
                .putExtra(ShoutFragment.EXTRA_REPLY_ID, "deleted-shout").putExtra(ShoutFragment.EXTRA_REPLY_CAPTION, "Sam"))
                .setup().get();
        // The reply names a parent id the server doesn't have, so the server refuses it.
        type(reply, "@Sam still there?");
        shadowOf(reply).clickMenuItem(110);
        // A failed send shows its toast, closes the progress dialog, leaves the screen open and
        // keeps the typed draft.
        waitFor("the failure toast", () -> "Shout failed to send".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reply.isFinishing());
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals("@Sam still there?", ((EditText) reply.findViewById(R.id.txtShoutMessage)).getText().toString());
    }
}

/*
 * Runs the app end to end against the stub server for the radio features: play and stop from the
 * options menu, pause and resume from the notification's action, stopping when audio becomes
 * noisy, the notification's song text and artwork from both the first load and live PubNub
 * messages, the alarm tab, and stations with a failing or empty stream URL. Playback is observed
 * through the MediaControllerCompat that MainActivity holds once the hosted StreamingAudioService
 * connects, and through the MediaPlayer in the service's mPlayer field. Tests that change the
 * server's data restore it in finally, because the stub server lives for the whole JVM.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TimePicker;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.Settings;
import com.be.commotion.stub.StubServer;
import com.be.commotion.util.pls.Playlist;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

public class LiveRadioJobTest extends AppTestBase {

    /**
     * Id of the play item in MainActivity's options menu, used both to trigger it and to read its
     * icon.
     */
    private static final int MENU_PLAY = 1;
    private MainActivity main;

    @Before
    public void streamIsPlayable() {
        // Robolectric's MediaPlayer only plays sources it has media info for; registering the
        // station stream with a one-hour duration and no preparation delay lets playback start at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/stream/station.mp3"),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    @Test
    public void playItemPlaysTheStreamAndTheNotificationPausesIt() throws Exception {
        main = startApp().get();
        // The item shows the play icon while stopped and the pause icon while playing.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, playIcon());
        tapPlay();
        waitFor("playing", () -> state() == PlaybackStateCompat.STATE_PLAYING);
        MediaPlayer player = ReflectionHelpers.getField(audio.get(), "mPlayer");
        assertEquals(DataSource.toDataSource(server.baseUrl() + "/stream/station.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_white_24dp, playIcon());

        // notificationAction checks the action's icon before it is sent, so the test fails if the
        // notification offers the wrong toggle.
        notificationAction(R.drawable.ic_pause_white_24dp).send();
        waitFor("paused", () -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(player.isPlaying());
        notificationAction(R.drawable.ic_play_arrow_white_24dp).send();
        waitFor("playing again", () -> state() == PlaybackStateCompat.STATE_PLAYING && player.isPlaying());

        tapPlay();
        waitFor("stopped", () -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(R.drawable.ic_play_arrow_white_24dp, playIcon());
        // A stop releases the player and clears the field, while the pause above kept the same
        // player.
        assertNull(ReflectionHelpers.getField(audio.get(), "mPlayer"));
    }

    @Test
    public void playTappedBeforeTheAudioServiceConnectsDoesNothing() {
        // MainActivity is only created, never started or resumed, so the audio service is not
        // connected when play is clicked; the click must leave it without a controller and not
        // throw.
        Intent intent = nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get());
        main = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        clickMenu(main, R.string.menu_play);
        assertNull(MediaControllerCompat.getMediaController(main));
    }

    @Test
    public void becomingNoisyStopsPlayback() {
        main = startApp().get();
        tapPlay();
        waitFor("playing", () -> state() == PlaybackStateCompat.STATE_PLAYING);
        // The system sends this broadcast when audio output is about to become noisy, for instance
        // when headphones are unplugged.
        context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("stopped", () -> state() == PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void nowPlayingAndLiveSongsSetTheNotification() throws Exception {
        main = startApp().get();
        // The first song comes from the server's data at startup; showsArt compares the cached
        // artwork with the large icon.
        waitFor("the current song", () -> "Null Pointer - Handshake".equals(notificationText())
                && showsArt(server.baseUrl() + "/img/art-handshake.png"));
        // A song published before the listener service subscribes would be lost, so the test waits
        // until the stub server records the subscription to stubfm.
        waitFor("the channel subscription", () -> server.pubnubChannels().contains("stubfm"));
        JSONObject song = server.playSong("stubfm", "Port Knock", "The Loopbacks", null);
        waitFor("the live song", () -> "The Loopbacks - Port Knock".equals(notificationText())
                && showsArt(song.optJSONObject("detail").optString("songartwork")));
        // A song without artwork replaces the last one all the same, with the launcher icon.
        String played = server.playSong("stubfm", "Dead Calm", "The Loopbacks", "").getString("streamuuid");
        // The played song is deleted in finally so that later tests in the same JVM see the
        // default current song.
        try {
            waitFor("the live song without artwork", () -> "The Loopbacks - Dead Calm".equals(notificationText()));
        } finally {
            server.deleteStreamItem("stubfm", played);
        }
    }

    @Test
    public void currentSongWithoutArtworkSetsTheNotification() throws Exception {
        // Here the song without artwork is played before the app starts, so the first load finds
        // it as the current song instead of receiving it live.
        String played = server.playSong("stubfm", "Dead Calm", "Marina Blue", "").getString("streamuuid");
        try {
            main = startApp().get();
            waitFor("the current song", () -> "Marina Blue - Dead Calm".equals(notificationText()));
        } finally {
            server.deleteStreamItem("stubfm", played);
        }
    }

    /** Whether the notification's large icon is the image at the url (scaled), not the launcher icon. */
    private boolean showsArt(String url) {
        // The one-element array lets the callback store the bitmap; if nothing has been delivered
        // by the comparison, the check is false and waitFor tries again.
        Bitmap[] art = new Bitmap[1];
        ImageCache.getImageCache(context()).getImage(url, b -> art[0] = b);
        Bitmap icon = ReflectionHelpers.callInstanceMethod(notification().getLargeIcon(), "getBitmap");
        // Only the pixel at (2, 2) is compared, since the large icon is a scaled copy and cannot
        // equal the cached bitmap itself.
        return art[0] != null && art[0].getPixel(2, 2) == icon.getPixel(2, 2);
    }

    @Test
    public void alarmIsSetCancelledAndStartsTheRadio() {
        main = startApp().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Page 3 holds the alarm tab, and its views exist only once the pager has created that
        // page, hence the wait.
        pager.setCurrentItem(3);
        waitFor("the alarm tab", () -> main.findViewById(R.id.btnAlarmToggle) != null);
        TimePicker picker = main.findViewById(R.id.tpAlarmTimePicker);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        Settings settings = Settings.getCommotionSettings(context());

        main.findViewById(R.id.btnAlarmToggle).performClick();
        assertTrue(settings.isAlarmActive());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The scheduled trigger equals the stored alarm time and reads 7:30 in local time, as set
        // on the picker.
        assertEquals(settings.getAlarmTime(), alarm.triggerAtTime);
        assertEquals(7, new org.joda.time.DateTime(alarm.triggerAtTime).getHourOfDay());
        assertEquals(30, new org.joda.time.DateTime(alarm.triggerAtTime).getMinuteOfHour());

        main.findViewById(R.id.btnAlarmToggle).performClick();
        assertFalse(settings.isAlarmActive());
        // The second click disarms the alarm and leaves nothing scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        main.findViewById(R.id.btnAlarmToggle).performClick();
        // A third click re-arms the alarm, and firing it stands in for the system's delivery; the
        // radio must start playing and the alarm must read inactive afterwards.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor("the radio to wake", () -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertFalse(settings.isAlarmActive());
    }

    @Test
    public void playlistThatFailsToLoadReportsAnError() throws Exception {
        // Replaces the first station with a copy whose stream is a .pls playlist under a missing
        // path; the test expects STATE_ERROR and a toast once play is tapped.
        server.addStation(station().put("audioStreamUrl", "${base}/stream/missing/station.pls"));
        try {
            main = startApp().get();
            tapPlay();
            waitFor("the error state", () -> state() == PlaybackStateCompat.STATE_ERROR);
            assertEquals("playback error occurred", ShadowToast.getTextOfLatestToast());
        } finally {
            // Storing the unmodified default station puts the server back as later tests expect.
            server.addStation(station());
        }
    }

    @Test
    public void playlistWithBlankLinesLoads() throws Exception {
        Playlist pls = new Playlist();
        // CRLF line endings and blank lines between keys must be tolerated; entries are numbered
        // from 1.
        pls.loadFrom("[playlist]\r\nFile1=http://127.0.0.1/a.mp3\r\n\r\nTitle1=Stub FM\r\nNumberOfEntries=1\r\n\r\n");
        assertEquals("http://127.0.0.1/a.mp3", pls.getPlaylistEntry(1).getStreamUrl().toString());
        assertEquals("Stub FM", pls.getPlaylistEntry(1).getStreamTitle());
    }

    @Test
    public void stationWithoutStreamHasNoPlayItem() throws Exception {
        // With an empty stream URL, the menu must not contain a play item.
        server.addStation(station().put("audioStreamUrl", ""));
        try {
            main = startApp().get();
            assertNull(menu().findItem(MENU_PLAY));
        } finally {
            server.addStation(station());
        }
    }

    /**
     * Reads the first station from the default data file each time, so the put calls above change
     * only this copy.
     */
    private static JSONObject station() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(StubServer.DEFAULT_DATA))).getJSONArray("stations").getJSONObject(0);
    }

    private int state() {
        // Dereferences the controller without a check, so it is only called after startApp has
        // waited for the connection.
        return MediaControllerCompat.getMediaController(main).getPlaybackState().getState();
    }

    private Menu menu() {
        // The toolbar's menu is filled only after the activity is shown, so it is waited for
        // before use.
        waitFor("the options menu", () -> ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().size() > 0);
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
    }

    private void tapPlay() {
        menu().performIdentifierAction(MENU_PLAY, 0);
    }

    private int playIcon() {
        // The icon is identified by the drawable resource it was created from, which the tests
        // compare with R.drawable ids.
        return shadowOf(menu().findItem(MENU_PLAY).getIcon()).getCreatedFromResId();
    }

    private Notification notification() {
        // Looks up the notification posted with id 1348; returns null while none has been posted.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1348);
    }

    private String notificationText() {
        Notification n = notification();
        // Null while no notification exists, so waitFor keeps polling; String.valueOf turns a
        // missing text into "null", which never matches the expected strings.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private android.app.PendingIntent notificationAction(int icon) {
        // Only the first action is used; its icon is checked before its PendingIntent is returned.
        Notification.Action action = notification().actions[0];
        assertEquals(icon, action.getIcon().getResId());
        return action.actionIntent;
    }
}

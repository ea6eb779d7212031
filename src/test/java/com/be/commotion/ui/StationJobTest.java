/*
 * Robolectric tests of the per-station screens reached from MainActivity: about-us, the video and
 * web tabs, push notifications and switching stations. The helpers read state back from the UI.
 * page selects a pager page and drains the main looper so the page fragment has a view. list and
 * listed count the rows in the stream and playlist lists. received counts listener messages in the
 * log. pick taps a row in the station picker the main screen shows and returns the MainActivity
 * intent that tap starts.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.service.PushNotificationReceiver;
import com.be.commotion.stub.StubServer;
import com.google.android.gms.gcm.GcmListenerService;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class StationJobTest extends AppTestBase {

    /**
     * Reads a TextView's current text as a plain string.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View page(MainActivity main, int index) {
        // setCurrentItem alone leaves pending fragment work queued; idling the main looper runs
        // it, so getView returns the page's view.
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((MainPageAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static int listed(ListView list) {
        // A list with no adapter yet counts as empty, so waits can poll before the first data
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The main screen's stream (page 0) or playlist (page 1). */
    private static ListView list(ActivityController<MainActivity> main, int page) {
        // Both page 0 and page 1 inflate their list under the same stHistory id; unlike page(),
        // this does not move the pager.
        return ((MainPageAdapter) ((ViewPager) main.get().findViewById(R.id.pager)).getAdapter()).getItem(page).getView()
                .findViewById(R.id.stHistory);
    }

    private static int listed(ActivityController<MainActivity> main, int page) {
        return listed(list(main, page));
    }

    /**
     * Cumulative count of "Received message" log lines from StreamListenerService; callers compare
     * it with a snapshot taken earlier.
     */
    private static long received() {
        return ShadowLog.getLogsForTag("StreamListenerService").stream().filter(l -> l.msg.startsWith("Received message")).count();
    }

    /** Picks the station in the picker the main screen shows, and returns the MainActivity start. */
    private Intent pick(MainActivity main, int row) {
        // The picker fragment is attached through queued work after the menu or home click, so the
        // looper is drained before looking it up.
        shadowOf(Looper.getMainLooper()).idle();
        StationPickerFragment picker = (StationPickerFragment) main.getSupportFragmentManager().findFragmentByTag("stationPickerFrag");
        shadowOf(picker.listStations).performItemClick(row);
        return nextStarted(main);
    }

    @Test
    public void aboutUsShowsTheStationAndOpensItsWebsite() {
        MainActivity main = startApp().get();
        clickMenu(main, R.string.menu_about_us);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted(main)).setup().get();
        assertEquals("Stub FM 101.1", text(about, R.id.tvAboutUsName));
        assertEquals("1 Loopback Lane", text(about, R.id.tvAboutUsAddress1));
        assertEquals("Localhost, LH 12701", text(about, R.id.tvAboutUsAddress2));
        assertEquals("+1 555 555 0100", text(about, R.id.tvAboutUsPhone));
        // The number is a tappable link.
        CharSequence phone = ((TextView) about.findViewById(R.id.tvAboutUsPhone)).getText();
        // Wrapping the text in a SpannableString exposes its URLSpans. Exactly one link is
        // expected, and its tel: URI keeps only the plus sign and digits.
        URLSpan[] links = new SpannableString(phone).getSpans(0, phone.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("tel:+15555550100", links[0].getURL());
        assertEquals("App v1.0", text(about, R.id.tvAboutUsVersion));
        assertEquals(View.VISIBLE, about.findViewById(R.id.tvAboutUsPoweredBy).getVisibility());
        // The logo loads asynchronously.
        waitFor("the logo", () -> ((ImageView) about.findViewById(R.id.tvAboutUsLogo)).getDrawable() != null);
        about.findViewById(R.id.tvAboutUsWebsite).performClick();
        Intent web = nextStarted(about);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/web/about.html", web.getStringExtra(WebViewActivity.EXTRA_URL));
    }

    @Test
    public void videoTabPlaysAndWebTabLoadsTheButtonsUrl() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        ((ViewGroup) page(main, 5)).getChildAt(0).performClick();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, nextStarted(main)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface));
        assertEquals(server.baseUrl() + "/video/studio.mp4", video.getVideoPath());
        // The shadow never prepares on its own, so onPrepared is called by hand; the player must
        // then start the video.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Page 6 is a WebView that loads the URL set on its menu button.
        assertEquals(server.baseUrl() + "/web/home.html", shadowOf((WebView) page(main, 6)).getLastLoadedUrl());

        // Recreated by the system (here on rotation), the tab keeps its title.
        MainActivity again = controller.recreate().get();
        assertEquals("Video", ((VideoPlayerFragment) again.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoPlayerFragment).findFirst().get()).pageTitle);
    }

    @Test
    public void pushIsStoredShownAndListedForItsStation() {
        startApp();
        // apiKey names the station the push belongs to, and google.sent_time is the send time in
        // milliseconds.
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE).setClass(context(), PushNotificationReceiver.class)
                .putExtra("apiKey", "stubfm").putExtra("message", "Contest tonight!").putExtra("google.sent_time", 1700000000000L);
        // Distinct start ids (1, then 2) model two separate deliveries to the receiver.
        Robolectric.buildService(PushNotificationReceiver.class, push).create().startCommand(0, 1);
        Notification shown = null;
        // Finds the posted notification by its text; its content intent must open
        // NotificationActivity.
        for (Notification n : shadowOf((NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Contest tonight!".contentEquals(shadowOf(n).getContentText())) shown = n;
        }
        assertNotNull(shown);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        // The same intent is resent for another station. The list opened below still has only one
        // row, so that push is not listed under stubfm.
        push.putExtra("apiKey", "otherfm").putExtra("message", "Not for this station");
        Robolectric.buildService(PushNotificationReceiver.class, push).create().startCommand(0, 2);

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.lvNotifications);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Contest tonight!", ((TextView) row.findViewById(R.id.tvNotificationText)).getText().toString());
        // The row's subtext must equal the subtext stored for stubfm's first notification, and
        // must not be empty.
        assertEquals(Settings.getCommotionSettings(context()).getNotifications("stubfm").get(0).getSubText(),
                ((TextView) row.findViewById(R.id.tvNotificationSubtext)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.tvNotificationSubtext)).getText().toString().isEmpty());
    }

    @Test
    public void stationsItemAndHomeButtonSwitchStations() throws Exception {
        // A second station built from the default one, with its own key, titles and hidePoweredBy
        // set to true.
        JSONObject other = new JSONObject(new String(Files.readAllBytes(StubServer.DEFAULT_DATA))).getJSONArray("stations").getJSONObject(0)
                .put("stationKey", "otherfm").put("stationTitle", "Other FM").put("aboutUsStationName", "Other FM").put("hidePoweredBy", true);
        server.addStation(other);
        try {
            // One song on otherfm gives each of its two lists exactly one row after the switch.
            server.playSong("otherfm", "Elsewhere", "Null Pointer", null);
            // Registers the live stream URL as one hour long (3600000 ms), so the play item can
            // start it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(server.baseUrl() + "/stream/station.mp3")),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
            // The first station is fixed up front, so the picker's rows map to stubfm at 0 and
            // otherfm at 1, as the picks below expect.
            Settings.getCommotionSettings(context()).setCurrentStationKey("stubfm");
            ActivityController<MainActivity> main = startApp();
            clickMenu(main.get(), R.string.menu_play);
            waitFor("the stream playing and listed", () -> {
                // mPlayer is read by reflection from the audio service under test; the wait also
                // needs both lists filled, so the switch has something to clear.
                MediaPlayer player = ReflectionHelpers.getField(audio.get(), "mPlayer");
                return player != null && player.isPlaying() && listed(main, 0) > 0 && listed(main, 1) > 0;
            });

            // The stations item: the stream and playlist are cleared, playback stops, and MainActivity reopens on the pick.
            clickMenu(main.get(), R.string.menu_stations);
            Intent next = pick(main.get(), 1);
            assertEquals("otherfm", next.getStringExtra(MainActivity.EXTRA_STATION_ID));
            assertEquals(0, listed(main, 0));
            assertEquals(0, listed(main, 1));
            // The private playback state must be STATE_STOPPED once the station is switched.
            assertEquals(PlaybackStateCompat.STATE_STOPPED, (int) ReflectionHelpers.getField(audio.get(), "mState"));
            assertTrue(main.get().isFinishing());
            // The new MainActivity is created before the old one is torn down, following the order
            // the system would use.
            ActivityController<MainActivity> switched = openMain(next);
            main.pause().stop().destroy();
            assertEquals("otherfm", Settings.getCommotionSettings(context()).getCurrentStationKey());
            // Exactly one row on each page shows the lists hold only otherfm's single song.
            waitFor("the new station's stream and playlist", () -> listed(switched, 0) == 1 && listed(switched, 1) == 1);
            clickMenu(switched.get(), R.string.menu_about_us);
            AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted(switched.get())).setup().get();
            assertEquals("Other FM", text(about, R.id.tvAboutUsName));
            // hidePoweredBy makes the powered-by line INVISIBLE, where the default station showed
            // it VISIBLE.
            assertEquals(View.INVISIBLE, about.findViewById(R.id.tvAboutUsPoweredBy).getVisibility());

            // The home button opens the picker too; back on the first station, its live songs arrive again.
            switched.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertFalse(switched.get().isFinishing());
            Intent back = pick(switched.get(), 0);
            assertEquals("stubfm", back.getStringExtra(MainActivity.EXTRA_STATION_ID));
            ActivityController<MainActivity> again = openMain(back);
            switched.pause().stop().destroy();
            // A song played before the app subscribes to stubfm would not reach it live, so the
            // test waits for the subscription and a filled playlist first.
            waitFor("the live channel", () -> server.pubnubChannels().contains("stubfm") && listed(again, 1) > 0);
            JSONObject song = server.playSong("stubfm", "Back Again", "Null Pointer", null);
            // The newest song appears at the top of the playlist, as row 0.
            waitFor("the live song", () -> "Back Again".equals(((StreamItem) list(again, 1).getAdapter().getItem(0)).text));
            // The snapshot is taken before the delete; waiting for a later message ensures the app
            // has processed the delete before the finally block removes otherfm.
            long heard = received();
            server.deleteStreamItem("stubfm", song.getString("streamuuid"));
            waitFor("the delete heard", () -> received() > heard);
        } finally {
            server.removeStation("otherfm");
        }
    }
}

/*
 * Robolectric tests that drive the song detail screen against a stub server. openSong plays a song
 * on the server, starts the app, taps the song's row in the stream or playlist list, and builds
 * DetailSongActivity from the intent that tap starts. The tests then check voting, the preview
 * player, the artist tabs and favorites, and read `played` for the song's ids. removeSong needs
 * `played` from openSong, so it runs last in a test, or mid-test when a failure has to be forced.
 * It deletes the song's stream items and blocks until the StreamListenerService log shows one more
 * received message per delete.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.modules.CommotionUser;
import com.be.commotion.modules.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

public class SongDetailJobTest extends AppTestBase {

    /**
     * Server record of the song from the latest openSong call; its streamuuid finds the stream
     * items and its detail.songuuid keys votes and favorites.
     */
    private JSONObject played;

    /** Takes the song and the votes on it off the server again, and waits until the app has heard so. */
    private void removeSong() throws Exception {
        // Deletes are counted as listener messages below, so the app must already be subscribed on
        // the stubfm channel before anything is deleted.
        waitFor("the live channel", () -> server.pubnubChannels().contains("stubfm"));
        String id = played.getString("streamuuid");
        JSONArray stream = server.stream("stubfm");
        // Snapshot of the cumulative message count, taken before any delete, so only messages
        // caused by these deletes are waited for.
        long heard = received(), deleted = 0;
        for (int i = 0; i < stream.length(); i++) {
            // Matching on the item's whole JSON text, not just its own streamuuid, also catches
            // other items that mention the song, such as votes on it. Only deletes the server
            // reports as done are counted.
            if (stream.getJSONObject(i).toString().contains(id) && server.deleteStreamItem("stubfm", stream.getJSONObject(i).getString("streamuuid"))) deleted++;
        }
        // Example: 3 messages heard before and 2 items deleted means waiting until at least 5 have
        // been logged.
        long expected = heard + deleted;
        waitFor("the deletes heard", () -> received() >= expected);
    }

    /**
     * Counts every "Received message" line logged under the StreamListenerService tag since the
     * test began, so callers compare against an earlier snapshot.
     */
    private static long received() {
        return ShadowLog.getLogsForTag("StreamListenerService").stream().filter(l -> l.msg.startsWith("Received message")).count();
    }

    /** Plays a song on the server, starts the app and taps the song's row in the given list. */
    private DetailSongActivity openSong(String artist, int score, boolean fromPlaylist) throws Exception {
        // The song gets the given score on the server. Its preview URL is then registered with
        // ShadowMediaPlayer as 30000 ms long, so the preview can be prepared and played.
        played = server.playSong("stubfm", "Song of " + artist, artist, null, score);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(played.getJSONObject("detail").getString("songitunespreview"))),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ActivityController<MainActivity> main = startApp();
        String userKey = CommotionUser.getDeviceUser(context()).getUserKey();
        // The lambda cannot throw checked exceptions, so server errors are rethrown unchecked and
        // fail the wait.
        waitFor("the user provisioned", () -> {
            try { return server.user(userKey) != null; } catch (Exception e) { throw new RuntimeException(e); }
        });
        // fromPlaylist picks the playlist fragment's stHistory list; otherwise the stream
        // fragment's history list is used.
        ListView list = fromPlaylist ? PlaylistFragment.getSharedInstance(0, "").getView().findViewById(R.id.stHistory)
                : StreamFragment.currentInstance.history;
        waitFor("the song row", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Row 0 is built through the adapter, and its title is checked before its main content is
        // clicked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Song of " + artist, ((TextView) row.findViewById(R.id.ssoText)).getText().toString());
        row.findViewById(R.id.ssoMainContent).performClick();
        // The intent the tap started is replayed into a fresh DetailSongActivity, which is how the
        // screen receives the song.
        Intent detail = nextStarted(main.get());
        assertEquals(DetailSongActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(DetailSongActivity.class, detail).setup().get();
    }

    /**
     * Gives the resource id the view's background was inflated from, such as vote_bar_white or
     * vote_bar_green, so bar states can be compared as ids.
     */
    private static int bar(DetailSongActivity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void songRowOpensDetailToVoteOncePreviewBrowseArtistAndFavorite() throws Exception {
        DetailSongActivity detail = openSong("The Loopbacks", 79, true);
        assertEquals("Song of The Loopbacks", detail.songTitle.getText().toString());
        assertEquals("The Loopbacks", detail.artistName.getText().toString());
        // The artwork loads asynchronously; until then the view shows the missing_album_art
        // placeholder.
        waitFor("the artwork", () -> shadowOf(detail.albumArt.getDrawable()).getCreatedFromResId() != R.drawable.missing_album_art);

        // Vote up: the server's tally (80) lights the 80 bar.
        assertEquals(R.drawable.vote_bar_white, bar(detail, R.id.voteBar10));
        detail.findViewById(R.id.btnVotePlus).performClick();
        waitFor("the vote", () -> "Recorded vote for song!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.vote_bar_green, bar(detail, R.id.voteBar10));
        assertEquals(R.drawable.vote_bar_white, bar(detail, R.id.voteBar11));
        // A second vote is refused locally with the already-voted toast. The server score of 80
        // checked below is 79 plus the one vote, so nothing more was sent.
        detail.findViewById(R.id.btnVoteMinus).performClick();
        assertEquals(detail.getString(R.string.toast_already_voted), ShadowToast.getTextOfLatestToast());
        // Left null if the song is not in the stream, in which case the score assertion fails with
        // a NullPointerException.
        JSONObject onServer = null;
        JSONArray stream = server.stream("stubfm");
        for (int i = 0; i < stream.length(); i++) {
            if (stream.getJSONObject(i).getString("streamuuid").equals(played.getString("streamuuid"))) onServer = stream.getJSONObject(i);
        }
        assertEquals(80, onServer.getJSONObject("detail").getInt("score"));

        // The preview plays.
        View start = detail.findViewById(R.id.audio_clip_control_start);
        // The start control shows only once the registered preview has been prepared; after a tap,
        // the stop control replaces it.
        waitFor("the preview loaded", () -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        waitFor("the preview playing", () -> detail.findViewById(R.id.audio_clip_control_stop).getVisibility() == View.VISIBLE);

        // The artist tabs: an event opens in the web view, a video goes to ACTION_VIEW.
        waitFor("the artist tabs", () -> detail.mapTabInfo.size() == 3);
        // The bio page is given whole, though its colours hold '#', which would end a data URL.
        ShadowWebView.LoadDataWithBaseURL bio = shadowOf((WebView) detail.findViewById(R.id.wvBio)).getLastLoadDataWithBaseURL();
        assertTrue(bio.data, bio.data.contains("Their songs travel no further than 127.0.0.1."));
        detail.tabHost.setCurrentTabByTag("events");
        ListView events = detail.findViewById(R.id.lvConcerts);
        // The first event opens WebViewActivity with the event's page URL in the "exurl" extra.
        shadowOf(events).performItemClick(0);
        Intent web = nextStarted(detail);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/web/event-localhost.html", web.getStringExtra("exurl"));
        detail.tabHost.setCurrentTabByTag("videos");
        ListView videos = detail.findViewById(R.id.lvVideos);
        shadowOf(videos).performItemClick(0);
        Intent video = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(server.baseUrl() + "/video/tides.mp4", video.getDataString());
        ImageView thumb = videos.getAdapter().getView(0, null, videos).findViewById(R.id.ivVideoThumb);
        waitFor("the video thumbnail", () -> thumb.getDrawable() != null);
        assertEquals(48, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth()); // 96 px, kept within 50

        // The star adds the song to favorites and removes it again.
        String songUuid = played.getJSONObject("detail").getString("songuuid");
        // The favorite item toggles: the first click stores the song's uuid in Settings and the
        // second removes it.
        clickMenu(detail, R.string.menu_favorite);
        assertTrue(Settings.getCommotionSettings(context()).isFavorite(songUuid));
        clickMenu(detail, R.string.menu_favorite);
        assertFalse(Settings.getCommotionSettings(context()).isFavorite(songUuid));
        removeSong();
    }

    @Test
    public void failedBioLeavesNoTabsAndFailedVoteShowsItsToast() throws Exception {
        // Score 0 and an artist the server has no bio for, opened this time from the stream list
        // instead of the playlist.
        DetailSongActivity detail = openSong("Nobody Known", 0, false);
        waitFor("the bio failure", () -> ShadowLog.getLogsForTag(DetailSongActivity.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("Failed to retrieve artist bio")));
        assertTrue(detail.mapTabInfo.isEmpty());

        // The song is removed from the server first, so the vote sent by tapping a bar fails. The
        // local voted flag must then stay unset.
        removeSong();
        detail.findViewById(R.id.voteBar3).performClick();
        waitFor("the vote failure", () -> "Failed to record song vote.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Settings.getCommotionSettings(context()).hasVotedFor(played.getJSONObject("detail").getString("songuuid")));
    }

    @Test
    public void songScreenRecreatedWithoutItsSongStaysBlank() {
        startApp();
        DetailSongActivity.item = null; // as when the system restores the screen in a new process
        // Built with no intent at all, the screen shows an empty title, and a vote tap leaves it
        // running.
        DetailSongActivity detail = Robolectric.buildActivity(DetailSongActivity.class).setup().get();
        assertEquals("", detail.songTitle.getText().toString());
        detail.findViewById(R.id.btnVotePlus).performClick();
        assertFalse(detail.isFinishing());
    }
}

/*
 * Exercises the main screen's stream, playlist and favorites tabs under Robolectric against the
 * stub server. Each test opens the main activity and reads what the server holds with
 * server.stream, or pushes new items with publish, playSong and deleteStreamItem. It then checks
 * list rows, counts, dialogs and the activities started. A row is compared as the texts of all its
 * TextViews in view order, each followed by '|', so expectations are written as runs such as
 * "Sam|likes|". Live checks first wait for the listener's subscription to "stubfm", because the
 * stub hands a subscriber only messages newer than the timetoken it starts from.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.stream.items.StreamItemVote;
import com.be.commotion.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.Map;

public class StreamJobTest extends AppTestBase {

    private MainActivity main;
    /**
     * Kept beside main so a test can drive the same activity through pause, stop and destroy;
     * openStream sets both.
     */
    private ActivityController<MainActivity> app;

    @Test
    public void streamLoadsLatestAndFollowsLiveMessages() throws Exception {
        ListView list = openStream();
        // The 30 latest messages but nuggets, newest first, each row showing its message's text.
        JSONArray latest = server.stream("stubfm");
        int rows = 0;
        // i walks the server's newest items while rows advances only for items that are not
        // nuggets (type 5), so rows is the list position the item should occupy; at most 30 server
        // items are read.
        for (int i = 0; i < Math.min(30, latest.length()); i++) {
            JSONObject m = latest.getJSONObject(i), d = m.getJSONObject("detail");
            // Picks the shown text by the item's shape: a detail with a nested song shows the song
            // title, otherwise msg is tried, then songtitle, then text, the last covering an ad's
            // text.
            String text = d.has("song") ? d.getJSONObject("song").getString("songtitle") : d.optString("msg", d.optString("songtitle", d.optString("text")));
            if (m.getInt("streamtypeid") != 5) {
                assertTrue(row(list, rows) + " shows " + text, row(list, rows++).contains(text));
            }
        }
        int count = rows;
        // The list holds exactly these rows, so the nuggets among them were left out and no other
        // row was added.
        assertEquals(count, list.getAdapter().getCount());
        // Each seeded item's texts must end its row; find matches the same string anywhere in a
        // row, so texts shown before them do not break the lookup.
        for (String seeded : new String[] {"Handshake|Null Pointer|", "DJ Nova|Thanks Sam! Next up: a brand new track.|via DJ|",
                "Sam|Loving the morning show!|via Android|", "Sam|likes|Tides of Static by The Loopbacks|",
                "Port 80 Coffee|Two espressos for the price of one this week.|"}) {
            assertTrue(seeded, row(list, find(list, seeded)).endsWith(seeded));
        }
        // The ad image is checked straight after getView, while the album art below is waited for,
        // so the ad's bitmap must be in place when the row is built and the artwork may arrive
        // later.
        ImageView adImage = list.getAdapter().getView(find(list, "Port 80 Coffee|"), null, list).findViewById(R.id.saAdImage);
        assertTrue(adImage.getDrawable() instanceof BitmapDrawable);
        ImageView art = list.getAdapter().getView(find(list, "|Handshake|"), null, list).findViewById(R.id.ssoAlbumArtBlurred);
        waitFor("the artwork", () -> art.getDrawable() instanceof BitmapDrawable);

        waitFor("the channel subscription", () -> listener.get().isSubscribedTo("stubfm"));
        // Left and joined again, the channel is followed once more.
        listener.get().unsubscribe("stubfm");
        waitFor("the channel left", () -> !listener.get().isSubscribedTo("stubfm"));
        listener.get().subscribe("stubfm");
        waitFor("the channel joined again", () -> listener.get().isSubscribedTo("stubfm"));
        // A shout posted by another listener is stored and published on the station's channel.
        HttpURLConnection post = (HttpURLConnection) new URL(server.coreUrl() + "stubfm_droid/message/core").openConnection();
        // setDoOutput turns the request into a POST, and with no Content-Type set the body goes as
        // a url-encoded form, which the stub's readForm parses when the type is not multipart.
        post.setDoOutput(true);
        post.getOutputStream().write("userkey=seed-sam-userkey&msg=Live+from+the+test".getBytes());
        // The stub answers with the stored shout inside a stream array; its streamuuid is kept so
        // exactly this item can be deleted later.
        String shout = new JSONObject(new String(post.getInputStream().readAllBytes())).getJSONArray("stream")
                .getJSONObject(0).getString("streamuuid");
        // Shown at index 0 and counted once more, the shout arrived through the channel as the
        // newest row.
        waitFor("the live shout", () -> row(list, 0).contains("|Live from the test|"));
        assertEquals(count + 1, list.getAdapter().getCount());

        // deleteStreamItem removes the stored item and publishes a deleteStream notice with its
        // id; the list is expected to drop the row on that notice.
        server.deleteStreamItem("stubfm", shout);
        waitFor("the delete", () -> list.getAdapter().getCount() == count);
        assertEquals(-1, find(list, "|Live from the test|"));

        // Display of nuggets is switched on before the nugget is published; the unchanged row
        // count afterwards shows it went to the popup and not into the list.
        Settings.getCommotionSettings(context()).setDisplayNuggets(true);
        // org.json reads these literals with unquoted keys and single-quoted strings.
        server.publish("stubfm", new JSONObject("{streamtypeid:5,streamuuid:n1,timestamp:1,detail:{msg:'On air since 1999'}}"));
        waitFor("the nugget popup", () -> popup() != null && popup().isShowing());
        // Exactly "On air since 1999|" means the popup holds a single TextView, showing the
        // nugget's msg.
        assertEquals("On air since 1999|", texts(popup().getContentView()));
        assertEquals(count, list.getAdapter().getCount());

        // A bootstrap ad takes the place of the one shown before it.
        JSONObject boot = new JSONObject("{streamtypeid:1,streamuuid:bootstrap_ad,timestamp:2}")
                .put("detail", new JSONObject().put("title", "Morning promo").put("image", server.baseUrl() + "/img/promo.png"));
        // Both publishes carry the streamuuid bootstrap_ad with a changed title; the count rising
        // by one in all shows the second replaced the first at the top.
        server.publish("stubfm", boot);
        waitFor("the bootstrap ad", () -> row(list, 0).contains("Morning promo|"));
        boot.getJSONObject("detail").put("title", "Evening promo");
        server.publish("stubfm", boot);
        waitFor("the next bootstrap ad", () -> row(list, 0).contains("Evening promo|"));
        assertEquals(count + 1, list.getAdapter().getCount());
        // Destroyed, the service's client follows the channel no more.
        LongSupplier heard = () -> ShadowLog.getLogsForTag("StreamListenerService").stream().filter(l -> l.msg.startsWith("Received message")).count();
        long before = heard.getAsLong();
        listener.destroy();
        server.publish("stubfm", new JSONObject("{streamtypeid:5,streamuuid:n2,timestamp:1,detail:{msg:'Off air'}}"));
        // A fixed one-second wait instead of a condition: the message is expected never to arrive,
        // so the test only gives it time to.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
        assertEquals(before, heard.getAsLong());
    }

    @Test
    public void twoMainScreensEachShowALiveMessageOnce() throws Exception {
        ListView first = openStream();
        // A second MainActivity built from the first one's intent; currentInstance now names its
        // stream fragment, while first still holds the earlier list.
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        ListView second = StreamFragment.currentInstance.history;
        waitFor("the second stream", () -> second.getVisibility() == View.VISIBLE);
        waitFor("the channel subscription", () -> listener.get().isSubscribedTo("stubfm"));
        int rows = second.getAdapter().getCount();
        // A type 3 message published once must appear once on each screen: one more row in the
        // second list, and on top of the first.
        server.publish("stubfm", new JSONObject("{streamtypeid:3,streamuuid:s-two,timestamp:3,detail:{caption:'Sam',msg:'Seen on both'}}"));
        waitFor("the live shout", () -> row(second, 0).contains("|Seen on both|"));
        assertEquals(rows + 1, second.getAdapter().getCount());
        assertTrue(row(first, 0).contains("|Seen on both|"));
    }

    @Test
    public void streamThatFailsToLoadStopsSpinning() throws Exception {
        // The startup screen runs while the server is up and gives the intent it launches; the
        // server is stopped only afterwards, so just the main screen's load fails.
        Intent intent = nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get());
        int port = server.port();
        server.stop();
        try {
            main = openMain(intent).get();
            // The spinner must be hidden and the list shown even though loading got no answer.
            waitFor("the spinner to stop", () -> StreamFragment.currentInstance.spinner.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, StreamFragment.currentInstance.history.getVisibility());
        } finally {
            // Restarted on the same port so addresses already built from it stay valid, and
            // assigned to server so later uses reach the new instance.
            server = StubServer.start(StubServer.DEFAULT_DATA, port);
        }
    }

    @Test
    public void recycledVoteRowKeepsTheArtworkOfItsNewVote() throws Exception {
        ListView list = openStream();
        JSONArray latest = server.stream("stubfm");
        JSONObject vote = null;
        // The loop relies on the seeded stream holding a vote (type 6).
        for (int i = 0; vote == null; i++) if (latest.getJSONObject(i).getInt("streamtypeid") == 6) vote = latest.getJSONObject(i);
        JSONObject song = vote.getJSONObject("detail").getJSONObject("song");
        String olderArt = song.getString("songartwork"), art = server.baseUrl() + "/img/art-live-vote.png";
        // stream() returns copies, so changing this song's artwork alters only what gets
        // published, and the stored vote keeps olderArt.
        song.put("songartwork", art);
        waitFor("the channel subscription", () -> listener.get().isSubscribedTo("stubfm"));
        // Published under a new streamuuid, the vote becomes a second vote row, the newest, at
        // index 0.
        server.publish("stubfm", vote.put("streamuuid", "live-vote"));
        // Reads the image cache's private LruCache by reflection, so the test can see when each
        // artwork URL has been fetched and can evict one.
        LruCache<String, Bitmap> cache = ReflectionHelpers.getField(ImageCache.getImageCache(context()), "mLruCache");
        waitFor("the live vote's artwork", () -> cache.get(art) != null);
        assertEquals(art, ((StreamItemVote) list.getAdapter().getItem(0)).imageUrl);
        int older = list.getAdapter().getCount() - 1;
        while (!(list.getAdapter().getItem(older) instanceof StreamItemVote)) older--;

        // A row bound to the older vote, its artwork fetched again, is recycled at once for the live vote.
        cache.remove(olderArt);
        View row = list.getAdapter().getView(older, null, list);
        // The same view is rebound to the live vote before the older fetch ends; when that fetch
        // lands it must leave the live vote's drawable in place, which assertSame checks against
        // the object shown right after rebinding.
        list.getAdapter().getView(0, row, list);
        ImageView artwork = row.findViewById(R.id.ivVoteSongArtwork);
        Drawable shown = artwork.getDrawable();
        waitFor("the older artwork", () -> cache.get(olderArt) != null);
        assertSame(shown, artwork.getDrawable());
    }

    @Test
    public void adRecordsViewAndClickAndOpensItsLink() throws Exception {
        // Counts are taken before the screen opens, so each check below is relative to them.
        int views = server.adViews("ad-coffee"), clicks = server.adClicks("ad-coffee");
        ListView list = openStream();
        waitFor("the ad view", () -> server.adViews("ad-coffee") == views + 1);
        // The same ad again, live: shown on top and counted once, though three receivers parse it.
        JSONArray latest = server.stream("stubfm");
        JSONObject ad = null;
        for (int i = 0; ad == null; i++) if (latest.getJSONObject(i).getInt("streamtypeid") == 1) ad = latest.getJSONObject(i);
        waitFor("the channel subscription", () -> listener.get().isSubscribedTo("stubfm"));
        // The same ad, with its streamuuid, goes out on the channel; the stub counts one view per
        // request, so reaching views + 2 shows the live copy was counted.
        server.publish("stubfm", ad);
        waitFor("the live ad", () -> row(list, 0).contains("Port 80 Coffee|"));
        waitFor("the live ad view", () -> server.adViews("ad-coffee") == views + 2);
        // A saved ad read back from favorites, as after a start, is not shown and not counted.
        adChoice(list, "Port 80 Coffee|", 1, "Save to Favorites");
        Settings settings = Settings.getCommotionSettings(context());
        // Clearing the private field makes the next getFavorites read the saved list again; it
        // must hold only the ad just saved.
        ReflectionHelpers.setField(settings, "mFavorites", null);
        assertEquals(1, settings.getFavorites().size());
        Thread.sleep(500); // for any request that reading sent
        assertEquals(views + 2, server.adViews("ad-coffee"));

        // Choice 0 is "View Link": a click is counted on the server and the ad's page opens in
        // WebViewActivity.
        adChoice(list, "Port 80 Coffee|", 0, "View Link");
        waitFor("the ad click", () -> server.adClicks("ad-coffee") == clicks + 1);
        Intent web = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebView browser = Robolectric.buildActivity(WebViewActivity.class, web).setup().get().findViewById(R.id.wvBrowser);
        assertEquals(server.baseUrl() + "/web/coffee.html", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void playlistShowsRecentAndLiveSongsAndOpensDetail() throws Exception {
        openStream();
        ListView list = page(1).getView().findViewById(R.id.stHistory);
        List<String> songs = new ArrayList<>();
        JSONArray latest = server.stream("stubfm");
        // Expected rows: the newest song items (type 2) in server order, at most 10, each row
        // ending with title then artist.
        for (int i = 0; i < latest.length() && songs.size() < 10; i++) {
            JSONObject song = latest.getJSONObject(i).getJSONObject("detail");
            if (latest.getJSONObject(i).getInt("streamtypeid") == 2) songs.add(song.getString("songtitle") + "|" + song.getString("songartist") + "|");
        }
        waitFor("the playlist", () -> list.getAdapter().getCount() == songs.size());
        for (int i = 0; i < songs.size(); i++) {
            assertTrue(row(list, i), row(list, i).endsWith(songs.get(i)));
        }

        waitFor("the channel subscription", () -> listener.get().isSubscribedTo("stubfm"));
        // playSong puts a song item into the stream and onto the channel; with null artwork the
        // stub names a generated art-<uuid>.png.
        String played = server.playSong("stubfm", "Live Wire", "The Testers", null).getString("streamuuid");
        try {
            waitFor("the live song", () -> row(list, 0).endsWith("Live Wire|The Testers|"));
        } finally {
            // The song is deleted even when the wait fails, so it does not stay in the server's
            // stream.
            server.deleteStreamItem("stubfm", played);
        }
        assertEquals(songs.size() + 1, list.getAdapter().getCount());

        // Tapping the row's main content must start DetailSongActivity with the live song as its
        // static item.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ssoMainContent).performClick();
        Intent detail = nextStarted(main);
        assertEquals(DetailSongActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Live Wire", DetailSongActivity.item.text);
    }

    @Test
    public void favoritesListSavedSongsAndAdsAndDropRemovedOnes() throws Exception {
        ListView stream = openStream();
        adChoice(stream, "Port 80 Coffee|", 1, "Save to Favorites");
        // The song's row is tapped to open its detail screen, whose star menu item saves it to
        // favorites.
        stream.getAdapter().getView(find(stream, "|Tides of Static|The Loopbacks|"), null, stream).findViewById(R.id.ssoMainContent).performClick();
        // Robolectric's media player needs media info registered for a data source before it can
        // use it; this registers the stub's preview address as a 30000 ms clip for the detail
        // screen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/stream/preview.mp3"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        DetailSongActivity song = Robolectric.buildActivity(DetailSongActivity.class, nextStarted(main)).setup().get();
        shadowOf(song).clickMenuItem(100); // the star

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor("the favorites tab", () -> page(2).getView() != null);
        ListView list = page(2).getView().findViewById(R.id.fvList);
        // Two favorites in save order: the ad first, then the song.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0).endsWith("Port 80 Coffee|Two espressos for the price of one this week.|"));
        assertTrue(row(list, 1).endsWith("Tides of Static|The Loopbacks|"));

        adChoice(list, "Port 80 Coffee|", 1, "Remove from Favorites");
        waitFor("the removal", () -> list.getAdapter().getCount() == 1);
        assertTrue(row(list, 0).endsWith("Tides of Static|The Loopbacks|"));

        // A closed screen's tab no longer listens for removals.
        Favorites closed = (Favorites) page(2);
        app.pause().stop().destroy();
        // LocalBroadcastManager's private receivers map keys each registered receiver; the
        // destroyed tab's receiver must no longer be among them.
        assertFalse(((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context()), "mReceivers"))
                .containsKey(closed.broadcastReceiver));
    }

    private ListView openStream() {
        main = (app = startApp()).get();
        ListView list = StreamFragment.currentInstance.history;
        waitFor("the stream", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * The casts here and to Favorites later rely on getItem handing back the fragment shown in the
     * pager.
     */
    private Fragment page(int i) {
        return ((MainPageAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(i);
    }

    /** Taps the ad row showing the text and the dialog choice at the index, checking its label. */
    private static void adChoice(ListView list, String text, int index, String label) {
        list.getAdapter().getView(find(list, text), null, list).findViewById(R.id.saMainContent).performClick();
        // The tap opens an AlertDialog; ShadowAlertDialog gives back the one shown last.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(label, dialog.getListView().getAdapter().getItem(index));
        shadowOf(dialog).clickOnItem(index);
    }

    private static PopupWindow popup() {
        // The latest PopupWindow shown in the application, or null when none has been shown; the
        // nugget check tests for null first.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The first row whose texts contain the given ones, or -1. */
    private static int find(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).contains(text)) return i;
        }
        return -1;
    }

    /**
     * A new row view with no view to recycle, so its texts reflect the adapter's current item.
     */
    private static String row(ListView list, int i) {
        return texts(list.getAdapter().getView(i, null, list));
    }

    private static String texts(View v) {
        // Depth first: a row whose children are TextViews "Sam" and "likes" and an ImageView
        // yields "Sam|likes|"; views that are neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}

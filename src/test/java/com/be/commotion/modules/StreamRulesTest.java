/*
 * Exercises StreamItem.processMessage, which turns a stream JSON message into a typed item chosen
 * by its streamtypeid, or by its type field for deletes, and the way Settings keeps favourites and
 * votes across a reload. The messages rely on org.json's lenient syntax: unquoted keys and values,
 * and single-quoted strings. Each test first sets the wall key and device user on the HTTP client
 * singleton, because parsing an ad records a view through it.
 */
package com.be.commotion.modules;

import static org.junit.Assert.*;

import com.be.commotion.AppTestBase;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.modules.stream.items.StreamItemDelete;
import com.be.commotion.modules.stream.items.StreamItemNugget;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.modules.stream.items.StreamItemVote;
import com.be.commotion.util.CommotionHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StreamRulesTest extends AppTestBase {

    /**
     * Type 2 song message: the item's identifying uuid comes from songuuid (g1), while streamuuid
     * (p1) is kept separately.
     */
    private static final String SONG = "{streamtypeid:2,streamuuid:p1,timestamp:5,detail:{songtitle:S,songartist:A,songuuid:g1,score:7}}";
    /**
     * Type 1 ad message: here the identifying uuid is the streamuuid a1, not the aduuid ad9.
     */
    private static final String AD = "{streamtypeid:1,streamuuid:a1,detail:{title:T,text:X,url:'http://u',aduuid:ad9,image:''}}";

    @Before
    public void signedIn() {
        // As MainActivity sets them up before the stream loads (an ad records its view when parsed).
        CommotionHttpClient.getInstance(context()).setCommotionWallKey("stubfm_droid");
        CommotionHttpClient.getInstance(context()).setCommotionUser(CommotionUser.getDeviceUser(context()));
    }

    /**
     * Returns null for an unknown or missing type and throws JSONException when detail is absent,
     * as badMessages checks.
     */
    private static StreamItem parse(String json) throws JSONException {
        return StreamItem.processMessage(context(), new JSONObject(json));
    }

    @Test
    public void eachTypeBecomesItsItem() throws Exception {
        StreamItemAd ad = (StreamItemAd) parse(AD);
        // Fields are joined with pipes so that a single assertion shows every value when it fails.
        assertEquals("T|X|http://u|ad9|a1|a1", ad.caption + "|" + ad.text + "|" + ad.adUrl + "|" + ad.adUuid + "|" + ad.streamUuid + "|" + ad.identifyingUuid);
        StreamItemSong song = (StreamItemSong) parse(SONG);
        assertEquals("S|A|7|g1|p1", song.text + "|" + song.artist + "|" + song.score + "|" + song.identifyingUuid + "|" + song.streamUuid);
        // The shout's ' M ' comes back trimmed to "M", its identifying uuid is its streamuuid, its
        // parent uuid is kept, type 3 is not DJ chat, and the media URL makes hasMediaAudio true.
        StreamItemShout shout = (StreamItemShout) parse("{streamtypeid:3,streamuuid:s1,parentstreamuuid:s0,detail:{caption:C,msg:' M ',media:'http://m/a.m4a'}}");
        assertEquals("C|M|s1|s0|false|true", shout.caption + "|" + shout.text + "|" + shout.identifyingUuid + "|"
                + shout.parentStreamUuid + "|" + shout.isDjChat + "|" + shout.hasMediaAudio());
        // Type 4 has the same shape but is flagged as DJ chat.
        assertTrue(parse("{streamtypeid:4,streamuuid:d1,detail:{msg:M}}").isDjChat);
        assertEquals("Fact", ((StreamItemNugget) parse("{streamtypeid:5,streamuuid:n1,detail:{msg:Fact}}")).text);
        StreamItemVote vote = (StreamItemVote) parse("{streamtypeid:6,streamuuid:v1,detail:{voted:-1,user:{caption:U,avatar:''},"
                + "song:{songtitle:S,songartist:A,songuuid:g1,streamuuid:p1}}}");
        // The vote's identifying uuid joins the song's streamuuid and songuuid with an underscore:
        // p1 and g1 give p1_g1.
        assertEquals("U|-1|S|A|p1_g1", vote.userCaption + "|" + vote.voteDirection + "|" + vote.songTitle + "|" + vote.artist + "|" + vote.identifyingUuid);
        // An empty avatar string still yields a non-null avatar image.
        assertNotNull(vote.avatarImage);
        // A delete is recognised by its type field alone, with no streamtypeid.
        StreamItem delete = parse("{type:deleteStream,streamuuid:s1,detail:{}}");
        assertEquals(StreamItemDelete.class, delete.getClass());
        assertEquals("s1", delete.identifyingUuid);
    }

    @Test
    public void badMessages() throws Exception {
        // A detail given as a JSON string is parsed as an object all the same.
        assertEquals("hi", parse("{streamtypeid:5,streamuuid:n1,detail:'{\"msg\":\"hi\"}'}").text);
        // Type 9 is unknown, so no item is made; the next line has no type at all and also gives
        // null.
        assertNull(parse("{streamtypeid:9,streamuuid:z,detail:{}}"));
        assertNull(parse("{streamuuid:z,detail:{}}"));
        try {
            parse("{streamtypeid:3,streamuuid:z}");
            fail("a message without detail is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void favoritesAndVotesAreKeptAcrossReads() throws Exception {
        Settings settings = Settings.getCommotionSettings(context());
        // The song is added twice but stored once, so two favourites remain after the reload.
        settings.addFavorite(parse(AD));
        settings.addFavorite(parse(SONG));
        settings.addFavorite(parse(SONG));
        settings.addVote("p1");
        // Clearing the static forces the next getCommotionSettings to build a new instance,
        // showing that favourites and votes were written to storage rather than only held in
        // memory.
        ReflectionHelpers.setStaticField(Settings.class, "sCommotionSettings", null);

        settings = Settings.getCommotionSettings(context());
        assertEquals(2, settings.getFavorites().size());
        // Favourites keep their insertion order, so the song is at index 1, and it comes back
        // marked as a favourite.
        StreamItemSong song = (StreamItemSong) settings.getFavorites().get(1);
        assertEquals("S|A|true", song.text + "|" + song.artist + "|" + song.isFavorite);
        // A newly parsed ad is already marked as a favourite, so parsing consults the stored
        // favourites.
        assertTrue(parse(AD).isFavorite);
        // Votes are looked up by stream uuid: p1 was voted for, a1 was not.
        assertTrue(settings.hasVotedFor("p1"));
        assertFalse(settings.hasVotedFor("a1"));

        settings.removeFavorite("a1");
        ReflectionHelpers.setStaticField(Settings.class, "sCommotionSettings", null);
        // The removal of a1 survives a reload; the song favourite is found by its identifying uuid
        // g1.
        assertFalse(Settings.getCommotionSettings(context()).isFavorite("a1"));
        assertTrue(Settings.getCommotionSettings(context()).isFavorite("g1"));
    }
}

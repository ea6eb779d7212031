/*
 * Robolectric tests for Facebook and Twitter sign-in and cross-posting from the shout screen and
 * the settings. A loopback HTTP server started once per class answers every Twitter call with 401
 * and records each path and body in `twitterCalls`. twitter4j is pointed at it through system
 * properties that are cleared afterwards. Facebook is set up by saving a cached token the SDK
 * loads, and the tests check the SDK's error dialog, the progress indicators, the cross-post
 * flags, the settings summaries and unlinking.
 */
package com.be.commotion.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.EditText;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.util.SocialHelpers;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Facebook and Twitter, followed to the SDK calls; no network reaches either service here. */
public class SocialJobTest extends AppTestBase {

    /** Calls that reached Twitter's addresses, which twitter4j's own settings point at a loopback port that refuses them all. */
    private static final List<String> twitterCalls = new CopyOnWriteArrayList<>();
    private static HttpServer twitter;

    @BeforeClass
    public static void twitterRefusesEveryCall() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back below.
        twitter = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        twitter.createContext("/", ex -> {
            // Each call is recorded as its URL-decoded path, a space and its body, so tests can
            // match strings such as "/1.1/statuses/update.json status=Cross-posted".
            twitterCalls.add(URLDecoder.decode(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            // A 401 with length -1 sends no body, so every Twitter call fails.
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        twitter.start();
        String address = "http://127.0.0.1:" + twitter.getAddress().getPort();
        // These system properties send twitter4j's request-token and REST calls to the local
        // server.
        System.setProperty("twitter4j.oauth.requestTokenURL", address + "/oauth/request_token");
        System.setProperty("twitter4j.restBaseURL", address + "/1.1/");
    }

    @AfterClass
    public static void stopTwitter() {
        // Clearing the properties after the class keeps other test classes from reaching the
        // stopped server.
        System.clearProperty("twitter4j.oauth.requestTokenURL");
        System.clearProperty("twitter4j.restBaseURL");
        twitter.stop(0);
    }

    private void waitForTwitterCall(String what, String part) {
        // Polls until any recorded call contains `part`.
        waitFor(what, () -> twitterCalls.stream().anyMatch(c -> c.contains(part)));
    }

    private ShoutFragment compose(MainActivity main) {
        shadowOf(main).clickMenuItem(10);
        return Robolectric.buildActivity(ShoutFragment.class, nextStarted(main)).setup().get();
    }

    /** A Facebook token the SDK cached at an earlier sign-in: the session opens without its login screen. */
    private static void facebookSignedInBefore() {
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "cached-token");
        // The token expires one hour (3600000 ms) from now, so the SDK treats it as valid and
        // opens the session from it.
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile"));
        new SharedPreferencesTokenCachingStrategy(context()).save(token);
    }

    private void assertFacebookErrorDialog() {
        waitFor("the Facebook error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must carry the app's Facebook authentication error title.
        assertEquals(context().getString(R.string.dialog_title_fb_auth_error), shadowOf(dialog).getTitle());
    }

    @Test
    public void shoutScreenFacebookSignInErrorShowsItsDialog() {
        ShoutFragment shout = compose(startApp().get());
        // The cached token is saved after the screen opens but before the button is pressed, so
        // the press finds it.
        facebookSignedInBefore();
        shout.btnFacebook.performClick();
        assertEquals(View.VISIBLE, shout.pbFacebook.getVisibility());
        assertFacebookErrorDialog();
        // After the error the spinner is hidden again and Facebook cross-posting stays off.
        assertEquals(View.GONE, shout.pbFacebook.getVisibility());
        assertFalse(shout.doFacebookPost);
    }

    @Test
    public void shoutScreenTwitterButtonSignsInOrTogglesAndAFailedPostIsReported() throws Exception {
        MainActivity main = startApp().get();
        ShoutFragment shout = compose(main);
        shout.btnTwitter.performClick();
        // With no Twitter token stored, the button starts a sign-in, showing the spinner and
        // leaving cross-posting off.
        assertEquals(View.VISIBLE, shout.pbTwitter.getVisibility());
        assertFalse(shout.doTwitterPost);
        // The callback names "ShoutFragment" as its context so the sign-in can return to this
        // screen.
        waitForTwitterCall("the sign-in from the shout screen", "/oauth/request_token oauth_callback=oauth://commotionTwitterAuth?context=ShoutFragment");

        Settings.getCommotionSettings(context()).setTwitterOauthToken("token");
        Settings.getCommotionSettings(context()).setTwitterOauthSecret("secret");
        shout = compose(main);
        shout.btnTwitter.performClick();
        // With a token and secret stored, each press toggles cross-posting: on, then off, then on
        // again at the third press.
        assertTrue(shout.doTwitterPost);
        shout.btnTwitter.performClick();
        assertFalse(shout.doTwitterPost);
        shout.btnTwitter.performClick();

        // The id of the current newest stream entry, kept to check afterwards that no new shout
        // was added.
        String newest = server.stream("stubfm").getJSONObject(0).getString("streamuuid");
        ((EditText) shout.findViewById(R.id.txtShoutMessage)).setText("Cross-posted");
        shadowOf(shout).clickMenuItem(110);
        // The tweet fails with 401, so the Twitter error toast shows.
        waitFor("the Twitter error", () -> context().getString(R.string.post_error_twitter).equals(ShadowToast.getTextOfLatestToast()));
        waitForTwitterCall("the tweet", "/1.1/statuses/update.json status=Cross-posted");
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        // A failed cross-post dismisses the progress dialog, adds nothing to the stream and keeps
        // the screen open.
        assertEquals(newest, server.stream("stubfm").getJSONObject(0).getString("streamuuid"));
        assertFalse(shout.isFinishing());
    }

    @Test
    public void settingsShowLinkedAccountsAndStartTheSignIns() {
        MainActivity main = startApp().get();
        Settings stored = Settings.getCommotionSettings(context());
        stored.setTwitterAccountName("tw-user");
        SettingsFragment prefs = openSettings(main);
        SwitchPreferenceCompat twitter = (SwitchPreferenceCompat) prefs.findPreference(main.getString(R.string.setting_key_twitter));
        SwitchPreferenceCompat facebook = (SwitchPreferenceCompat) prefs.findPreference(main.getString(R.string.setting_key_facebook));
        // The Twitter summary shows the stored account name. Facebook has no linked account yet.
        assertEquals("Linked to tw-user", twitter.getSummary().toString());
        assertEquals("No account linked", facebook.getSummary().toString());

        facebookSignedInBefore();
        // With the cached token, turning on the Facebook switch goes through the same sign-in and
        // shows the same error dialog.
        facebook.performClick();
        assertFacebookErrorDialog();
        twitter.performClick();
        // The callback here names "SettingsActivity" as its context.
        waitForTwitterCall("the sign-in from the settings", "/oauth/request_token oauth_callback=oauth://commotionTwitterAuth?context=SettingsActivity");

        // Switched off again, each account is unlinked.
        stored.setTwitterOauthToken("token");
        stored.setTwitterOauthSecret("secret");
        stored.setFacebookToken("fb-token");
        // The cached token left the SDK's active session open, so switching Facebook off has a
        // session to close.
        assertTrue(Session.getActiveSession().isOpened());
        twitter.performClick();
        facebook.performClick();
        // Switching off clears the Twitter login, closes the Facebook session, removes the SDK's
        // cached token and empties the stored Facebook token.
        assertFalse(SocialHelpers.getIsTwitterLoggedIn(context()));
        assertFalse(Session.getActiveSession().isOpened());
        assertFalse(new SharedPreferencesTokenCachingStrategy(context()).load().containsKey(TokenCachingStrategy.TOKEN_KEY));
        assertEquals("", stored.getFacebookToken());
        ShoutFragment shout = compose(main);
        shout.btnTwitter.performClick();
        // Once unlinked, the shout screen's Twitter button starts a new sign-in instead of
        // toggling.
        assertEquals(View.VISIBLE, shout.pbTwitter.getVisibility());
        assertFalse(shout.doTwitterPost);
        assertEquals("No account linked", openSettings(main).findPreference(main.getString(R.string.setting_key_twitter)).getSummary().toString());
    }

    @Test
    public void twitterSignInCallbackReopensTheScreenThatStartedIt() {
        startApp();
        // The callback URI's `context` parameter selects the screen to reopen. Each case builds a
        // new main activity from a VIEW intent carrying that URI.
        for (Class<?> screen : new Class<?>[] {ShoutFragment.class, SettingsActivity.class}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "oauth://commotionTwitterAuth?context=" + screen.getSimpleName() + "&oauth_verifier=x"))).setup().get();
            Intent reopened = nextStarted(main);
            assertEquals(screen.getName(), reopened.getComponent().getClassName());
            // Both reopened screens get `EXTRA_DO_TWITTER_POST` set to true.
            assertTrue(reopened.getBooleanExtra(ShoutFragment.EXTRA_DO_TWITTER_POST, false));
            if (screen == ShoutFragment.class) { // reopened with cross-posting on
                // Built from that intent, the shout screen starts with cross-posting on.
                assertTrue(Robolectric.buildActivity(ShoutFragment.class, reopened).setup().get().doTwitterPost);
            }
        }
    }
}

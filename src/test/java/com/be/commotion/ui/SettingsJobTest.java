/*
 * Robolectric tests that drive the app's subscription tab, settings list and settings menu against
 * the stub server in `server`, reading results back from the server and from the default shared
 * preferences. Each test starts the app with `startApp`, reaches the settings screen through
 * `openSettings`, and uses `waitFor` to poll until asynchronous work lands. The subscription tests
 * check that a choice reaches both the server and the preferences file, and that a choice the
 * server refuses is taken back. The other tests check the autoplay and popup switches and the
 * screens the settings menu starts.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.adapters.MainPageAdapter;
import com.be.commotion.modules.CommotionUser;
import com.be.commotion.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class SettingsJobTest extends AppTestBase {

    /**
     * The saved subscription choices. The default is an empty set when the key was never written,
     * so callers can compare with `Set.of(...)` directly without a null check.
     */
    private static Set<String> stored() {
        return PreferenceManager.getDefaultSharedPreferences(context()).getStringSet("subscriptions", new HashSet<String>());
    }

    /**
     * The newest popup Robolectric recorded for the application, or null while no popup has been
     * shown since the test began.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The subscriptions the stub server holds for station "stubfm" under this device user's key,
     * so each check sees the server's side rather than the app's.
     */
    private Set<String> onServer() {
        return server.subscriptions("stubfm", CommotionUser.getDeviceUser(context()).getUserKey());
    }

    /** The subscription tab's check box for the given row. */
    private static CheckBox subscriptionBox(MainActivity main, int row) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Selecting page 4 and then idling the main looper runs the queued page work, so the
        // fragment's view exists before `getView()` reads it.
        pager.setCurrentItem(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView tab = (ListView) ((MainPageAdapter) pager.getAdapter()).getItem(4).getView();
        // The tab must list exactly three subscriptions. The tests click rows 1 and 2, which are
        // contests and concerts.
        assertEquals(3, tab.getAdapter().getCount());
        // Passing a null convert view inflates a new row on every call, so callers fetch the box
        // again for each click instead of keeping an old one.
        return tab.getAdapter().getView(row, null, tab).findViewById(R.id.chkSubscription);
    }

    @Test
    public void subscriptionTabAndSettingsListSubscribeAndRemember() throws Exception {
        MainActivity main = startApp().get();
        CheckBox contests = subscriptionBox(main, 1);
        assertEquals("Contests and giveaways", contests.getText().toString());
        contests.performClick();
        // Subscribing runs in the background, so the test polls until both the server and the
        // preferences show the choice.
        waitFor("the subscription", () -> onServer().equals(Set.of("contests")) && stored().equals(Set.of("contests")));
        subscriptionBox(main, 2).performClick();
        // A second click adds to the first choice rather than replacing it, so the expected set
        // grows to contests and concerts.
        waitFor("the second", () -> onServer().equals(Set.of("contests", "concerts")) && stored().equals(Set.of("contests", "concerts")));
        // Remembered: written to the preferences file, not only changed in memory.
        assertTrue(new String(Files.readAllBytes(new File(context().getDataDir(), "shared_prefs/com.be.commotion_preferences.xml").toPath()))
                .contains("<string>concerts</string>"));

        // The settings list shows the same choices and changes them through its dialog.
        SettingsFragment settings = openSettings(main);
        // The preference uses the same "subscriptions" key that `stored()` reads, so both screens
        // share one saved set.
        MultiSelectListPreference list = (MultiSelectListPreference) settings.findPreference("subscriptions");
        // The entries come in the tab's row order, so index 1 here is the same contests choice as
        // row 1 of the tab.
        assertEquals("[Station news, Contests and giveaways, Concert alerts]", Arrays.toString(list.getEntries()));
        assertEquals(Set.of("contests", "concerts"), list.getValues());
        list.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The preference dialog is found by the support preference library's dialog fragment tag
        // once the looper has idled.
        DialogFragment dialogFragment = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // Item 1 is contests, which is currently checked, so this click unchecks it. The positive
        // button then commits the remaining set {concerts}.
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the change on the server", () -> onServer().equals(Set.of("concerts")));
        assertEquals(Set.of("concerts"), stored());
    }

    @Test
    public void failedSubscribeLeavesTheStoredChoiceUnchanged() throws Exception {
        MainActivity main = startApp().get();
        // Station 0 from the stub's default data is kept unchanged so the `finally` block can
        // restore it.
        JSONObject original = new JSONObject(new String(Files.readAllBytes(StubServer.DEFAULT_DATA))).getJSONArray("stations").getJSONObject(0);
        // The server stops offering the subscriptions, so subscribing fails.
        JSONObject changed = new JSONObject(original.toString());
        // Copying through `toString()` makes `changed` independent, so emptying the fifth menu
        // item's `moduleData` leaves `original` intact.
        changed.getJSONArray("menuItems").getJSONObject(4).put("moduleData", new JSONObject());
        server.addStation(changed);
        // The `finally` block puts the original station back even when an assertion fails, so
        // later tests see the default configuration.
        try {
            subscriptionBox(main, 1).performClick();
            // The failure is only visible as a log line, so any entry under the adapter's tag
            // counts as "it failed".
            waitFor("the failure", () -> ShadowLog.getLogsForTag("SubscriptionListAdapter").size() > 0);
            assertTrue(stored().isEmpty());
            assertTrue(onServer().isEmpty());
            // The settings list takes back a choice that the server refused.
            SettingsFragment settings = openSettings(main);
            MultiSelectListPreference list = (MultiSelectListPreference) settings.findPreference("subscriptions");
            list.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                    .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG")).getDialog();
            shadowOf(dialog.getListView()).performItemClick(1);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("the settings failure", () -> ShadowLog.getLogsForTag("SettingsFragment").stream()
                    .anyMatch(l -> l.msg.startsWith("Failed to subscribe")));
            assertTrue(stored().isEmpty());
            // The preference's in-memory values are reset along with the file, so the dialog won't
            // show the refused choice as checked.
            assertTrue(list.getValues().isEmpty());
            // Started again with that configuration, the settings list offers no subscriptions.
            MultiSelectListPreference restarted = (MultiSelectListPreference) openSettings(startApp().get()).findPreference("subscriptions");
            assertEquals(0, restarted.getEntries().length);
        } finally {
            server.addStation(original);
        }
    }

    @Test
    public void autoplaySwitchPlaysOnConnectAndPopupSwitchLetsNuggetsShow() throws Exception {
        DataSource stream = DataSource.toDataSource(context(), Uri.parse(server.baseUrl() + "/stream/station.mp3"));
        // The shadow player only knows sources that have media info registered. This registers one
        // hour (3600000 ms) for the stream URL the app will play.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity main = startApp().get();
        // Autoplay is still off, so the first start creates no player.
        assertNull(ReflectionHelpers.getField(audio.get(), "mPlayer"));
        // The nugget is published only after the app listens on "stubfm"; a message published
        // earlier would reach no one.
        waitFor("the live channel", () -> server.pubnubChannels().contains("stubfm"));
        JSONObject nugget = new JSONObject().put("streamtypeid", 5).put("streamuuid", "n1").put("timestamp", 1)
                .put("detail", new JSONObject().put("msg", "A nugget"));
        server.publish("stubfm", nugget);
        waitFor("the nugget received", () -> ShadowLog.getLogsForTag("StreamListenerService").stream()
                .anyMatch(l -> l.msg.startsWith("Received message")));
        // Received while the popup switch is off, the nugget shows no popup.
        assertNull(popup());

        SettingsFragment settings = openSettings(main);
        // Each `performClick` flips a switch, so these two clicks turn autoplay and popups on.
        settings.findPreference("autoplay").performClick();
        settings.findPreference("popup").performClick();

        // `put` changes the same object, so this republishes it as a second message with id "n2".
        server.publish("stubfm", nugget.put("streamuuid", "n2"));
        waitFor("the nugget popup", () -> popup() != null);
        // The nugget text sits in the first child of the popup's content view.
        assertEquals("A nugget", ((TextView) ((ViewGroup) popup().getContentView()).getChildAt(0)).getText().toString());

        // Started again, the app plays on connect: the stream the server's .pls names.
        startApp();
        // This start follows the autoplay switch, so the test waits until the audio service's
        // private player exists and reports that it is playing.
        waitFor("the stream playing", () -> {
            MediaPlayer player = ReflectionHelpers.getField(audio.get(), "mPlayer");
            return player != null && player.isPlaying();
        });
        MediaPlayer player = ReflectionHelpers.getField(audio.get(), "mPlayer");
        // The player must have been given the exact data source registered above.
        assertEquals(stream, shadowOf(player).getDataSource());
    }

    @Test
    public void settingsMenuOpensTermsPrivacyAboutAndProfile() {
        MainActivity main = startApp().get();
        SettingsActivity settings = (SettingsActivity) openSettings(main).getActivity();
        clickMenu(settings, R.string.menu_tos);
        // `nextStarted` returns the intent the click started. Building that activity shows which
        // URL its web view loaded.
        WebView terms = Robolectric.buildActivity(TermsOfServiceActivity.class, nextStarted(settings)).setup().get().findViewById(R.id.wvBrowser);
        assertEquals(server.baseUrl() + "/web/terms.html", shadowOf(terms).getLastLoadedUrl());
        clickMenu(settings, R.string.menu_privacy);
        WebView privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, nextStarted(settings)).setup().get().findViewById(R.id.wvBrowser);
        assertEquals(server.baseUrl() + "/web/privacy.html", shadowOf(privacy).getLastLoadedUrl());
        clickMenu(settings, R.string.menu_about_us);
        // About us and profile are checked only by the class name in the started intent.
        assertEquals(AboutUsActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        clickMenu(settings, R.string.menu_profile);
        assertEquals(ProfileActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        // Opening the profile stores the device user's public key and endpoint id in
        // `ProfileActivity`'s static fields, and the test reads them from there.
        assertEquals(CommotionUser.getDeviceUser(context()).getUserPublicKey(), ProfileActivity.publicKey);
        assertEquals("2", ProfileActivity.endpointId);
    }
}

/*
 * Robolectric tests of how the app gets from StartupActivity to MainActivity, using the stub
 * server's station configuration. They cover a single station opening the main screen directly,
 * several stations going through the picker dialog, push token registration, configuration without
 * a secondary splash, and an unreachable server ending startup. Tests that change the server's
 * data or stop the server restore the default in a finally block, because the same `server` field
 * carries into later tests.
 */
package com.be.commotion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.AppTestBase;
import com.be.commotion.R;
import com.be.commotion.modules.CommotionUser;
import com.be.commotion.modules.Settings;
import com.be.commotion.stub.StubServer;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StartupJobTest extends AppTestBase {

    @Test
    public void oneStationGoesStraightToMainWithATabPerVisibleButtonAndItsMenu() throws Exception {
        // The default data file supplies the station that the server serves first.
        JSONObject station = new JSONObject(new String(Files.readAllBytes(StubServer.DEFAULT_DATA)))
                .getJSONArray("stations").getJSONObject(0);
        // The station and its menuItems are copied through toString, so `station` stays untouched
        // for the restore. Index 6 is overwritten with a WebView item whose showInMenu is false,
        // and that item gets no page, leaving 6.
        server.addStation(new JSONObject(station.toString()).put("menuItems",
                new JSONArray(station.getJSONArray("menuItems").toString()).put(6, new JSONObject().put("moduleType", "WebView")
                        .put("buttonImage", "radio-web.png").put("showInMenu", false).put("moduleData", new JSONObject()))));
        try {
            MainActivity main = startApp().get();
            // With only one station, it is saved as current without any picker being shown.
            assertEquals("stubfm", Settings.getCommotionSettings(context()).getCurrentStationKey());
            ViewPager pager = main.findViewById(R.id.pager);
            assertEquals(6, pager.getAdapter().getCount());
            // The title comes from the first page.
            assertEquals("Stream", main.getTitle().toString());
            clickMenu(main, R.string.menu_notifications);
            assertEquals(NotificationActivity.class.getName(), nextStarted(main).getComponent().getClassName());
            clickMenu(main, R.string.menu_exit);
            assertTrue(main.isFinishing());
        } finally {
            // The untouched copy is added back under the same key.
            server.addStation(station);
        }
    }

    @Test
    public void severalStationsArePickedFromTheList() throws Exception {
        // A copy of the default station under a new key and title gives the server two stations.
        JSONObject second = new JSONObject(new String(Files.readAllBytes(StubServer.DEFAULT_DATA)))
                .getJSONArray("stations").getJSONObject(0).put("stationKey", "stubtwo").put("stationTitle", "Stub Two");
        server.addStation(second);
        try {
            StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
            // The picker dialog is added asynchronously after the configuration loads, so the test
            // waits for its fragment tag.
            waitFor("the station picker", () -> startup.getSupportFragmentManager().findFragmentByTag("stationPickerFrag") != null);
            StationPickerFragment picker = (StationPickerFragment) startup.getSupportFragmentManager().findFragmentByTag("stationPickerFrag");
            ListView list = picker.getDialog().findViewById(R.id.spList);
            List<String> titles = new ArrayList<>();
            // Each row's name is read through the adapter. The names are compared as a set because
            // row order is not fixed, and the click uses the index where "Stub Two" landed.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.spiName)).getText().toString());
            }
            assertEquals(Set.of("Stub FM", "Stub Two"), new HashSet<>(titles));
            shadowOf(list).performItemClick(titles.indexOf("Stub Two"));
            Intent main = nextStarted(startup);
            assertEquals("stubtwo", Settings.getCommotionSettings(context()).getCurrentStationKey());
            // openMain builds MainActivity from the started intent; its station must be the one
            // picked.
            assertEquals("Stub Two", openMain(main).get().mStation.getStationTitle());
        } finally {
            server.removeStation("stubtwo");
        }
    }

    @Test
    public void pushTokenIsRegisteredSavedAndSentWithTheUser() throws Exception {
        startApp();
        // The raw GCM token is looked up on the server to find the SNS endpoint ARN made for it.
        // The app stores that endpoint, not the raw token, as its push token.
        String token = InstanceID.getInstance(context()).getToken(context().getString(R.string.ua_google_project), "GCM");
        String endpoint = server.snsEndpointArn(token);
        assertNotNull(endpoint);
        assertEquals(endpoint, Settings.getCommotionSettings(context()).getPushToken());
        String userKey = CommotionUser.getDeviceUser(context()).getUserKey();
        // The user is provisioned asynchronously and must carry the same endpoint in its pushtoken
        // field.
        waitFor("the provisioned user", () -> {
            try {
                JSONObject user = server.user(userKey);
                return user != null && endpoint.equals(user.getString("pushtoken"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void configurationWithoutSplashesGoesStraightToMain() throws Exception {
        // The replacement server reuses the port, so the app reaches it at the same base URL.
        int port = server.port();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(StubServer.DEFAULT_DATA)));
        // With secondarySplash removed, startup still has to land on MainActivity for stubfm.
        data.remove("secondarySplash");
        server.stop();
        server = new StubServer(data.toString(), port);
        try {
            assertEquals("stubfm", startApp().get().mStation.getStationKey());
        } finally {
            server.stop();
            // Restores the default data on the same port for later tests.
            server = StubServer.start(StubServer.DEFAULT_DATA, port);
        }
    }

    @Test
    public void failedConfigurationEndsStartup() throws Exception {
        int port = server.port();
        // With the server stopped, the configuration request fails. StartupActivity must then
        // finish without starting any activity.
        server.stop();
        try {
            ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
            waitFor("startup to finish", () -> startup.get().isFinishing());
            assertNull(shadowOf(startup.get()).getNextStartedActivity());
        } finally {
            server = StubServer.start(StubServer.DEFAULT_DATA, port);
        }
    }
}

package com.be.commotion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.android.volley.RequestQueue;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.service.StreamListenerService;
import com.be.commotion.service.StreamingAudioService;
import com.be.commotion.stub.StubServer;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.SettingsActivity;
import com.be.commotion.ui.SettingsFragment;
import com.be.commotion.ui.StartupActivity;
import com.be.commotion.util.CommotionHttpClient;
import com.pubnub.api.PubNub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against one replacement server (stubs/server) per test JVM, with the
 * app's address settings pointed at it. The app's singletons are cleared before each test, since
 * Robolectric keeps static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaSessionHost.class)
public abstract class AppTestBase {

    protected static StubServer server;

    /** The app's services, created as the system would and bound or started through the test host. */
    protected ServiceController<StreamListenerService> listener;
    protected ServiceController<StreamingAudioService> audio;
    private final Map<String, ServiceController<?>> hosted = new HashMap<>();
    private final List<ServiceController<?>> allHosted = new ArrayList<>();

    @Before
    public void startServerAndClearApp() throws Exception {
        if (server == null) {
            server = StubServer.start();
            for (Map.Entry<String, String> e : server.appProperties().entrySet()) {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        String[][] singletons = {
                {"com.be.commotion.util.CommotionHttpClient", "sInstance"},
                {"com.be.commotion.modules.Settings", "sCommotionSettings"},
                {"com.be.commotion.modules.StationManager", "sStationManager"},
                {"com.be.commotion.modules.CommotionUser", "sDeviceCommotionUser"},
                {"com.be.commotion.modules.ImageCache", "sImageCache"},
                {"com.be.commotion.modules.SplashCache", "sSplashCache"},
                {"com.be.commotion.ui.PlaylistFragment", "sPlaylistFragment"},
                {"com.be.commotion.ui.StreamFragment", "currentInstance"},
                // Libraries' statics that would hold an earlier test's application and receivers.
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.facebook.Session", "activeSession"},
                {"com.facebook.Session", "staticContext"},
        };
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // The last test's requests still in flight would answer into its views during this one.
            if (f.get(null) instanceof CommotionHttpClient || f.get(null) instanceof ImageCache) {
                ((RequestQueue) ReflectionHelpers.getField(f.get(null), "mRequestQueue")).cancelAll(request -> true);
            }
            f.set(null, null);
        }
        // An installed app always has a signature; Robolectric's package has none.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .signatures = new Signature[] {new Signature("00")};
    }

    /** The hosted services are not destroyed; their PubNub clients are stopped here so that none delivers into a later test. */
    @After
    public void stopLiveClients() {
        for (ServiceController<?> c : allHosted) {
            if (c.get() instanceof StreamListenerService) {
                PubNub pubnub = ReflectionHelpers.getField(c.get(), "mPubNub");
                if (pubnub != null) pubnub.destroy();
            }
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 15 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one started, waiting for it. */
    protected Intent nextStarted(Activity from) {
        waitFor("an activity start", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Launches the app from StartupActivity as the launcher does, and opens the MainActivity it
     * starts, with its services hosted; waits until the audio service is connected.
     */
    protected ActivityController<MainActivity> startApp() {
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        Intent main = nextStarted(startup.get());
        return openMain(main);
    }

    protected ActivityController<MainActivity> openMain(Intent main) {
        // Services the previous screen started or bound are answered first, as the system would.
        deliverStartedServices();
        listener = hostService(StreamListenerService.class, new Intent(context(), StreamListenerService.class));
        audio = hostService(StreamingAudioService.class, new Intent("android.media.browse.MediaBrowserService")
                .setComponent(new ComponentName(context(), StreamingAudioService.class)));
        MediaSessionHost.session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(audio.get(), "mSession"))
                .getMediaSession();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).create();
        // The system starts a service before it answers a later bind.
        deliverStartedServices();
        controller.start().postCreate(null).resume().visible();
        waitFor("the audio service connection",
                () -> MediaControllerCompat.getMediaController(controller.get()) != null);
        return controller;
    }

    /** Creates the service and answers binds of the given intent with its binder, as the system does. */
    protected <T extends Service> ServiceController<T> hostService(Class<T> type, Intent bindIntent) {
        ServiceController<T> controller = Robolectric.buildService(type, bindIntent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, new ComponentName(context(), type), controller.get().onBind(bindIntent));
        hosted.put(type.getName(), controller);
        allHosted.add(controller);
        return controller;
    }

    /** Hands each startService intent to the hosted service it names. */
    protected void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<?> controller = hosted.get(intent.getComponent().getClassName());
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /** Builds the activity's options menu and selects the item with the given title, as a tap does. */
    protected static void clickMenu(Activity activity, int titleRes) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    /** Opens Settings from the main screen's menu and returns its preferences. */
    protected SettingsFragment openSettings(MainActivity main) {
        clickMenu(main, R.string.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(main)).setup().get();
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_frame);
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}

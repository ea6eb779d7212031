/*
 * Drives one full launch and reports on it, without asserting anything: StartupActivity either
 * starts the next activity itself or shows a station picker, and both outcomes are handled before
 * the started intent goes to openMain from AppTestBase, which hosts the services. Once the stream
 * history has rows, it prints the server, station, title and a depth-first walk of the visible
 * texts. It then renders the decor view into a PNG, which is why the class runs in native graphics
 * mode, where drawing produces real pixels.
 */
package com.be.commotion;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.modules.Settings;
import com.be.commotion.ui.MainActivity;
import com.be.commotion.ui.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the replacement server, runs the app from its launcher
 * activity to the main screen, prints that screen's visible texts and writes
 * target/start-screen.png. Not part of the default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The wait ends on whichever comes first, an activity start or the picker fragment shown
        // under its tag, so either path through startup is covered.
        waitFor("the main screen or the station picker", () -> shadowOf(startup).peekNextStartedActivity() != null
                || startup.getSupportFragmentManager().findFragmentByTag("stationPickerFrag") != null);
        Fragment picker = startup.getSupportFragmentManager().findFragmentByTag("stationPickerFrag");
        if (picker != null) {
            // Several stations: the first in the picker is chosen.
            shadowOf((ListView) ((DialogFragment) picker).getDialog().findViewById(R.id.spList)).performItemClick(0);
        }
        // openMain is used instead of startApp because the startup activity was already built
        // above; it returns only once the audio service's controller is connected.
        MainActivity main = openMain(nextStarted(startup)).get();
        // Rows in the history list show that the stream was fetched from the stub server; without
        // this wait the printed texts and the screenshot could show an empty screen.
        waitFor("the stream's rows", () -> ((ListView) main.findViewById(R.id.stHistory)).getCount() > 0);
        View screen = main.getWindow().getDecorView();
        System.out.println("Server: " + server.baseUrl());
        System.out.println("Station: " + Settings.getCommotionSettings(main).getCurrentStationKey());
        System.out.println("Title: " + main.getTitle());
        System.out.println("Visible texts:\n" + texts(screen, new StringBuilder()));

        // The bitmap takes the size of the laid-out decor view; PNG is lossless, so the quality
        // argument of 100 has no effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Try-with-resources closes the file even if compress throws.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Appends each non-empty TextView's text, indented two spaces, one per line in depth-first
     * order; a view that is not VISIBLE cuts off its whole subtree. Returns the same builder so
     * the call can sit inside println.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}

/*
 * Drives the app from its launcher activity through at most three further activities inside
 * Robolectric, then renders the last one's window to a PNG file. A bash script runs to completion
 * first, then StubServer listens on port 443 for the whole run and is stopped in the finally block
 * whether or not a screen fails. Each hand-off is found by polling the application shadow for the
 * next started intent while pumping the main looper. The activity is then built from that intent,
 * so its extras and data reach it as they would on a device.
 */
package com.tibco.tibbr.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tibco.tibbr.android.controllers.UISplashScreen;
import com.tibco.tibbr.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The program's start (README): does the host's part and no more. It starts the stand-in server and the chat
 * server, launches the launcher activity UISplashScreen, follows the activities it hands on to, prints which
 * screen is up and saves a screenshot of it to target/screenshots/start.png.
 * Run with: mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dstart.qualifiers=+xlarge starts it as a tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartProgram {

    @Test
    public void start() throws Exception {
        new ProcessBuilder("bash", "stubs/chat/start-prosody.sh").inheritIO().start().waitFor();
        StubServer server = new StubServer().start(443);
        try {
            System.out.println("Stand-in server up at " + server.baseUrl());
            // The property is applied before the first activity is built, so every screen in the
            // chain uses it; without it the class's Config qualifiers stay in force.
            if (System.getProperty("start.qualifiers") != null) {
                RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
            }
            Activity screen = Robolectric.buildActivity(UISplashScreen.class).setup().get();
            System.out.println("Screen up: " + screen.getClass().getSimpleName());
            // Three hops at most after the splash screen, with an early exit as soon as a screen
            // starts nothing within its waiting time.
            for (int i = 0; i < 3; i++) {
                Intent next = null;
                // Each round sleeps 100 ms of real time so background threads can post their
                // results, then idles the looper so those posts run; 80 rounds give each hop about
                // 8 seconds.
                for (int wait = 0; wait < 80 && next == null; wait++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                if (next == null) break;
                // The class comes from the intent's component name; asSubclass throws
                // ClassCastException if that class is not an Activity.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("Screen up: " + screen.getClass().getSimpleName());
            }
            // Runs whatever is still queued on the main looper, so the last screen's layout and
            // posted updates are in place before drawing.
            ShadowLooper.idleMainLooper();
            View root = screen.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so a decor view that was never laid out
            // yields a 1x1 image instead of an exception.
            Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File out = new File("target/screenshots/start.png");
            // Creates target/screenshots when it does not exist yet; the boolean result is not
            // checked.
            out.getParentFile().mkdirs();
            try (FileOutputStream f = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                shot.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

/*
 * Runs as one JUnit test under Robolectric with native graphics, so views really draw into a
 * Bitmap. Each pass of the loop advances the main looper and sleeps in real time so background
 * threads can work, then sets up any newly started activity, which becomes the one shown. When
 * time runs out, a walk of the view tree prints the texts, and the window is drawn to the file.
 */
package com.lw.tracking.mobile.cloudgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import java.time.Duration;

/**
 * The app's start: Robolectric stands in for the phone (set up as the test's Phone plugin does). It creates the Application (Main) from
 * the manifest, launches the manifest's launcher activity, follows the activities it opens while
 * the app runs for a while, then prints the activity shown with its visible texts and writes a
 * PNG of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Main app = (Main) org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and visible, so the activity is laid out as a
        // launched one would be.
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Run time comes from the start.seconds system property, 15 when unset; -Dstart.seconds=30
        // gives 30,000 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            // Virtual time advances 100 ms per pass while real time sleeps 50 ms, so delayed posts
            // fire about twice as fast as wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Only one started intent is taken per pass; any others wait in the queue for later
            // passes.
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component, such as an implicit one, is skipped.
            if (next != null && next.getComponent() != null) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Activity shown: " + shown.getClass().getName());
        printTexts(root);
        // Width and height are at least 1 because createBitmap rejects a zero size, as a window
        // not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");
    }

    private static void printTexts(View view) {
        // isShown checks the view and all its ancestors, so a hidden parent hides its whole
        // subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Walks the app's first screens as the launcher starts them. Each screen is built and set up, then
 * given three seconds of main-looper time. Its title and shown texts are then printed and a
 * screenshot is saved. If the screen started another activity that names a component, that
 * activity becomes the next screen. The walk ends after five screens or when no such activity was
 * started.
 */
package net.galnoren.android.tweecha2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.galnoren.android.tweecha2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in Twitter server, launches MainActivity as Android's launcher does,
 * follows the screens it opens by itself, and prints and screenshots each one.
 * Run with: mvn -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Twitter API stand-in at " + AppHost.server().baseUrl());
        AppHost.installSigningCertificate();

        Intent intent = AppHost.launcherIntent();
        Class<? extends Activity> screen = MainActivity.class;
        for (int step = 1; step <= 5 && intent != null; step++) {
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // The condition never holds, so this only runs the main looper for the full three
            // seconds, letting background results land before the screen is read.
            AppHost.waitUntil(() -> false, 3000);
            System.out.println("Screen " + step + ": " + activity.getClass().getSimpleName()
                    + " \"" + activity.getTitle() + "\"");
            for (String text : AppHost.shownTexts(activity)) {
                System.out.println("  | " + text);
            }
            System.out.println("  screenshot " + AppHost.screenshot(activity, step + "-" + screen.getSimpleName()).getAbsolutePath());

            Intent next = shadowOf(activity).getNextStartedActivity();
            // Cleared first, so a screen that starts nothing, or starts an intent without a
            // component, ends the loop.
            intent = null;
            if (next != null && next.getComponent() != null) {
                intent = next;
                // The next screen's class comes from the started intent's component name.
                screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            }
        }
    }
}

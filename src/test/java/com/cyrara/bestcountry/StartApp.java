/*
 * Launches whichever activity the manifest marks as launcher and runs it through its full
 * lifecycle. It then lets ten seconds of main-looper time pass so posted and delayed work runs,
 * and prints that screen and any screen it started next.
 */
package com.cyrara.bestcountry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher, as a user's tap would
 * (README: "Start"). Outside the test run, and without the tests' shadow of the package checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's component is loaded by name; a null intent or an unknown class fails
        // the test with an exception.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Robolectric.buildActivity(screen, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Null when nothing was started during the ten seconds.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Started " + screen.getSimpleName() + (next == null ? "" : ", then " + next.getComponent().getShortClassName()));
    }
}

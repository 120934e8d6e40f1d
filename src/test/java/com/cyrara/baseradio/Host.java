/*
 * Stands in for the Android system and the user's machine in the Robolectric tests. It binds the
 * player service, and it launches the backend script as a separate JVM process on port 8765,
 * polling until that process accepts connections. It runs the main looper's fake clock alongside
 * real sleeps so the app's background threads can make progress, and it drops the app's static
 * singletons between tests. Tests call startBackend before the app needs the network, then
 * stopBackend and newProcess in their teardown. reportLog is the file the backend writes into, and
 * tests read it to check what the app sent.
 */
package com.cyrara.baseradio;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrara.baseradio.ads.AdConsentManager;
import com.cyrara.baseradio.playback.AudioPlayerService;
import com.cyrara.baseradio.utils.BillingManager;
import com.cyrara.baseradio.utils.InterstitialAds;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.android.billingclient.api.c;
import com.google.ads.consent.ConsentInformation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: what Android itself, or the user's machine, would do for the app.
 */
final class Host {
    /**
     * Set by startBackend and cleared by stopBackend, so it is null whenever no backend runs and
     * stopBackend then does nothing.
     */
    static Process backend;
    static Path reportLog;

    /**
     * Creates the player service and hands its binder to whoever binds it, as the system would.
     */
    static AudioPlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.setupService(AudioPlayerService.class);
        // Registering the binder under the service's component makes later bindService calls from
        // activities connect to this same instance, so the test and every screen share one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        return service;
    }

    /**
     * Starts the backend stand-in (README) on the port the app's strings name, as a user would.
     */
    static void startBackend() throws Exception {
        // A new temp file on each start, so a report pattern can only match what the current
        // test's backend wrote.
        reportLog = Files.createTempFile("reports", ".log");
        // Uses the same Java runtime that runs the tests, which launches the backend's .java
        // source file directly.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Stderr is merged into stdout and both are discarded, so the child never blocks on a full
        // pipe that nobody reads.
        backend = new ProcessBuilder(java, "stubs/backend/BackendServer.java", "8765",
                "stubs/backend/stations.tsv", reportLog.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        // Tries a TCP connect every 100 ms for up to 30 s of real time; the first connect that
        // succeeds means the server is listening, and after the deadline the last connect failure
        // is rethrown.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void stopBackend() throws Exception {
        if (backend != null) {
            // Waiting for the process to exit frees port 8765 before a later test starts another
            // backend on it.
            backend.destroy();
            backend.waitFor();
            backend = null;
        }
    }

    /**
     * Runs the main looper, with its clock, while the app's threads and the backend answer.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, which is 40 s of looper time and about 10 s of real sleep, before
        // failing. The condition is checked before each idle, so a condition that is already true
        // returns without advancing anything.
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Idling the looper only advances the main thread's fake clock; the real sleep gives
            // the app's executor threads and the backend process time to answer.
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Idles the main looper for a while of its clock, and real time for the app's threads.
     */
    static void run(int millis) throws InterruptedException {
        // Integer division: a value below 100 runs no step at all, and 250 runs two steps, which
        // is 200 ms of looper time and about 20 ms of real time.
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * A new process for the next test: the app's singletons are dropped, as they are when Android
     * starts the app anew.
     */
    static void newProcess() {
        // Each named field must exist in its class or ReflectionHelpers fails. Nulling them makes
        // the next getInstance build a fresh object bound to the next test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(InterstitialAds.class, "interstitialAd", null);
        ReflectionHelpers.setStaticField(AudioPlayerService.class, "sleepTimer", null);
        // The AdConsentManager instance itself is kept; only its two flags go back to false.
        ReflectionHelpers.setField(AdConsentManager.getInstance(), "consentUpdated", false);
        ReflectionHelpers.setField(AdConsentManager.getInstance(), "responseReceived", false);
        ReflectionHelpers.setStaticField(ConsentInformation.class, "instance", null);
        // c's static collections and pendingPurchase are emptied too, so nothing set in one test
        // carries into the next.
        c.products.clear();
        c.purchases.clear();
        c.pendingPurchase = null;
    }

    /**
     * Resolves the path the application context uses for a database of this name, so tests can
     * plant a legacy file there or check that it is gone.
     */
    static File databaseFile(String name) {
        return RuntimeEnvironment.getApplication().getDatabasePath(name);
    }
}

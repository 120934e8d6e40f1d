/*
 * Tests the splash screen's start path. It builds SplashScreenActivity, waits until the
 * application records a started StationsActivity, then checks what the start left in the database
 * and preferences. With the backend running, stations are downloaded or updated in place, and a
 * legacy database's favourites are carried over. With no server, the stored rows still open the
 * list; with no network, a dialog offers to try again or exit.
 */
package com.cyrara.baseradio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyrara.baseradio.activities.SplashScreenActivity;
import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.stopBackend();
        Host.newProcess();
    }

    /**
     * Reading the next started activity consumes it, so each call sees only the start its own
     * splash caused. The one-element array lets the lambda hand the intent out.
     */
    private Intent startFromSplash() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(StationsActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void downloadsTheStationsAndOpensTheList() throws Exception {
        Host.startBackend();
        Host.bindPlayerService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A timer left on from an earlier run is expected to be switched off, with its value reset
        // to "0", by the start.
        prefs.edit().putBoolean("pref_sleep_timer_status", true).putString("pref_sleep_timer_value", "30").apply();

        Intent next = startFromSplash();

        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(app.getString(R.string.notification_channel_id)));
        DatabaseManager db = DatabaseManager.getInstance(app);
        Station rock = db.getStationByNid(2);
        assertTrue(rock.getImagen().startsWith("/9j/"));
        assertEquals("rock fm classic rock", rock.getSearch_text());
        // last_update is today's date in dd-MM-yyyy form, written when the download succeeds.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), db.getVariable("last_update", ""));
        assertFalse(prefs.getBoolean("pref_sleep_timer_status", true));
        assertEquals("0", prefs.getString("pref_sleep_timer_value", ""));

        StationsActivity list = Robolectric.buildActivity(StationsActivity.class, next).setup().get();
        // The list shows all three downloaded stations on page 0.
        Host.waitFor(() -> StationListTest.page(list, 0).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aSecondStartUpdatesTheStoredStationsInPlace() throws Exception {
        Host.startBackend();
        startFromSplash();
        DatabaseManager db = DatabaseManager.getInstance(app);
        Station country = db.getStationByNid(1);
        country.setFavorite("Y");
        country.setName("Renamed");
        // A local favourite and a local rename, to see which of them a second download keeps.
        db.saveStation(country);

        startFromSplash();

        Station again = db.getStationByNid(1);
        // Same row id and still 3 active stations: the row is updated by nid, not added again. The
        // server's name wins, but the local favourite stays.
        assertEquals(country.getId(), again.getId());
        assertEquals("Hot Country", again.getName());
        assertEquals("Y", again.getFavorite());
        assertEquals(3, db.getActiveStations().size());
    }

    @Test
    public void migratesTheOldDatabaseFavouritesOnce() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Host.databaseFile("bestcountry"), null);
        // The legacy schema keeps nid as text, and the non-numeric 'x' row checks that migration
        // gets past a value that isn't a number.
        old.execSQL("CREATE TABLE station (nid TEXT, favorite TEXT)");
        old.execSQL("INSERT INTO station VALUES ('2', 'Y'), ('3', 'N'), ('x', 'Y')");
        old.close();
        Host.startBackend();

        startFromSplash();

        DatabaseManager db = DatabaseManager.getInstance(app);
        assertEquals("Y", db.getStationByNid(2).getFavorite());
        assertEquals("N", db.getStationByNid(3).getFavorite());
        // After migration the old file is deleted and old_database_migrated is set to Y.
        assertFalse(Host.databaseFile("bestcountry").exists());
        assertEquals("Y", db.getVariable("old_database_migrated", "N"));
    }

    @Test
    public void withTheServerDownTheListOpensWithWhatIsStored() throws Exception {
        // No backend is started, so the download fails and the single stored station is all the
        // list can show.
        DatabaseManager.getInstance(app).saveStation(new Station(7, "Stored FM", "kept", "http://s", "", "", 1, 1));
        Host.bindPlayerService();

        Intent next = startFromSplash();

        StationsActivity list = Robolectric.buildActivity(StationsActivity.class, next).setup().get();
        Host.waitFor(() -> StationListTest.page(list, 0).getAdapter().getItemCount() == 1);
    }

    @Test
    public void withNoNetworkItOffersTryAgainOrExit() {
        // A null active network sends the splash down its no-network path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.internet_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Try again finishes this splash and starts a new SplashScreenActivity.
        assertTrue(splash.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of DatabaseManager and DatabaseHelper against real SQLite files. They cover
 * saving stations by nid, search over the formatted text, favourite marking, named variables, a
 * fresh schema at version 7, and upgrades from versions 5 and 6. The manager is fetched per test
 * instance, and tearDown calls Host.newProcess because the tests assume no rows left from earlier
 * tests.
 */
package com.cyrara.baseradio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.utils.preferences.DatabaseHelper;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.getInstance(app);

    @After
    public void tearDown() {
        Host.newProcess();
    }

    private static List<String> names(List<Station> stations) {
        List<String> names = new ArrayList<>();
        for (Station s : stations) names.add(s.getName());
        return names;
    }

    @Test
    public void savingAStationTwiceByNidUpdatesItsRow() {
        // saveStation returns 1 for the insert and 1 again for the update by the same nid, and the
        // row keeps its id.
        assertEquals(1, db.saveStation(new Station(5, "Rock FM", "Classic rock", "http://a", "", "", 1, 1)));
        int id = db.getStationByNid(5).getId();

        assertEquals(1, db.saveStation(new Station(5, "Rock FM 2", "Classic rock", "http://b", "", "", 1, 1)));

        assertEquals(id, db.getStationByNid(5).getId());
        assertEquals("http://b", db.getStationByNid(5).getStreaming());
        assertEquals(1, db.getActiveStations().size());
    }

    @Test
    public void searchMatchesFormattedTextOnActiveStationsAndFiltersFavourites() {
        db.saveStation(new Station(1, "Rock FM", "Classic rock", "s", "", "", 1, 1));
        db.saveStation(new Station(2, "Canción Ranchera", "Música", "s", "", "", "Y", 1, 1));
        db.saveStation(new Station(3, "Rock Off Air", "gone", "s", "", "", 0, 1));

        // "ROCK" is folded like the stored text, so it matches Rock FM but not the inactive Rock
        // Off Air, whose status argument is 0. "cancion" matches Canción because accents are
        // removed.
        assertEquals(Arrays.asList("Rock FM"), names(db.searchStations("ROCK", "all")));
        assertEquals(Arrays.asList("Canción Ranchera"), names(db.searchStations("cancion", "all")));
        // An empty query under "favorite" returns just the station saved with "Y".
        assertEquals(Arrays.asList("Canción Ranchera"), names(db.searchStations("", "favorite")));
        assertTrue(db.searchStations("jazz", "all").isEmpty());
    }

    @Test
    public void variablesFallBackToTheDefaultUntilSet() {
        // An unset name returns the default passed in; a second set overwrites the first value
        // rather than adding a row.
        assertEquals("N", db.getVariable("old_database_migrated", "N"));
        db.setVariable("old_database_migrated", "Y");
        db.setVariable("old_database_migrated", "Z");
        assertEquals("Z", db.getVariable("old_database_migrated", "N"));
    }

    @Test
    public void markFavoritesMarksOnlyActiveStations() {
        db.saveStation(new Station(1, "On", "", "s", "", "", 1, 1));
        db.saveStation(new Station(2, "Off", "", "s", "", "", 0, 1));

        // Of nids 1, 2 and 99, only 1 is both present and active, so one station comes back and
        // only it becomes "Y".
        assertEquals(1, db.markFavorites(Arrays.asList(1, 2, 99)).size());

        assertEquals("Y", db.getStationByNid(1).getFavorite());
        assertEquals("N", db.getStationByNid(2).getFavorite());
    }

    @Test
    public void createsSchemaSeven() {
        // A new file name gives an empty file, so the helper builds schema 7 directly.
        DatabaseHelper helper = new DatabaseHelper(app, "fresh.sql");
        assertEquals(7, helper.getWritableDatabase().getVersion());
        assertTrue(columns(helper.getWritableDatabase(), "station").containsAll(Arrays.asList("relay", "last_check", "search_text")));
        assertTrue(columns(helper.getWritableDatabase(), "variable").containsAll(Arrays.asList("name", "value")));
    }

    @Test
    public void upgradesFromFiveAndFromSix() throws Exception {
        for (int version : new int[]{5, 6}) {
            String name = "v" + version + ".sql";
            // The old station table is built by hand: version 6 has last_check, version 5 does
            // not, and neither has relay.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Host.databaseFile(name), null);
            old.execSQL("CREATE TABLE `station` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `nid` INTEGER NOT NULL UNIQUE,"
                    + " `name` VARCHAR, `description` VARCHAR, `streaming` VARCHAR, `imagen` VARCHAR, `favorite` VARCHAR,"
                    + " `sorter` INTEGER, `_status` INTEGER, `last_playback` INTEGER, `play_count` INTEGER,"
                    + " `player_type` INTEGER, `search_text` VARCHAR" + (version == 6 ? ", `last_check` INTEGER" : "") + ")");
            old.execSQL("CREATE TABLE `variable` (`name` VARCHAR, `value` VARCHAR, PRIMARY KEY (`name`))");
            // A last_update row is seeded so the upgrade's effect on it can be seen: afterwards
            // its value is empty.
            old.execSQL("INSERT INTO `variable` VALUES ('last_update', '01-01-2020')");
            old.setVersion(version);
            old.close();

            DatabaseHelper helper = new DatabaseHelper(app, name);
            assertEquals(7, helper.getWritableDatabase().getVersion());
            // Inserting a station with a relay and reading it back shows the upgrade added the
            // relay column.
            assertEquals(1, helper.getStationDao().create(new Station(1, "Rock FM", "", "s", "http://relay", "", 1, 1)));
            assertEquals("http://relay", helper.getStationDao().queryForEq("nid", 1).get(0).getRelay());
            assertEquals("", helper.getVariableDao().queryForId("last_update").getValue());
            helper.close();
        }
    }

    private static List<String> columns(SQLiteDatabase database, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
            while (cursor.moveToNext()) columns.add(cursor.getString(1));
        }
        return columns;
    }
}

/*
 * Opens the app's SQLite database through ORMLite at schema version 7, creating the Station and
 * Variable tables on first install and running SQL migrations when an older version is found. DAOs
 * for both tables are created on first request and cached in fields until close clears them.
 * Errors while creating tables or DAOs are printed and swallowed. A failed migration statement is
 * logged and rethrown.
 */
package com.cyrara.baseradio.utils.preferences;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.models.Variable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private Dao<Station, Integer> stationDao;
    private Dao<Variable, String> variableDao;

    /**
     * Version 7 is compared with the version stored in the file, and a lower stored version leads
     * to onUpgrade.
     */
    public DatabaseHelper(Context context, String name) {
        super(context, name, null, 7);
    }

    /**
     * Returns null if the DAO could not be created, and in that case tries getDao again on the
     * next call.
     */
    public final Dao<Station, Integer> getStationDao() {
        if (stationDao == null) {
            try {
                stationDao = getDao(Station.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return stationDao;
    }

    public final Dao<Variable, String> getVariableDao() {
        if (variableDao == null) {
            try {
                variableDao = getDao(Variable.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return variableDao;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the cached DAOs makes both getters fetch fresh ones once the helper is opened
        // again.
        stationDao = null;
        variableDao = null;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Station.class);
            TableUtils.createTable(connectionSource, Variable.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            List<String> statementList = new ArrayList<>();

            // Each case falls through to the next, so an old version gets every later migration
            switch (oldVersion) {
                case 5:
                    statementList.add("ALTER TABLE `Station` ADD COLUMN `last_check` INTEGER;");
                case 6:
                    statementList.add("ALTER TABLE `Station` ADD COLUMN `relay` VARCHAR;");
                    statementList.add("UPDATE `variable` SET `value` = '' WHERE `name` = 'last_update';");
                    break;
                default:
                    break;
            }

            for (String s : statementList) {
                sqLiteDatabase.execSQL(s);
            }

        } catch (android.database.SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "exception during onUpgrade", e);
            // Rethrowing stops at the first failing statement and makes opening the database fail
            // instead of carrying on.
            throw new RuntimeException(e);
        }
    }
}

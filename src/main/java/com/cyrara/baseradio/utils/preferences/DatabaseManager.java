/*
 * Gives the process one shared access point to the ORMLite database, turning app-level operations
 * on radio stations and named string variables into calls on the helper's cached DAOs. Station
 * writes go through saveStation, which inserts or updates by nid. Every station query except
 * getStationByNid returns only rows whose _status is 1. Variables are stored and read by name, and
 * reads take a fallback value. Each SQLException is caught, so callers get -1, null, an empty list
 * or the default value instead.
 */
package com.cyrara.baseradio.utils.preferences;

import android.content.Context;

import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.models.Variable;
import com.cyrara.baseradio.utils.text.SearchTextFormatter;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    /**
     * Volatile, so a thread that sees a non-null instance in the unsynchronized check also sees a
     * fully constructed manager.
     */
    static private volatile DatabaseManager instance;
    private DatabaseHelper dbHelper;

    private DatabaseManager(Context context) {
        // The file name is looked up from a string resource named db_name at run time, with .sql
        // appended, so that resource must exist in the app's package or getString throws.
        String name = context.getString(context.getResources().getIdentifier("db_name", "string", context.getPackageName()));
        dbHelper = new DatabaseHelper(context, name + ".sql");
    }

    static public DatabaseManager getInstance(Context c) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    // Keeping the application context means the singleton does not hold on to
                    // whichever Activity or Service first asked for it.
                    instance = new DatabaseManager(c.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void createVariable(Variable v) {
        try {
            dbHelper.getVariableDao().create(v);
        } catch (SQLException ignored) {
        }
    }

    /**
     * Returns what the DAO's create reports, or -1 when the insert throws.
     */
    private int createStation(Station s) {
        int station_id = -1;
        try {
            station_id = dbHelper.getStationDao().create(s);
        } catch (SQLException ignored) {
        }
        return station_id;
    }

    private List<Station> queryStationsByNids(List<Integer> nids) {
        List<Station> stationList = new ArrayList<>();

        // An empty nid list skips the query and yields an empty list rather than building an IN
        // clause with no values.
        if (!nids.isEmpty()) {
            try {
                PreparedQuery<Station> q = dbHelper.getStationDao().queryBuilder()
                        .where()
                        .eq("_status", 1)
                        .and()
                        .in("nid", nids)
                        .prepare();
                stationList = dbHelper.getStationDao().query(q);
            } catch (SQLException ignored) {
            }
        }

        return stationList;
    }

    private void updateVariable(Variable v) {
        try {
            dbHelper.getVariableDao().update(v);
        } catch (SQLException ignored) {
        }
    }

    private int updateStation(Station s) {
        int result = -1;
        try {
            result = dbHelper.getStationDao().update(s);
        } catch (SQLException ignored) {
        }
        return result;
    }

    /**
     * Upsert keyed on nid: if a row with nid 42 already has id 3, s gets id 3 and the update
     * overwrites that row; otherwise a new row is inserted. The lookup ignores _status, so an
     * inactive row is updated too.
     */
    public final int saveStation(Station s) {
        Station existingStation = getStationByNid(s.getNid());
        if (null != existingStation) {
            s.setId(existingStation.getId());
            return updateStation(s);
        } else {
            return createStation(s);
        }
    }

    /**
     * Returns the first row with this nid whatever its _status, or null when there is none or the
     * query fails.
     */
    public final Station getStationByNid(int nid) {
        try {
            List<Station> stationList = dbHelper.getStationDao().queryForEq("nid", nid);
            if (stationList.size() > 0) {
                return stationList.get(0);
            }
        } catch (SQLException ignored) {
        }

        return null;
    }

    public final List<Station> getActiveStations() {
        List<Station> stationList;
        try {
            QueryBuilder<Station, Integer> queryBuilder = dbHelper.getStationDao().queryBuilder();
            queryBuilder.where().eq("_status", 1);
            queryBuilder.orderBy("name", true);
            stationList = queryBuilder.query();

        } catch (SQLException e) {
            stationList = new ArrayList<>();
        }
        return stationList;
    }

    public final List<Station> searchStations(String searchTerm, String filter) {
        List<Station> stations = new ArrayList<>();

        // The % signs are added before formatting, so they also pass through SearchTextFormatter
        // and the term matches anywhere in search_text.
        String search = "%" + searchTerm + "%";
        search = SearchTextFormatter.format(search);

        try {
            QueryBuilder<Station, Integer> queryBuilder = dbHelper.getStationDao().queryBuilder();
            Where<Station, Integer> where = queryBuilder.where();
            where.eq("_status", 1).and().like("search_text", search);

            // Any filter other than exactly "all", even an empty string, limits results to
            // favorites. filter must not be null, because equals is called on it outside the try.
            if (!filter.equals("all")) {
                where.and().eq("favorite", "Y");
            }

            queryBuilder.orderBy("name", true);
            stations = queryBuilder.query();
        } catch (SQLException ignored) {
        }

        return stations;
    }

    /**
     * Sets favorite to Y on each active station among the given nids and saves it, with
     * saveStation finding the same row by nid and updating it. Nids with no active row are
     * skipped, and the returned list holds the updated objects.
     */
    public final List<Station> markFavorites(List<Integer> nidsList) {
        List<Station> stations = queryStationsByNids(nidsList);
        for (Station s : stations) {
            s.setFavorite("Y");
            saveStation(s);
        }

        return stations;
    }

    /**
     * Returns the first stored value for name, or defaultValue when there is no row or the query
     * throws.
     */
    public final String getVariable(String name, String defaultValue) {
        try {
            List<Variable> vars = dbHelper.getVariableDao().queryForEq("name", name);
            if (vars.size() > 0) {
                defaultValue = vars.get(0).getValue();
            }
        } catch (SQLException ignored) {
        }
        return defaultValue;
    }

    public final List<Station> getFavoriteStations() {
        List<Station> stationList;
        try {
            QueryBuilder<Station, Integer> queryBuilder = dbHelper.getStationDao().queryBuilder();
            queryBuilder.where().eq("_status", 1).and().eq("favorite", "Y");
            queryBuilder.orderBy("name", true);
            stationList = queryBuilder.query();

        } catch (SQLException e) {
            stationList = new ArrayList<>();
        }

        return stationList;
    }

    public final void setVariable(String name, String value) {
        List<Variable> vars;
        try {
            vars = dbHelper.getVariableDao().queryForEq("name", name);
        } catch (SQLException e) {
            vars = new ArrayList<>();
        }

        if (vars.size() > 0) {
            vars.get(0).setValue(value);
            updateVariable(vars.get(0));
        } else {
            createVariable(new Variable(name, value));
        }
    }
}

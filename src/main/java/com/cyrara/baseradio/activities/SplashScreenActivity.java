/*
 * Launch screen that decides when and how to open the station list. It starts the advertising-ID
 * lookup, then checks for an active network. With a network, it sets up ad consent and, after one
 * second, asks the server for stations changed since the stored last_update date. Both the success
 * and error paths reset the sleep-timer preferences, then open StationsActivity, either directly
 * for purchasers or after an interstitial ad. The success path first merges the stations into the
 * local database and runs the one-time favorites migration. Without a network, a dialog offers a
 * full restart of this screen or ends the process.
 */
package com.cyrara.baseradio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.view.Window;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrara.baseradio.ads.AdConsentManager;
import com.cyrara.baseradio.models.Station;
import com.cyrara.baseradio.models.Stations;
import com.cyrara.baseradio.utils.BillingDialog;
import com.cyrara.baseradio.utils.BillingManager;
import com.cyrara.baseradio.utils.InterstitialAds;
import com.cyrara.baseradio.utils.preferences.DatabaseManager;
import com.cyrara.bestcountry.R;
import com.cyrara.rdbase.network.RequestHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SplashScreenActivity extends Activity {

    /**
     * appId, stationsUrl and lastUpdate stay unset until StationsLoadRunnable runs.
     */
    String appId;
    String stationsUrl;
    String lastUpdate;
    private Context context;
    String packageName;
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        packageName = getPackageName();
        context = getApplicationContext();
        // Runs off the main thread. The ID reaches AdConsentManager whenever the task finishes,
        // which may be after consent setup or the station request has begun.
        new AdvertisingIdTask().execute(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(resources.getIdentifier("activity_splash_screen", "layout", packageName));
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any non-null active network counts as connected, whether or not it has finished
        // connecting.
        boolean isConnected = activeNetwork != null;
        if (isConnected) {
            AdConsentManager.getInstance().init(this, resources, packageName);
            Handler handler = new Handler();
            Runnable r = new StationsLoadRunnable();
            // Posted to the main thread with a 1000 ms delay, so the splash layout stays up at
            // least that long before the request is sent.
            handler.postDelayed(r, 1000);
        } else {
            //Show dialog to retry or exit.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must choose retry or exit.
            builder.setMessage(getString(resources.getIdentifier("internet_required", "string", packageName)))
                    .setCancelable(false)
                    .setPositiveButton(getString(resources.getIdentifier("try_again", "string", packageName)), new RetryClickListener())
                    .setNegativeButton(getString(resources.getIdentifier("exit", "string", packageName)), new ExitClickListener());
            AlertDialog alert = builder.create();
            alert.show();
            BillingDialog.verifyPackageChecksum();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The ad result status is ignored; every outcome leads to the station list.
     */
    private void onStationsCallback(int status) {
        openStationsActivity();
    }

    private void openStationsActivity() {
        Intent open_main = new Intent(this, StationsActivity.class);
        startActivity(open_main);
    }

    /**
     * Copies favorite flags from the old station database into DatabaseManager, then deletes the
     * old file. Rows whose nid is not a number are skipped. If opening or querying fails, the
     * favorites read so far are still applied and the file is still deleted, so the migration
     * cannot be retried from it.
     */
    public final void migrateOldDatabase() {
        int id_db_name = context.getResources().getIdentifier("db_name", "string", context.getPackageName());
        String db_name = getString(id_db_name);
        File database = context.getDatabasePath(db_name);
        if (database.exists()) {
            List<Integer> favorites = new ArrayList<>();
            Cursor cursor;
            try {
                SQLiteDatabase db = openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
                // A distinct query returning the nid of every row with favorite = 'Y'.
                cursor = db.query(true, "station", new String[]{"nid"}, " favorite = 'Y'", null, null, null, null, null);
                while (cursor.moveToNext()) {
                    try {
                        String nid = cursor.getString(cursor.getColumnIndex("nid"));
                        favorites.add(Integer.parseInt(nid));
                    } catch (Exception ex) {
                    }
                }
                cursor.close();
                db.close();
            } catch (Exception ex) {
            }
            // markFavorites is called only when at least one nid was read.
            if (!favorites.isEmpty()) {
                DatabaseManager.getInstance(this).markFavorites(favorites);
            }
            database.delete();
        }
    }

    static final class AdvertisingIdTask extends AsyncTask<Context, Void, String> {

        @Override
        protected final String doInBackground(Context... params) {
            return fetchAdvertisingId(params);
        }

        /**
         * Returns the device's advertising ID, or an empty string when Play services is missing,
         * needs repair or fails with IOException. In those cases adInfo stays null and the
         * NullPointerException from getId is caught.
         */
        private static String fetchAdvertisingId(Context... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String ad_id = "";
            try {
                ad_id = adInfo.getId();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            return ad_id;
        }

        /**
         * Runs on the main thread after doInBackground, so the field is written from the UI
         * thread.
         */
        @Override
        protected final void onPostExecute(String ad_id) {
            //Update id to AdConsentManager instance
            AdConsentManager.getInstance().advertisingId = ad_id;
        }
    }

    private final class RetryClickListener implements
            DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            // Finishing this activity and starting it again with its own intent re-runs onCreate,
            // including the connectivity check.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    private final class ExitClickListener implements
            DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            // Kills the whole app process, not only this activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private final class ErrorResponseListener implements Response.ErrorListener {
        @Override
        public final void onErrorResponse(VolleyError error) {
            //Set player properties
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // On a failed request the app continues with whatever stations are already stored,
            // skipping the merge and the migration. The sleep timer is still reset to off, with
            // value "0" and remainder 0.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("pref_sleep_timer_status", false);
            prefsEditor.putString("pref_sleep_timer_value", "0");
            prefsEditor.putInt("pref_sleep_timer_remainder", 0);
            prefsEditor.apply();
            //Open the main activity
            if (BillingManager.getInstance(SplashScreenActivity.this).isPurchased()) {
                openStationsActivity();
            } else {
                // Users who have not purchased see an interstitial before the station list opens
                // through onStationsCallback.
                InterstitialAds.showAd(status -> onStationsCallback(status));
            }
        }
    }

    private final class StationsResponseListener implements
            Response.Listener {

        @Override
        public final void onResponse(Object res) {
            // The request was made with Stations.class, so the response object is that type.
            Stations stations = (Stations) res;
            //Save current date
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String currentDateandTime = sdf.format(new Date());
            // The date is saved as dd-MM-yyyy before the list is checked, so even an empty or null
            // response moves last_update forward, and the next launch sends that date.
            DatabaseManager.getInstance(SplashScreenActivity.this).setVariable("last_update", currentDateandTime);
            if (stations != null && stations.getStations() != null) {
                for (Station incomming_station : stations.getStations()) {
                    //Search station in database
                    Station station_db = DatabaseManager.getInstance(SplashScreenActivity.this).getStationByNid(incomming_station.getNid());
                    // Removes a PNG, JPG or JPEG data-URI prefix so only the raw base64 image data
                    // is stored.
                    String local_image = incomming_station.getImagen().replace("data:image/png;base64,", "").replace("data:image/jpg;base64,", "")
                            .replace("data:image/jpeg;base64,", "");
                    incomming_station.setImagen(local_image);
                    // New stations get their search text built and are saved as received. Known
                    // stations keep their stored record and have only the listed fields
                    // overwritten.
                    if (station_db == null) {
                        //Create new entry
                        incomming_station.refresh_search_text();
                        station_db = incomming_station;
                    } else {
                        //Update entry
                        station_db.update_data(incomming_station.getName(), incomming_station.getDescription(),
                                incomming_station.getStreaming(), incomming_station.getRelay(),
                                incomming_station.getImagen(), incomming_station.get_status(),
                                incomming_station.getPlayer_type());
                    }
                    // New and updated stations alike are written back through saveStation.
                    DatabaseManager.getInstance(SplashScreenActivity.this).saveStation(station_db);
                }
            }
            // Migrate the old database once, if stations are available
            if (!DatabaseManager.getInstance(SplashScreenActivity.this).getActiveStations().isEmpty()
                    && DatabaseManager.getInstance(SplashScreenActivity.this)
                    .getVariable("old_database_migrated", "N").equals("N")) {
                // Runs only when at least one active station exists and the flag is still "N". The
                // flag is set to "Y" even if no old database file was found, so the check happens
                // at most once.
                migrateOldDatabase();
                DatabaseManager.getInstance(SplashScreenActivity.this)
                        .setVariable("old_database_migrated", "Y");
            }
            //Set player properties
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // The timer is reset to off at every launch, which is the state
            // SleepTimerActivity.onResume reads.
            prefsEditor.putBoolean("pref_sleep_timer_status", false);
            prefsEditor.putString("pref_sleep_timer_value", "0");
            prefsEditor.putInt("pref_sleep_timer_remainder", 0);
            prefsEditor.apply();
            //Open the main activity
            if (BillingManager.getInstance(SplashScreenActivity.this).isPurchased()) {
                openStationsActivity();
            } else {
                // Same branch as the error path: purchasers go straight to the station list,
                // others see the ad first.
                InterstitialAds.showAd(status -> onStationsCallback(status));
            }
        }
    }

    final class StationsLoadRunnable implements Runnable {
        public final void run() {
            //Get base parameters.
            appId = getString(resources.getIdentifier("app_id", "string", packageName));
            // The URL comes straight from R, while the app ID is looked up by name.
            stationsUrl = getResources().getString(R.string.stations_url);
            lastUpdate = DatabaseManager.getInstance(SplashScreenActivity.this)
                    .getVariable("last_update", "");
            //Prepare request parameters
            RequestHelper request = new RequestHelper();
            request.addParam("Content-Type", "Application/json");
            Map<String, Object> params = new ArrayMap<>();
            // An empty last_update, as on the first launch, sends no date, so the server is asked
            // for the whole list.
            if (!lastUpdate.equals("")) {
                params.put("last_update", lastUpdate);
            }
            //Send the request
            request.sendRequest(stationsUrl, params, Stations.class, new StationsResponseListener(), new ErrorResponseListener());
        }
    }
}

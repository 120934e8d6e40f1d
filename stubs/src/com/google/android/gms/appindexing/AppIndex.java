// Stand-in for App Indexing's AppIndex (not served here): starting and ending an action is logged
// and goes nowhere.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start: " + action.name);
        }

        public void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end: " + action.name);
        }
    }
}

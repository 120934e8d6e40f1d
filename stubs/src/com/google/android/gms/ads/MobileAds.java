// Stand-in for Google Mobile Ads' MobileAds (not served here): only records that ads were set up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        Log.d("MobileAds", "initialize: " + applicationId);
    }
}

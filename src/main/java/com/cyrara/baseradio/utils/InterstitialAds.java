/*
 * Keeps one interstitial ad in a static field, loads it in preload and reloads it after each close
 * or failed load. showAd stores the caller's AdCallback and either shows a loaded ad or answers 1
 * at once. The listener later answers 0 on close or 1 on a failed load, then clears the callback
 * so it fires only once. preload must run before showAd, because showAd never creates the ad.
 */
package com.cyrara.baseradio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrara.bestcountry.R;
import com.cyrara.rdbase.base.BaseApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class InterstitialAds {
    private static AdCallback callback;
    /**
     * Counts consecutive load failures. The listener retries up to five times, then stops until a
     * load succeeds and resets the count to 0.
     */
    static int failedLoadCount = 0;

    public static void preload() {
        Context context = BaseApplication.getInstance().getApplicationContext();

        // The ad and its listener are created once; later calls only request a new ad.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.ad_unit_id_interestial));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdClosed() {
                    // Load the next interstitial.
                    interstitialAd.loadAd(new AdRequest.Builder()
                            .addTestDevice("C55BBBF6BC8A2C24CCC0214CE87CD46D")
                            .build());
                    // The callback is cleared after answering, so a later close cannot call the
                    // same caller again.
                    if (callback != null) {
                        callback.callback(0);
                        callback = null;
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (failedLoadCount < 5) {
                        failedLoadCount++;
                        interstitialAd.loadAd(new AdRequest.Builder()
                                .addTestDevice("C55BBBF6BC8A2C24CCC0214CE87CD46D")
                                .build());
                    }
                    // A failed load also answers any pending caller with 1 and clears it.
                    if (callback != null) {
                        callback.callback(1);
                        callback = null;
                    }
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    failedLoadCount = 0;
                    super.onAdLoaded();
                }
            });
        }
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("8FB385E89298C2A1DECBFBB425C1F5F9")
                .addTestDevice("C55BBBF6BC8A2C24CCC0214CE87CD46D")
                .addTestDevice("1CD5847777A77C77699B1439FDA8FD66")
                        .build();
        interstitialAd.loadAd(request);
    }

    public static void showAd(AdCallback adCallback) {
        // The callback is stored before the check so the listener can answer it after the ad
        // closes. When the ad cannot be shown, the callback is answered with 1 and cleared
        // immediately.
        callback = adCallback;
        if (interstitialAd != null && isNetworkConnected() && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (callback != null) {
                adCallback.callback(1);
                callback = null;
            }
        }
    }

    private static boolean isNetworkConnected() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static InterstitialAd interstitialAd;
}

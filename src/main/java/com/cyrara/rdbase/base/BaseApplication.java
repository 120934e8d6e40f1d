/*
 * Publishes itself as a static instance at process start, sets up ads, billing and purchase-status
 * logging, and registers a notification channel on Android 8.0 and later. It also owns one Volley
 * request queue, created on first use and shared by every request passed to addToRequestQueue.
 */
package com.cyrara.rdbase.base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cyrara.baseradio.utils.BillingDialog;
import com.cyrara.baseradio.utils.BillingManager;
import com.cyrara.baseradio.utils.InterstitialAds;
import com.cyrara.bestcountry.R;
import com.google.android.gms.ads.MobileAds;

@SuppressWarnings("unused")
public class BaseApplication extends Application {
  public static final String TAG = "BaseApplication";
  private static BaseApplication instance;
  private RequestQueue requestQueue;

  /**
   * Returns null until onCreate has run, because the instance is only assigned there.
   */
  public static synchronized BaseApplication getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
    InterstitialAds.preload();
    BillingDialog.verifyPackageChecksum();
    BillingManager billingManager = BillingManager.getInstance(this);
    billingManager.startConnection();
    // observeForever has no lifecycle owner, so this observer stays registered for the life of the
    // process and logs each purchase status it receives.
    billingManager.purchasedStatus.observeForever(removed -> Log.d("BillingManager", "onCreate: isRemoved=" + removed));

    // NotificationChannel exists only from API 26, so older versions skip creating the channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
              getString(R.string.notification_channel_id),
              getString(R.string.app_name),
              NotificationManager.IMPORTANCE_DEFAULT
      );
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
    }
  }

  public final <T> void addToRequestQueue(Request<T> req, String tag) {
    // A null or empty tag falls back to TAG, so every queued request carries a tag that Volley can
    // cancel by.
    req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(getApplicationContext());
    }
    requestQueue.add(req);
  }
}

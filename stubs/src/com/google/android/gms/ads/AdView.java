// Stand-in for Google Mobile Ads' banner AdView (not served here): each request is answered, on
// the main looper, with a plain test banner (a labelled box, marked non-personalised when the
// request carries AdMob's "npa" extra) and onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;
    private AdSize adSize;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the real AdView, which fetches an ad over the network and can report
     * onAdFailedToLoad, this stub ignores all but the "npa" extra and always ends in onAdLoaded.
     */
    public void loadAd(AdRequest request) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        boolean nonPersonalised = extras != null && "1".equals(extras.getString("npa"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText("Test ad: " + adUnitId + (nonPersonalised ? " (non-personalised)" : ""));
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.BLACK);
            label.setBackgroundColor(Color.rgb(255, 236, 179));
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, 120));
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * Empty here; the real pause() and resume() also pause and resume the ad's refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}

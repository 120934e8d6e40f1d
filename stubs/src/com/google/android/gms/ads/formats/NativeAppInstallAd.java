// Stand-in for Google Mobile Ads' NativeAppInstallAd (not served here): a plain test ad.
package com.google.android.gms.ads.formats;

import android.content.Context;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

public class NativeAppInstallAd extends NativeAd {
    private final VideoController videoController = new VideoController();

    public NativeAppInstallAd(Context context) {
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * Fixed texts here, where the real ad returns the assets sent with it.
     */
    public CharSequence getHeadline() {
        return "Test ad";
    }

    public CharSequence getBody() {
        return "A test app-install ad";
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return colourImage(TEST_COLOUR);
    }

    public List<Image> getImages() {
        return Collections.singletonList(colourImage(TEST_COLOUR));
    }

    public CharSequence getPrice() {
        return null;
    }

    public CharSequence getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}

// Stand-in for Google Mobile Ads' NativeContentAd (not served here): a plain test ad.
package com.google.android.gms.ads.formats;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class NativeContentAd extends NativeAd {
    public NativeContentAd(Context context) {
    }

    public CharSequence getHeadline() {
        return "Test ad";
    }

    public CharSequence getBody() {
        return "A test content ad";
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public CharSequence getAdvertiser() {
        return "Test advertiser";
    }

    public List<Image> getImages() {
        return Collections.singletonList(colourImage(TEST_COLOUR));
    }

    /**
     * Always null here, even though a real ad can carry a logo.
     */
    public Image getLogo() {
        return null;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}

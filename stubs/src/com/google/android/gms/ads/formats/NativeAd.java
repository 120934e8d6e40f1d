// Stand-in for Google Mobile Ads' NativeAd (not served here): the test ads' images are plain
// coloured boxes.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    static Image colourImage(int colour) {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(colour);
            }
        };
    }

    static final int TEST_COLOUR = Color.rgb(255, 193, 7);
}

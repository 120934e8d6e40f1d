// Stand-in for Vitamio (not served here): its native player is not on this host, so it reports
// itself not initialised.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return false;
    }
}

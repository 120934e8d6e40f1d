// Stand-in for the consent SDK's ConsentInformation (not served here), under the names its caller
// uses: a(context) gets the one instance, a(publisherIds, listener) requests the consent status
// (answered at once with the status last chosen on the consent form), a(testDevice) adds a test
// device.
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ConsentInformation {
    private static ConsentInformation instance;
    public DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    final List<String> testDevices = new ArrayList<>();
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void a(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.a(consentStatus);
    }

    public void a(String testDevice) {
        testDevices.add(testDevice);
    }
}

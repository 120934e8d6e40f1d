// Stand-in for the consent SDK's ConsentInformation (not served here): getInstance gets the one
// instance, requestConsentInfoUpdate is answered at once with the status last chosen on the
// consent form.
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ConsentInformation {
    private static ConsentInformation instance;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    final List<String> testDevices = new ArrayList<>();
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Ignores publisherIds and never fails; the consent SDK sends the ids over the network and
        // can report failure.
        listener.onConsentInfoUpdated(consentStatus);
    }

    public void addTestDevice(String testDevice) {
        testDevices.add(testDevice);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }
}

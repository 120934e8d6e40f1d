// Stand-in for the consent SDK's ConsentInfoUpdateListener (not served here), under the names its
// caller uses: a(status) when the update arrived, a() when it failed.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void a(ConsentStatus consentStatus);

    void a();
}

// Stand-in for the consent SDK's ConsentInfoUpdateListener (not served here):
// onConsentInfoUpdated when the update arrived, onFailedToUpdateConsentInfo when it failed.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}

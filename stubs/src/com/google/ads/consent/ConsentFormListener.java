// Stand-in for the consent SDK's ConsentFormListener (not served here): onConsentFormLoaded when
// the form has loaded, onConsentFormClosed when the user has chosen.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public abstract void onConsentFormLoaded();

    public abstract void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);
}

// Stand-in for the consent SDK's ConsentFormListener (not served here), under the names its
// callers use: a() when the form has loaded, a(status) when the user has chosen.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public abstract void a();

    public abstract void a(ConsentStatus consentStatus);
}

// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// d is the connection listener: a(responseCode) when set up, a() when disconnected.
package com.android.billingclient.api;

public interface d {
    void a(int responseCode);

    void a();
}

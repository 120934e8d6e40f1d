// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// g receives the purchase history: a(responseCode, purchases).
package com.android.billingclient.api;

import java.util.List;

public interface g {
    void a(int responseCode, List<f> purchases);
}

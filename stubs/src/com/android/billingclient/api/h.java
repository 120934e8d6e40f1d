// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// h receives purchase updates: a(responseCode, purchases).
package com.android.billingclient.api;

import java.util.List;

public interface h {
    void a(int responseCode, List<f> purchases);
}

// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// k receives product details: a(responseCode, products).
package com.android.billingclient.api;

import java.util.List;

public interface k {
    void a(int responseCode, List<i> products);
}

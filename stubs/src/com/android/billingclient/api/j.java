// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// j holds a product query's parameters (a type, b product ids); j.a is its builder.
package com.android.billingclient.api;

import java.util.List;

public final class j {
    public String a;
    public List<String> b;

    public static final class a {
        public String a;
        public List<String> b;

        public a(byte unused) {
        }
    }
}

// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// e holds the purchase flow's parameters (a sku, b type, c product, d old sku, e account id,
// f VR flow, g proration mode); e.a is its builder.
package com.android.billingclient.api;

public final class e {
    public String a;
    public String b;
    public i c;
    public String d;
    public String e;
    public boolean f;
    public int g;

    public static final class a {
        public String a;
        public String b;
        public i c;
        public String d;
        public String e;
        public boolean f;
        public int g;

        public a(byte unused) {
        }
    }
}

// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// b is the billing client: a() isReady, a(listener) startConnection, a(activity, params)
// launchBillingFlow, a(params, listener) querySkuDetailsAsync, a(type) queryPurchases and
// a(type, listener) queryPurchaseHistoryAsync. b.a is its builder.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class b {
    public abstract boolean a();

    public abstract void a(d listener);

    public abstract int a(Activity activity, e params);

    public abstract void a(j params, k listener);

    public abstract f.a a(String skuType);

    public abstract void a(String skuType, g listener);

    public static final class a {
        public Context a;
        public int b;
        public int c;
        public h d;

        public a(Context context, byte unused) {
            this.a = context;
        }
    }
}

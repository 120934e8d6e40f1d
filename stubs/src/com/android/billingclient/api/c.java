// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// c is the client itself. There is no store here: it connects at once and answers unpaid, with
// no products and no purchases, and a purchase flow ends USER_CANCELED (1). Only a test's own
// call fills products, purchases or pendingPurchase; a flow for a listed product then ends OK (0)
// with pendingPurchase, which is owned from then on.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c extends b {
    public static final List<i> products = new ArrayList<>();
    public static final List<f> purchases = new ArrayList<>();
    public static f pendingPurchase;

    private final h purchasesListener;
    private boolean ready;

    public c(Context context, int childDirected, int underAgeOfConsent, h purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    @Override
    public boolean a() {
        return ready;
    }

    @Override
    public void a(d listener) {
        // Reports OK (0) on the caller's thread before returning; Play Billing binds to the Play
        // Store service and answers later.
        ready = true;
        listener.a(0);
    }

    @Override
    public int a(Activity activity, e params) {
        f purchase = pendingPurchase;
        if (purchase == null || params.c == null || !products.contains(params.c)) {
            purchasesListener.a(1, null);
            return 1;
        }
        pendingPurchase = null;
        purchases.add(purchase);
        purchasesListener.a(0, Collections.singletonList(purchase));
        return 0;
    }

    @Override
    public void a(j params, k listener) {
        List<i> found = new ArrayList<>();
        for (i product : products) {
            if (params.b.contains(product.a())) {
                found.add(product);
            }
        }
        listener.a(0, found);
    }

    @Override
    public f.a a(String skuType) {
        // Ignores skuType; Play Billing returns only purchases of that type.
        return new f.a(0, new ArrayList<>(purchases));
    }

    @Override
    public void a(String skuType, g listener) {
        listener.a(0, new ArrayList<>(purchases));
    }
}

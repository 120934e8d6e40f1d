// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// f is a purchase, its JSON in field a; f.a is a query's result (a purchases, b response code).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class f {
    public final JSONObject a;

    public f(String json) throws JSONException {
        this.a = new JSONObject(json);
    }

    public static final class a {
        public final List<f> a;
        public final int b;

        public a(int responseCode, List<f> purchases) {
            this.a = purchases;
            this.b = responseCode;
        }
    }
}

// Stand-in for Play Billing (not served here), under the one-letter names its callers use.
// i is a product's details, its JSON in field a; a() is its product id.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class i {
    public final JSONObject a;

    public i(String json) throws JSONException {
        this.a = new JSONObject(json);
    }

    public String a() {
        return a.optString("productId");
    }
}

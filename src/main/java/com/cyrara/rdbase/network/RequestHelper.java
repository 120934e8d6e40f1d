/*
 * Collects string parameters, then hands them to a ParamRequest along with a URL, an optional JSON
 * map, a class object and callbacks, and puts that request on the shared application queue tagged
 * object_req.
 */
package com.cyrara.rdbase.network;

import android.support.v4.util.ArrayMap;

import com.android.volley.Response;
import com.cyrara.rdbase.base.BaseApplication;

import java.util.Map;

public final class RequestHelper {
    private Map<String, String> params = new ArrayMap<>();

    public final void addParam(String key, String value) {
        params.put(key, value);
    }

    public final <T extends Object> void sendRequest(String url, Map<String, Object> jsonParams, Class clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        ParamRequest<T> paramRequest;
        if (jsonParams != null) {
            paramRequest = new ParamRequest<T>(url, jsonParams, clazz, listener, errorListener);
            // The request gets this helper's own map, not a copy, so later addParam calls change
            // the map that request holds.
            paramRequest.params = params;
        } else {
            paramRequest = new ParamRequest<T>(url, null, clazz, listener, errorListener);
            paramRequest.params = params;
        }
        BaseApplication.getInstance().addToRequestQueue(paramRequest, "object_req");
    }
}

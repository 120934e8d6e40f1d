/*
 * Volley request that picks its HTTP method from jsonParams. It sends the public params map as
 * headers and, for POST, the Gson-encoded jsonParams as a UTF-8 JSON body. On Volley's network
 * thread the response bytes are decoded with the charset named in the response headers and parsed
 * by one shared Gson into clazz. An unsupported charset or bad JSON becomes a ParseError for the
 * error listener, while a parsed value is passed to listener on delivery.
 */
package com.cyrara.rdbase.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends params as headers and jsonParams, when given, as a JSON body (POST; GET without it). The
 * response is parsed with gson into clazz and handed to the listener.
 */
public class ParamRequest<T> extends Request<T> {
    private static final Gson gson = new Gson();
    /**
     * Callers assign this map directly; getHeaders returns this very map, so whatever it holds
     * when Volley asks is sent as the request headers.
     */
    public Map<String, String> params;
    private final Map<String, Object> jsonParams;
    private final Class clazz;
    private final Response.Listener<T> listener;

    public ParamRequest(String url, Map<String, Object> jsonParams, Class clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null jsonParams selects GET and any map, even an empty one, selects POST; getBody
        // applies the same null test, so a GET never carries a body.
        super(jsonParams == null ? Method.GET : Method.POST, url, errorListener);
        this.jsonParams = jsonParams;
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        return params;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return jsonParams == null ? null : gson.toJson(jsonParams).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cast is unchecked because clazz is a raw Class: nothing ties it to T, so a
            // mismatched clazz only fails where the listener uses the result.
            return Response.success((T) gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}

/*
 * Volley request that returns the raw response body as a byte array instead of parsing it, and
 * keeps the response headers in a public field. Caching is turned off in the constructor. On
 * success, parseNetworkResponse runs on a network thread, then deliverResponse passes the bytes to
 * the listener.
 */
package com.torlatec.webrtcclient.commonutils;

import java.util.HashMap;
import java.util.Map;

/**
 * @类名 ByteArrayRequest
 * @描述 Request请求，用于处理请求数据返回的是bytes等非json格式
 */
public class ByteArrayRequest extends com.android.volley.Request<byte[]> {

    public Map<String, String> responseHeaders;
    private final com.android.volley.Response.Listener<byte[]> listener;
    private Map<String, String> headers;

    public ByteArrayRequest(int method, String url, com.android.volley.Response.Listener<byte[]> listener, com.android.volley.Response.ErrorListener errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        setShouldCache(false);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected com.android.volley.Response<byte[]> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        responseHeaders = response.headers;
        return com.android.volley.Response.success(response.data,
                com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifyListener(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        notifyListener((byte[]) response);
    }

    /**
     * Volley encodes this map as the form body of POST and PUT requests.
     */
    @Override
    protected Map<String, String> getParams() {
        return headers;
    }
}

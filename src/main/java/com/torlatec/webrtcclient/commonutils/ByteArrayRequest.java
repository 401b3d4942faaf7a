package com.torlatec.webrtcclient.commonutils;

import java.util.HashMap;
import java.util.Map;

/**
 * @类名 ByteArrayRequest
 * @描述 Request请求，用于处理请求数据返回的是bytes等非json格式
 */
public class ByteArrayRequest extends com.a.a.n<byte[]> {

    /**
     * Replaced with the headers of each parsed response, and null until the first response
     * arrives.
     */
    public Map<String, String> responseHeaders;
    private final com.a.a.p.b_2<byte[]> listener;
    private Map<String, String> headers;

    public ByteArrayRequest(int method, String url, com.a.a.p.b_2<byte[]> listener, com.a.a.p.a_2 errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        a(false);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected com.a.a.p<byte[]> a(com.a.a.k response) {
        responseHeaders = response.c;
        return com.a.a.p.a(response.b,
                com.a.a.a.g.a(response));
    }

    protected void notifyListener(byte[] response) {
        listener.a(response);
    }

    @Override
    protected void b(Object response) {
        notifyListener((byte[]) response);
    }

    /**
     * Returns the very map given to the constructor, so later changes to that map show here. It is
     * null if the constructor got null.
     */
    @Override
    protected Map<String, String> n() {
        return headers;
    }
}

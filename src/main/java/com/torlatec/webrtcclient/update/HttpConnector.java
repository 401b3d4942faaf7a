package com.torlatec.webrtcclient.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnector {
    /** Like the app's other server requests. */
    private static final int TIMEOUT_MS = 30000;

    /** Unconnected, so the caller can add headers (e.g. a cookie) first. */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setDoInput(true);
        return conn;
    }
}

package com.torlatec.webrtcclient.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens plain GET connections for file downloads.
 */
public class HttpConnector {
    /**
     * 30 s, the timeout the app's other server requests use.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Returns the connection unconnected, so the caller can add request headers such as a cookie
     * before connect().
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setDoInput(true);
        return conn;
    }
}

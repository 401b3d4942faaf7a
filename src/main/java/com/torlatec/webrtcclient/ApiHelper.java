package com.torlatec.webrtcclient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Readies the HTTP stack before a portal request is queued.
 */
public class ApiHelper {

    /**
     * Installs a process-wide cookie store if there is none, so the session cookie the portal sets
     * is kept and sent back with the following requests of the queue.
     */
    public static synchronized void prepareRequest() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }
}

package com.torlatec.webrtcclient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class ApiHelper {

    /** The process-wide cookie store keeps the portal's session cookie for the following requests. */
    public static synchronized void prepareRequest() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }
}

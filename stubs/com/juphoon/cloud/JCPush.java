/*
 * Stand-in for com.juphoon.cloud.JCPush of the cloud RTC SDK: push registration of a JCClient.
 * This project only creates it.
 */
package com.juphoon.cloud;

public class JCPush {

    private JCPush() {
    }

    public static JCPush create(JCClient client) {
        return new JCPush();
    }
}

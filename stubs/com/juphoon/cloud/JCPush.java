/* Stand-in for the cloud RTC SDK's JCPush. */
package com.juphoon.cloud;

public class JCPush {

    private JCPush() {
    }

    public static JCPush create(JCClient client) {
        return new JCPush();
    }
}

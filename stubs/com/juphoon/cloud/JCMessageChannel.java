/* Stand-in for the cloud RTC SDK's JCMessageChannel; this project only creates it. */
package com.juphoon.cloud;

public class JCMessageChannel {

    private JCMessageChannel() {
    }

    public static JCMessageChannel create(JCClient client, JCMessageChannelCallback callback) {
        return new JCMessageChannel();
    }
}

/* Stand-in for the cloud RTC SDK's JCMessageChannel. */
package com.juphoon.cloud;

public class JCMessageChannel {

    private JCMessageChannel() {
    }

    public static JCMessageChannel create(JCClient client, JCMessageChannelCallback callback) {
        return new JCMessageChannel();
    }
}

/*
 * Stand-in for com.juphoon.cloud.JCMessageChannel of the cloud RTC SDK: the instant messages of a
 * JCClient. This project only creates it, to receive onMessageSendUpdate and onMessageRecv.
 */
package com.juphoon.cloud;

public class JCMessageChannel {

    private JCMessageChannel() {
    }

    public static JCMessageChannel create(JCClient client, JCMessageChannelCallback callback) {
        return new JCMessageChannel();
    }
}

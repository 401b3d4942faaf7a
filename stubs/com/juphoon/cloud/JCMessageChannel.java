/*
 * Stand-in for com.juphoon.cloud.JCMessageChannel of the cloud RTC SDK: the instant messages of a
 * JCClient. This project only creates it, to receive onMessageSendUpdate and onMessageRecv.
 */
package com.juphoon.cloud;

public class JCMessageChannel {

    private final JCClient client;
    private final JCMessageChannelCallback callback;

    private JCMessageChannel(JCClient client, JCMessageChannelCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public static JCMessageChannel create(JCClient client, JCMessageChannelCallback callback) {
        return new JCMessageChannel(client, callback);
    }
}

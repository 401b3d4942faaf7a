/*
 * Stand-in for com.juphoon.cloud.JCMessageChannelCallback of the cloud RTC SDK: the events of a
 * JCMessageChannel.
 */
package com.juphoon.cloud;

public interface JCMessageChannelCallback {

    void onMessageSendUpdate(JCMessageChannelItem item);

    void onMessageRecv(JCMessageChannelItem item);
}

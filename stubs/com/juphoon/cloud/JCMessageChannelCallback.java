/* Stand-in for the cloud RTC SDK's JCMessageChannelCallback. */
package com.juphoon.cloud;

public interface JCMessageChannelCallback {

    void onMessageSendUpdate(JCMessageChannelItem item);

    void onMessageRecv(JCMessageChannelItem item);
}

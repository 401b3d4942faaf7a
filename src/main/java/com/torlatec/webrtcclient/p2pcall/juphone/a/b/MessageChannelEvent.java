/*
 * Immutable holder for a message channel item plus the isSend flag; both fields are final and set
 * in the constructor.
 */
package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

import com.juphoon.cloud.JCMessageChannelItem;

public class MessageChannelEvent {

    public final boolean isSend;
    public final JCMessageChannelItem item;

    public MessageChannelEvent(boolean isSend, JCMessageChannelItem item) {
        this.isSend = isSend;
        this.item = item;
    }
}

/*
 * Immutable holder pairing the sender's id and name with the call item the message belongs to;
 * every field is final and set once in the constructor.
 */
package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

import com.juphoon.cloud.JCCallItem;

/** A text message during a call. */
public class CallMessageEvent {

    public final String userId;
    public final String displayName;
    public final JCCallItem callItem;

    public CallMessageEvent(String userId, String displayName, JCCallItem callItem) {
        this.userId = userId;
        this.displayName = displayName;
        this.callItem = callItem;
    }
}

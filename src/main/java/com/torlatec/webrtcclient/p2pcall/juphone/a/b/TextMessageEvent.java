package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

/** A text message from another user outside a call. */
public class TextMessageEvent {

    public final String userId;
    public final String displayName;
    public final String text;

    public TextMessageEvent(String userId, String displayName, String text) {
        this.userId = userId;
        this.displayName = displayName;
        this.text = text;
    }
}

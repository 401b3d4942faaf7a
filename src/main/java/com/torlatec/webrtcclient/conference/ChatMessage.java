package com.torlatec.webrtcclient.conference;

import java.io.Serializable;

/** Travels as the "MSG" extra of msgReceivedAction, so it must stay Serializable. */
public class ChatMessage implements Serializable {
    /** Any other type is a received message. */
    public static final int TYPE_SENT = 1;

    private int type = 0;
    private String content = "";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

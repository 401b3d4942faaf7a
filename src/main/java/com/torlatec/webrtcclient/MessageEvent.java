package com.torlatec.webrtcclient;

/** EventBus event with a short message, e.g. that the language changed. */
public class MessageEvent {
    public String message;

    @Override
    public String toString() {
        return "MessageEvent{" + message + "}";
    }
}

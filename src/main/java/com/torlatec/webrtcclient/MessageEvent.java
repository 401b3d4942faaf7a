package com.torlatec.webrtcclient;

/**
 * An EventBus event carrying a short message, such as the notice that the language changed.
 */
public class MessageEvent {
    public String message;

    @Override
    public String toString() {
        return "MessageEvent{" + message + "}";
    }
}

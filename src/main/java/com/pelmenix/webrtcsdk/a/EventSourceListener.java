package com.pelmenix.webrtcsdk.a;

/** Called on the reading thread. */
public interface EventSourceListener {
    void onConnected();

    /** event is "message" when the server gave none. */
    void onMessage(String event, Message2 message);

    /** Without its leading ':'. */
    void onComment(String comment);

    void onFailure(Throwable throwable);

    /** reconnect: whether the source will connect again. */
    void onClosed(boolean reconnect);
}

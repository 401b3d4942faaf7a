package com.pelmenix.webrtcsdk.a;

/**
 * Callbacks of an EventSource, called on its reading thread.
 */
public interface EventSourceListener {
    /** The server accepted the stream. */
    void onConnected();

    /** An event: its name ("message" when the server gave none) and its data and id. */
    void onMessage(String event, Message2 message);

    /** A comment line, without its leading ':'. */
    void onComment(String comment);

    void onFailure(Throwable throwable);

    /** The stream ended; reconnect tells whether the source will connect again. */
    void onClosed(boolean reconnect);
}

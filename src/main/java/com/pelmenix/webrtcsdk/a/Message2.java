package com.pelmenix.webrtcsdk.a;

/**
 * One server-sent event's data (its data lines joined with '\n') and the last event id seen,
 * which is null until the server sends one.
 */
public class Message2 {
    public String data;
    public String id;

    Message2(String data, String id) {
        this.data = data;
        this.id = id;
    }
}

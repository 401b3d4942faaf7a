package com.pelmenix.webrtcsdk.a;

/** data lines are joined with '\n'; the last event id is null until the server sends one. */
public class Message2 {
    public String data;
    public String id;

    Message2(String data, String id) {
        this.data = data;
        this.id = id;
    }
}

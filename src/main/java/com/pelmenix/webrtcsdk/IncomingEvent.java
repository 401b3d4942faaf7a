package com.pelmenix.webrtcsdk;

/** data and id may be null. */
public class IncomingEvent {
    public String name;
    public String data;
    public String id;

    public IncomingEvent(String name, String data, String id) {
        this.name = name;
        this.data = data;
        this.id = id;
    }
}

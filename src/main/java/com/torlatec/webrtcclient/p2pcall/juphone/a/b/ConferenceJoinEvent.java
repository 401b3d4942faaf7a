package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

/** The result of joining a media channel conference. */
public class ConferenceJoinEvent {

    public final boolean result;
    public final int reason;
    public final String conferenceId;

    public ConferenceJoinEvent(boolean result, int reason, String conferenceId) {
        this.result = result;
        this.reason = reason;
        this.conferenceId = conferenceId;
    }
}

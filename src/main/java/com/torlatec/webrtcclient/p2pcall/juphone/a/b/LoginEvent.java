package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

/** reason is the SDK's code when result is false. */
public class LoginEvent {

    public final boolean result;
    public final int reason;

    public LoginEvent(boolean result, int reason) {
        this.result = result;
        this.reason = reason;
    }
}

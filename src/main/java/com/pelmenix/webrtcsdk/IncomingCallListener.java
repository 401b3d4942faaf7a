package com.pelmenix.webrtcsdk;

import org.json.JSONObject;

/** Called on the main thread; overrides call super, which logs the event. */
public class IncomingCallListener {
    private static final String TAG = "IncomingCallListener";

    /** The token refresh failed. */
    public void onConnectionReset() {
        Logger.info(TAG, "connection reset");
    }

    /** Args in order: caller's alias, caller's name, conference alias, service type, call token. */
    public void onIncomingCall(String protocol, String remote, String local, String calluuid, String registrationId) {
        Logger.info(TAG, "incoming call from " + protocol + " (" + remote + ") to " + local);
    }

    /** Dropped or rejected before it was answered. */
    public void onIncomingCallCancelled(JSONObject o) {
        Logger.info(TAG, "incoming call cancelled: " + o);
    }
}

package com.pelmenix.webrtcsdk;

import org.json.JSONObject;

/**
 * Events of a registration, called on the main thread. Each method logs the event; subclasses
 * override the ones they need and call super.
 */
public class IncomingCallListener {
    private static final String TAG = "IncomingCallListener";

    /** The registration token could not be refreshed. */
    public void onConnectionReset() {
        Logger.info(TAG, "connection reset");
    }

    /**
     * A call to the registered alias. Registration passes, in this order, the caller's alias, the
     * caller's display name, the conference alias to join, the service type and the call token.
     */
    public void onIncomingCall(String protocol, String remote, String local, String calluuid, String registrationId) {
        Logger.info(TAG, "incoming call from " + protocol + " (" + remote + ") to " + local);
    }

    /** The caller dropped the call, or it was rejected, before it was answered. */
    public void onIncomingCallCancelled(JSONObject o) {
        Logger.info(TAG, "incoming call cancelled: " + o);
    }
}

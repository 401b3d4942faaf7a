package com.pelmenix.webrtcsdk;

import org.webrtc.SessionDescription;

/**
 * Receives a call's local SDP once ICE gathering is complete, and the outcome of setting the
 * remote SDP.
 */
public interface SdpCallback {
    void onSdp(SessionDescription sdp);

    void onResult(boolean success);
}

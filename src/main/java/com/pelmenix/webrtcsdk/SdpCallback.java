package com.pelmenix.webrtcsdk;

import org.webrtc.SessionDescription;

/** The local SDP comes once ICE gathering is complete. */
public interface SdpCallback {
    void onSdp(SessionDescription sdp);

    void onResult(boolean success);
}

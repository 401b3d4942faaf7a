// Stand-in for org.webrtc.SdpObserver of the libjingle media engine: results of creating and setting SDP.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

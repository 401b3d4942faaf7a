// Stand-in for org.webrtc.DataChannel of the libjingle media engine. The SDK opens no data channels and
// only names the type in PeerConnection.Observer.onDataChannel, so it has no members.
package org.webrtc;

public class DataChannel {
}

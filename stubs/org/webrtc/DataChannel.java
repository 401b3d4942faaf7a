// Stand-in for libjingle's org.webrtc.DataChannel; only named in Observer.onDataChannel, so empty.
package org.webrtc;

public class DataChannel {
}

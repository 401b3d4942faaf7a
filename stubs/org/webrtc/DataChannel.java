// Stand-in for libjingle's org.webrtc.DataChannel.
package org.webrtc;

public class DataChannel {
}

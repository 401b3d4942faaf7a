// Stand-in for libjingle's org.webrtc.AudioSource.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}

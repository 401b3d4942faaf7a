// Stand-in for libjingle's org.webrtc.AudioSource; holds nothing (no microphone).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}

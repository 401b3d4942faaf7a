// Stand-in for org.webrtc.AudioSource of the libjingle media engine: the microphone is a device, so the
// source holds nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}

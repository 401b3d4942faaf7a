// Stand-in for org.webrtc.AudioSource of the libjingle media engine: the microphone is a device, so the
// source only keeps the constraints it was made with.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}

// Stand-in for org.webrtc.VideoSource of the libjingle media engine: holds its capturer until disposed.
package org.webrtc;

public class VideoSource {
    VideoCapturer capturer;
    final MediaConstraints constraints;

    VideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        this.capturer = capturer;
        this.constraints = constraints;
    }

    public void dispose() {
        capturer = null;
    }
}

// Stand-in for org.webrtc.VideoSource of the libjingle media engine: holds its capturer until disposed.
package org.webrtc;

public class VideoSource {
    VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
        capturer = null;
    }
}

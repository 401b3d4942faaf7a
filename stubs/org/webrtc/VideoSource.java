// Stand-in for libjingle's org.webrtc.VideoSource: holds its capturer until disposed.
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

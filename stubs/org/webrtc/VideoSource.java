// Stand-in for libjingle's org.webrtc.VideoSource.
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

// Stand-in for libjingle's org.webrtc.VideoRenderer.
package org.webrtc;

public class VideoRenderer {
    /**
     * Empty here; the real interface declares renderFrame for each frame.
     */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}

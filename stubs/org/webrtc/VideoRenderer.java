// Stand-in for org.webrtc.VideoRenderer of the libjingle media engine: wraps the callbacks a track renders into.
// Rendering is a device (GL) concern, so no frames are drawn.
package org.webrtc;

public class VideoRenderer {
    /** A render target made by VideoRendererGui. */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}

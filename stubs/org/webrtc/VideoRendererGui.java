// Stand-in for libjingle's org.webrtc.VideoRendererGui; draws nothing.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    private static GLSurfaceView view;

    static class Renderer implements VideoRenderer.Callbacks {
    }

    /** onReady runs at once: there is no GL context to wait for. */
    public static synchronized void setView(GLSurfaceView surface, Runnable onReady) {
        view = surface;
        if (onReady != null) {
            onReady.run();
        }
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        // Unlike the real class, this does not check that position and size lie within 0 to 100
        // percent.
        if (view == null) {
            throw new IllegalStateException("setView has not been called");
        }
        return new Renderer();
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
    }

    public static synchronized void setRendererEvents(VideoRenderer.Callbacks renderer,
            RendererCommon.RendererEvents events) {
    }
}

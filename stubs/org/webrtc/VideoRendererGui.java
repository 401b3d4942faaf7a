// Stand-in for org.webrtc.VideoRendererGui of the libjingle media engine. It takes the GLSurfaceView and makes
// the renderers; drawing is a device concern, so nothing is drawn and their boxes and events are not kept.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    private static GLSurfaceView view;

    static class Renderer implements VideoRenderer.Callbacks {
    }

    /** Takes the view to render into; onReady runs once the (absent) GL context would be ready. */
    public static synchronized void setView(GLSurfaceView surface, Runnable onReady) {
        view = surface;
        if (onReady != null) {
            onReady.run();
        }
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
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

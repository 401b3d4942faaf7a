// Stand-in for org.webrtc.VideoRendererGui of the libjingle media engine. It takes the GLSurfaceView and keeps
// each renderer's box (percent of the view), scaling, mirroring and event listener; drawing is a device concern,
// so nothing is drawn.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    private static GLSurfaceView view;

    static class Renderer implements VideoRenderer.Callbacks {
        int x, y, width, height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;
        RendererCommon.RendererEvents events;

        void setPosition(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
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
        Renderer renderer = new Renderer();
        renderer.setPosition(x, y, width, height, scalingType, mirror);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        ((Renderer) renderer).setPosition(x, y, width, height, scalingType, mirror);
    }

    public static synchronized void setRendererEvents(VideoRenderer.Callbacks renderer,
            RendererCommon.RendererEvents events) {
        ((Renderer) renderer).events = events;
    }
}

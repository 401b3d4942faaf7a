/*
 * Pairs a full-view main renderer with a picture-in-picture renderer, both drawn on one
 * GLSurfaceView through VideoRendererGui, with positions and sizes given as percentages of the
 * view. create sets the view up for OpenGL ES 2 before asking VideoRendererGui for the two
 * renderers; with no view, it returns a pair whose renderers are null. First-frame and resolution
 * events from the main renderer are passed to the listener field when it is non-null. isActive
 * combines the view, suspended and audio-only states.
 */
package com.pelmenix.webrtcsdk;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class VideoRendererPair {
	private Context context;
	private GLSurfaceView surfaceView;
	private VideoRenderer.Callbacks mainRenderer;
	private VideoRenderer.Callbacks pipRenderer;
	private boolean suspended = false;
	private boolean audioOnly = false;

	public static interface RendererListener {
		public void onFirstFrame();
		public void onFrameResolutionChanged2(int videoWidth, int videoHeight, int rotation);
	}

	private static String TAG = "PexKit";
	private RendererListener listener;

	/**
	 * Events are registered only for a non-null main renderer. The events object reads listener at
	 * each event, so later changes to it are seen.
	 */
	private VideoRendererPair(Context c, GLSurfaceView v, VideoRenderer.Callbacks mainRenderer, VideoRenderer.Callbacks pipRenderer) {
		context = c;
		surfaceView = v;
		this.mainRenderer = mainRenderer;
		this.pipRenderer = pipRenderer;
		if(mainRenderer != null) {
			VideoRendererGui.setRendererEvents(mainRenderer, new RendererCommon.RendererEvents() {
				public void onFirstFrameRendered() {
					if (listener != null)
						listener.onFirstFrame();
				}

				public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation){
					if(listener != null)
						listener.onFrameResolutionChanged2(videoWidth, videoHeight, rotation);
				}
			});

		}
	}

	public static VideoRendererPair create(Context c, GLSurfaceView v){

		if(v == null) {
			return new VideoRendererPair(c, null, null, null);
		} else {
			v.setEGLContextClientVersion(2);
			// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil
			// buffer.
			v.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			VideoRendererGui.setView(v, new Runnable() {
				@Override
				public void run() {
					Logger.debug(TAG, "initialized context");
				}
			});

			// The main renderer covers the whole view with aspect fit and no mirroring. The pip
			// renderer starts at 72,72 with a size of 25x25 percent, aspect fill and mirroring, so
			// it reaches 97 percent on each axis.
			VideoRenderer.Callbacks mainRenderer = VideoRendererGui.create(0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
			VideoRenderer.Callbacks pipRenderer = VideoRendererGui.create(72, 72, 25, 25, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);

			return new VideoRendererPair(c, v, mainRenderer, pipRenderer);
		}
	}



	public VideoRenderer.Callbacks getPipRenderer(){
		return this.pipRenderer;
	}

	public void updatePipLayout(Integer x, Integer y, Integer width, Integer height){
		// Each value is checked on its own against the inclusive range 0 to 100.
		if(x < 0 || x > 100 || y < 0 || y > 100){
			throw new IllegalArgumentException("x/y must be a percentage value between 0-100");
		}
		if(width < 0 || width > 100 || height < 0 || height > 100){
			throw new IllegalArgumentException("Height/Width must be a percentage value between 0-100");
		}
		// The main renderer is set back to the full view on each call, so only the pip renderer
		// moves.
		VideoRendererGui.update(this.mainRenderer, 0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
		VideoRendererGui.update(this.pipRenderer, x, y, width, height, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
	}

	public void setSuspended(boolean val) {
		this.suspended = val;
	}

	public VideoRenderer.Callbacks getMainRenderer() {
		return this.mainRenderer;
	}

	public Context getContext() {
		return context;
	}

	public boolean isActive() {
		// False when there is no surface view, while suspended, or in audio-only mode.
		return surfaceView != null && !suspended && !audioOnly;
	}

	/**
	 * An audio-only pair is not active, so the next call sends and receives no video.
	 */
	public void setAudioOnly(boolean audioOnly) {
		this.audioOnly = audioOnly;
	}
}

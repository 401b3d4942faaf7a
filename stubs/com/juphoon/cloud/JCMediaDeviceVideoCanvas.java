/*
 * Stand-in for com.juphoon.cloud.JCMediaDeviceVideoCanvas of the cloud RTC SDK: a video stream
 * (the camera or a call's remote stream) shown in a view. The view is a plain SurfaceView; no frames
 * are drawn into it.
 */
package com.juphoon.cloud;

import android.view.SurfaceView;

public class JCMediaDeviceVideoCanvas {

    /** JCMediaDevice.CAMERA_SOURCE or the render id of a remote stream. */
    final String videoSource;
    private final SurfaceView videoView;

    JCMediaDeviceVideoCanvas(String videoSource, SurfaceView videoView) {
        this.videoSource = videoSource;
        this.videoView = videoView;
    }

    public SurfaceView getVideoView() {
        return videoView;
    }
}

/* Stand-in for the cloud RTC SDK's JCMediaDeviceVideoCanvas. */
package com.juphoon.cloud;

import android.view.SurfaceView;

public class JCMediaDeviceVideoCanvas {

    /** JCMediaDevice.CAMERA_SOURCE or a remote render id. */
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

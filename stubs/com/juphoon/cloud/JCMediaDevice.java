/*
 * Stand-in for com.juphoon.cloud.JCMediaDevice of the cloud RTC SDK: the camera, the audio route
 * and the video views of a JCClient. The speaker is switched through the AudioManager; camera and
 * views are kept as state only, since no media is captured or rendered.
 */
package com.juphoon.cloud;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class JCMediaDevice {

    /** The video source of the canvases that show the local camera. */
    static final String CAMERA_SOURCE = "camera";

    /** Whether the video follows the display's rotation. */
    public boolean autoRotate = true;

    private final JCClient client;
    private final JCMediaDeviceCallback callback;
    private final AudioManager audioManager;
    private final List<JCMediaDeviceVideoCanvas> canvases = new ArrayList<>();

    private JCMediaDevice(JCClient client, JCMediaDeviceCallback callback) {
        this.client = client;
        this.callback = callback;
        this.audioManager = (AudioManager) client.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static JCMediaDevice create(JCClient client, JCMediaDeviceCallback callback) {
        return new JCMediaDevice(client, callback);
    }

    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /** Routes audio to the speaker or away from it; a change fires onAudioOutputTypeChange. */
    public void enableSpeaker(boolean enable) {
        if (audioManager.isSpeakerphoneOn() != enable) {
            audioManager.setSpeakerphoneOn(enable);
            client.handler.post(() -> callback.onAudioOutputTypeChange(enable));
        }
    }

    /**
     * Turns from the front camera to the back one or back again, and fires onCameraUpdate.
     *
     * @return false when no camera video is started
     */
    public boolean switchCamera() {
        for (JCMediaDeviceVideoCanvas canvas : canvases) {
            if (CAMERA_SOURCE.equals(canvas.videoSource)) {
                client.handler.post(callback::onCameraUpdate);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts showing the local camera.
     *
     * @param renderType how frames would fit the view; none are drawn here
     */
    public JCMediaDeviceVideoCanvas startCameraVideo(int renderType) {
        return startVideo(CAMERA_SOURCE, renderType);
    }

    /**
     * Starts showing the stream videoSource, e.g. JCCallItem.getRenderId().
     *
     * @param renderType how frames would fit the view; none are drawn here
     */
    public JCMediaDeviceVideoCanvas startVideo(String videoSource, int renderType) {
        JCMediaDeviceVideoCanvas canvas = new JCMediaDeviceVideoCanvas(videoSource, new SurfaceView(client.context));
        canvases.add(canvas);
        return canvas;
    }

    public void stopVideo(JCMediaDeviceVideoCanvas canvas) {
        canvases.remove(canvas);
    }
}

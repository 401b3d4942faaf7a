/* Stand-in for the cloud RTC SDK's JCMediaDevice: speaker via AudioManager; camera and views are state only. */
package com.juphoon.cloud;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class JCMediaDevice {

    static final String CAMERA_SOURCE = "camera";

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

    /** A change fires onAudioOutputTypeChange. */
    public void enableSpeaker(boolean enable) {
        if (audioManager.isSpeakerphoneOn() != enable) {
            audioManager.setSpeakerphoneOn(enable);
            client.handler.post(() -> callback.onAudioOutputTypeChange(enable));
        }
    }

    /** Fires onCameraUpdate; false when no camera video is started. */
    public boolean switchCamera() {
        // This only posts onCameraUpdate when a camera canvas exists; no camera is switched
        // between front and back, unlike the SDK.
        for (JCMediaDeviceVideoCanvas canvas : canvases) {
            if (CAMERA_SOURCE.equals(canvas.videoSource)) {
                client.handler.post(callback::onCameraUpdate);
                return true;
            }
        }
        return false;
    }

    public JCMediaDeviceVideoCanvas startCameraVideo(int renderType) {
        return startVideo(CAMERA_SOURCE, renderType);
    }

    /** videoSource: e.g. JCCallItem.getRenderId(). renderType is unused: no frames are drawn. */
    public JCMediaDeviceVideoCanvas startVideo(String videoSource, int renderType) {
        JCMediaDeviceVideoCanvas canvas = new JCMediaDeviceVideoCanvas(videoSource, new SurfaceView(client.context));
        canvases.add(canvas);
        return canvas;
    }

    public void stopVideo(JCMediaDeviceVideoCanvas canvas) {
        canvases.remove(canvas);
    }
}

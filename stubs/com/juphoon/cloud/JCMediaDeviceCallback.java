/*
 * Stand-in for com.juphoon.cloud.JCMediaDeviceCallback of the cloud RTC SDK: the events of a
 * JCMediaDevice.
 */
package com.juphoon.cloud;

public interface JCMediaDeviceCallback {

    /** The camera in use changed. */
    void onCameraUpdate();

    /** Audio output moved to or from the speaker. */
    void onAudioOutputTypeChange(boolean speakerOn);
}

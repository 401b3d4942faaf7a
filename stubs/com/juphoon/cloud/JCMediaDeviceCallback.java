/* Stand-in for the cloud RTC SDK's JCMediaDeviceCallback. */
package com.juphoon.cloud;

public interface JCMediaDeviceCallback {

    void onCameraUpdate();

    void onAudioOutputTypeChange(boolean speakerOn);
}

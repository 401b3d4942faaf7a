// Stand-in for libjingle's org.webrtc.VideoCapturer: a phone with a back camera (index 0) and a front one (1).
package org.webrtc;

public class VideoCapturer {
    private static final String[] DEVICES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270"};

    final String deviceName;

    private VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    public static VideoCapturer create(String deviceName) {
        for (String device : DEVICES) {
            if (device.equals(deviceName)) {
                return new VideoCapturer(deviceName);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}

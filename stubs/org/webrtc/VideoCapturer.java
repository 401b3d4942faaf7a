// Stand-in for org.webrtc.VideoCapturer of the libjingle media engine. The camera is a device: this stand-in
// is a phone with a back camera (index 0) and a front camera (index 1), each opened by its device name.
package org.webrtc;

public class VideoCapturer {
    private static final String[] DEVICES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270"};

    final String deviceName;

    private VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Opens the camera of that name, or returns null when the device has none. */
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

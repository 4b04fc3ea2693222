// Stand-in for the WebRTC library's CameraEnumerator, written for this project (no real media):
// lists a device's cameras and makes capturers for them.
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

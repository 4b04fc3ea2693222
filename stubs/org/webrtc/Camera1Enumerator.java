// Stand-in for the WebRTC library's Camera1Enumerator, written for this project (no real media):
// a device with a back and a front camera, named as the old camera API names them.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {"Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }
}

// Stand-in for the WebRTC library's CameraVideoCapturer, written for this project (no real media):
// a camera capturer that can switch between the device's cameras and says how the switch went.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}

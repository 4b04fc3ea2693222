// Stand-in for the WebRTC library's CameraCapturer, written for this project (no real media): the
// capturer both enumerators make. It captures nothing, but keeps which camera is in use and
// whether capture runs, and answers camera switches from that.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String cameraName;
    private boolean capturing;

    CameraCapturer(CameraEnumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        capturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Moves on to the next camera in the enumerator's list.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        int index = Arrays.asList(names).indexOf(cameraName);
        switchCamera(switchEventsHandler, names[(index + 1) % names.length]);
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
        } else if (!capturing) {
            switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
        } else {
            this.cameraName = cameraName;
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }
}

// Stand-in for the WebRTC library's Camera2Enumerator, written for this project (no real media):
// a device with a back camera "0" and a front camera "1", as the camera2 API names them.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    /**
     * The stood-in device has a full camera2 implementation.
     */
    public static boolean isSupported(Context context) {
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.equals("1");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }
}

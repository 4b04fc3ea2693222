/*
 * Forwards WebRTC camera-switch results to a StatusListener. A completed switch calls onSuccess
 * whichever camera is now active, and a failure wraps the description in a MilatroError with code
 * -1. A null listener ignores both.
 */
package com.milatro.video;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

public class SwitchCameraCallback implements CameraVideoCapturer.CameraSwitchHandler {
    private final StatusListener listener;

    public SwitchCameraCallback(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        if (listener != null) {
            MilatroError error = new MilatroError(-1, errorDescription);
            listener.onError(error);
        }
    }
}

/*
 * Forwards results of a switch to a named camera to a StatusListener. Success calls onSuccess
 * whichever camera is now active, and failure passes a MilatroError with code -1 and the
 * description. A null listener ignores both.
 */
package com.milatro.video;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

public class SwitchCameraIdCallback implements CameraVideoCapturer.CameraSwitchHandler {
    private final StatusListener listener;

    public SwitchCameraIdCallback(StatusListener listener) {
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

/*
 * Turns a WebRTC camera-switch result into StatusListener calls: success goes to onSuccess with
 * the facing flag ignored, failure goes to onError with code -1 and the library's message, and a
 * null listener drops both.
 */
package app.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

public class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler
{
    public final StatusListener listener;

    public CameraSwitchCallback(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera)
    {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onCameraSwitchError(String s)
    {
        if (listener != null) {
            listener.onError(new MilatroError(-1, s));
        }
    }
}

package app.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

/**
 * Used for switching to a given camera id. It has the same behaviour as CameraSwitchCallback:
 * success goes to onSuccess, and failure goes to onError with code -1.
 */
public class CameraIdSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler
{
    public final StatusListener listener;

    public CameraIdSwitchCallback(StatusListener listener)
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

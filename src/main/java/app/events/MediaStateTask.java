/*
 * Translates a track media state into the call's own MediaState and reports it to the call
 * listener captured at subscription time. When that listener is null, nothing happens.
 */
package app.events;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public class MediaStateTask implements Runnable {
    public final VideoTrackListener videoTrackListener;
    public final MilatroVideoTrack.MediaState mediaState;

    public MediaStateTask(VideoTrackListener videoTrackListener, MilatroVideoTrack.MediaState mediaState) {
        this.videoTrackListener = videoTrackListener;
        this.mediaState = mediaState;
    }

    @Override
    public void run() {
        MilatroCall2.MilatroCallListener callListener = videoTrackListener.listener;
        if (callListener != null) {
            // Only CONNECTED maps to CONNECTED. Every other track state is reported as
            // DISCONNECTED.
            MilatroCall2.MediaState state = mediaState == MilatroVideoTrack.MediaState.CONNECTED
                    ? MilatroCall2.MediaState.CONNECTED
                    : MilatroCall2.MediaState.DISCONNECTED;
            callListener.onMediaStateChange(videoTrackListener.call, state);
        }
    }
}

/*
 * When a subscribed track's media becomes available, records that track as the call's remote
 * track. It then notifies the call listener captured at subscription time, if there is one. The
 * track is recorded even when no listener is present.
 */
package app.events;

import com.milatro.call.MilatroCall2;

public class MediaAvailableTask implements Runnable {
    public final VideoTrackListener videoTrackListener;

    public MediaAvailableTask(VideoTrackListener videoTrackListener) {
        this.videoTrackListener = videoTrackListener;
    }

    @Override
    public void run() {
        videoTrackListener.call.setRemoteTrack(videoTrackListener.track);
        MilatroCall2.MilatroCallListener callListener = videoTrackListener.listener;
        if (callListener != null) {
            callListener.onRemoteStream(videoTrackListener.call);
        }
    }
}

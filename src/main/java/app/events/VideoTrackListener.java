/*
 * Receives media callbacks for one subscribed remote video track of a MilatroCall2. It forwards
 * each callback as a task on the client's executor, which it reaches through the CallingStateTask
 * that created it. The call, track and call listener are fixed at construction and read later by
 * MediaAvailableTask and MediaStateTask.
 */
package app.events;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public class VideoTrackListener implements MilatroVideoTrack.Listener {
    public final CallingStateTask callingStateTask;
    public final MilatroCall2 call;
    public final MilatroVideoTrack track;
    public final MilatroCall2.MilatroCallListener listener;

    public VideoTrackListener(CallingStateTask callingStateTask, MilatroCall2 call, MilatroVideoTrack track, MilatroCall2.MilatroCallListener listener) {
        this.callingStateTask = callingStateTask;
        this.call = call;
        this.track = track;
        this.listener = listener;
    }

    @Override
    public void onMediaAvailable() {
        callingStateTask.client.getExecutor().execute(new MediaAvailableTask(this));
    }

    @Override
    public void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
        callingStateTask.client.getExecutor().execute(new MediaStateTask(this, mediaState));
    }
}

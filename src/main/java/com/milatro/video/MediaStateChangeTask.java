/*
 * Forwards a media state change of a track added to the room after joining (set up by
 * SubscribeTrackTask) to the call listener, if one is set, converting the track's MediaState into
 * the call's MediaState.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

public class MediaStateChangeTask implements Runnable {
    public final TrackListener trackListener;
    public final MilatroVideoTrack.MediaState state;

    public MediaStateChangeTask(TrackListener trackListener, MilatroVideoTrack.MediaState state) {
        this.trackListener = trackListener;
        this.state = state;
    }
    @Override
    public void run() {
        MilatroCall2.MilatroCallListener listener = trackListener.task.connectListener.listener;
        if (listener != null) {
            // Only CONNECTED maps to CONNECTED; every other track state is reported as
            // DISCONNECTED.
            MilatroCall2.MediaState mediaState = state == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED;
            listener.onMediaStateChange(trackListener.task.connectListener.call, mediaState);
        }
    }
}

/*
 * Forwards a media state change of a remote track that was already present when the room connected
 * to the call listener, if one is set, converting the track's MediaState into the call's.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

public class MediaStateTask implements Runnable {
    public final RemoteTrackListener remoteTrackListener;
    public final MilatroVideoTrack.MediaState state;

    public MediaStateTask(RemoteTrackListener remoteTrackListener, MilatroVideoTrack.MediaState state) {
        this.remoteTrackListener = remoteTrackListener;
        this.state = state;
    }
    @Override
    public void run() {
        MilatroCall2.MilatroCallListener listener = remoteTrackListener.task.connectListener.listener;
        if (listener != null) {
            // CONNECTED stays CONNECTED; any other track state is reported as DISCONNECTED, so
            // intermediate states are not told apart.
            MilatroCall2.MediaState mediaState = state == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED;
            listener.onMediaStateChange(remoteTrackListener.task.connectListener.call, mediaState);
        }
    }
}

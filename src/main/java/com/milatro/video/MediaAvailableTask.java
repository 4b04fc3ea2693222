/*
 * Stores a remote track that was subscribed right after the room connected as the call's remote
 * track, then tells the call listener, if one is set; the track is stored first so the listener
 * can read it.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

public class MediaAvailableTask implements Runnable {
    public final RemoteTrackListener remoteTrackListener;

    public MediaAvailableTask(RemoteTrackListener remoteTrackListener) {
        this.remoteTrackListener = remoteTrackListener;
    }
    @Override
    public void run() {
        remoteTrackListener.task.connectListener.call.setRemoteTrack(remoteTrackListener.track);
        MilatroCall2.MilatroCallListener listener = remoteTrackListener.task.connectListener.listener;
        if (listener != null) {
            listener.onRemoteStream(remoteTrackListener.task.connectListener.call);
        }
    }
}

/*
 * For a track added after joining, sets the SubscribeTrackTask's track as the call's remote track,
 * then notifies the call listener, if one is set, that a remote stream exists.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

public class RemoteStreamTask implements Runnable {
    public final TrackListener trackListener;

    public RemoteStreamTask(TrackListener trackListener) {
        this.trackListener = trackListener;
    }
    @Override
    public void run() {
        trackListener.task.connectListener.call.setRemoteTrack(trackListener.task.track);
        MilatroCall2.MilatroCallListener listener = trackListener.task.connectListener.listener;
        if (listener != null) {
            listener.onRemoteStream(trackListener.task.connectListener.call);
        }
    }
}

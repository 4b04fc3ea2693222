/*
 * Subscribes to a track added to the room after joining, attaching a TrackListener that routes its
 * media events back to the call through the client executor.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

public class SubscribeTrackTask implements Runnable {
    public final RoomConnectListener connectListener;
    public final MilatroVideoTrack track;
    public final MilatroRoom room;

    public SubscribeTrackTask(RoomConnectListener connectListener, MilatroVideoTrack track, MilatroRoom room) {
        this.connectListener = connectListener;
        this.track = track;
        this.room = room;
    }
    @Override
    public void run() {
        // Tracks added before the call reaches ANSWERED are neither subscribed nor listened to,
        // and nothing here retries them later.
        if (connectListener.call.getState() == MilatroCall2.SignalingState.ANSWERED) {
            track.setListener(new TrackListener(this));
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(track.audioEnabled());
            options.video(track.videoEnabled());
            room.subscribe(track, options, new TrackSubscribeStatusListener());
        }
    }
}

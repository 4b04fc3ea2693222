/*
 * Runs once the room reports connected: publishes the call's local track, then subscribes to each
 * remote track already in the room, attaching a RemoteTrackListener so that track's media events
 * reach the call.
 */
package com.milatro.video;

import java.util.List;

public class PublishAndSubscribeTask implements Runnable {
    public final RoomConnectListener connectListener;
    public final MilatroRoom room;

    public PublishAndSubscribeTask(RoomConnectListener connectListener, MilatroRoom room) {
        this.connectListener = connectListener;
        this.room = room;
    }
    @Override
    public void run() {
        room.publish(connectListener.track, new PublishStatusListener(this));
        List<MilatroVideoTrack> remoteTracks = room.getRemoteVideoTracks();
        for (int i = 0; i < remoteTracks.size(); i++) {
            MilatroVideoTrack remoteTrack = remoteTracks.get(i);
            // The listener is attached before subscribing, so events raised once the subscription
            // takes effect find it in place.
            remoteTrack.setListener(new RemoteTrackListener(this, remoteTrack));
            // Each subscription mirrors the remote track's own audio and video flags.
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(remoteTrack.audioEnabled());
            options.video(remoteTrack.videoEnabled());
            room.subscribe(remoteTrack, options, new RoomSubscribeStatusListener());
        }
    }
}

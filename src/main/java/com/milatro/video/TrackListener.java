/*
 * Wraps media events of a track subscribed by SubscribeTrackTask in RemoteStreamTask or
 * MediaStateChangeTask and runs them on the client executor.
 */
package com.milatro.video;

public class TrackListener implements MilatroVideoTrack.Listener {
    public final SubscribeTrackTask task;

    public TrackListener(SubscribeTrackTask task) {
        this.task = task;
    }
    @Override
    public void onMediaAvailable() {
        task.connectListener.client.getExecutor().execute(new RemoteStreamTask(this));
    }
    @Override
    public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
        task.connectListener.client.getExecutor().execute(new MediaStateChangeTask(this, state));
    }
}

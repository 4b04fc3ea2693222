/*
 * Hands each media event of a remote track present at connect time to the client executor as a
 * task, so the call is updated and its listener called there rather than inside the track
 * callback.
 */
package com.milatro.video;

public class RemoteTrackListener implements MilatroVideoTrack.Listener {
    public final PublishAndSubscribeTask task;
    public final MilatroVideoTrack track;

    public RemoteTrackListener(PublishAndSubscribeTask task, MilatroVideoTrack track) {
        this.task = task;
        this.track = track;
    }
    @Override
    public void onMediaAvailable() {
        task.connectListener.client.getExecutor().execute(new MediaAvailableTask(this));
    }
    @Override
    public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
        task.connectListener.client.getExecutor().execute(new MediaStateTask(this, state));
    }
}

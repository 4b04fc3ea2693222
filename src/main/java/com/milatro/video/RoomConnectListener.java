/*
 * Room listener that ties a room join back to one call: it holds the client whose executor runs
 * follow-up work, the local track to publish, and the call with its listener to notify. On connect
 * it publishes and subscribes to tracks already present; for each track added later it subscribes
 * if the call is answered. Disconnects, errors, messages, participant changes and track removals
 * are ignored.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONObject;

public final class RoomConnectListener implements MilatroRoomListener {
    public final MilatroClient client;
    public final MilatroVideoTrack track;
    public final MilatroCall2.MilatroCallListener listener;
    public final MilatroCall2 call;

    public RoomConnectListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2.MilatroCallListener listener, MilatroCall2 call) {
        this.client = client;
        this.track = track;
        this.listener = listener;
        this.call = call;
    }

    @Override
    public void onConnected(MilatroRoom room) {
        client.getExecutor().execute(new PublishAndSubscribeTask(this, room));
    }
    @Override
    public void onDisconnected(MilatroRoom room) {
    }
    @Override
    public void onError(MilatroRoom room, MilatroError error) {
    }
    @Override
    public void onMessage(MilatroRoom room, JSONObject jsonObject, RemoteParticipant remoteParticipant) {
    }
    @Override
    public void onParticipantConnected(MilatroRoom room, RemoteParticipant remoteParticipant) {
    }
    @Override
    public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant remoteParticipant) {
    }
    @Override
    public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack videoTrack) {
        client.getExecutor().execute(new SubscribeTrackTask(this, videoTrack, room));
    }
    @Override
    public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack videoTrack) {
    }

}

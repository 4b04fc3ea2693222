/*
 * Callback interface for room events; every method takes the MilatroRoom first, followed by the
 * error, participant, video track or JSON message involved.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONObject;

public interface MilatroRoomListener {
    void onDisconnected(MilatroRoom room);

    void onConnected(MilatroRoom room);

    void onError(MilatroRoom room, MilatroError error);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack videoTrack);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack videoTrack);

    /**
     * The only callback that carries a payload, passed as a JSONObject alongside the
     * RemoteParticipant.
     */
    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant);
}

/*
 * Keeps the client-side picture of a video room and turns room actions into signaling packets; the
 * picture covers its id, state, recording flag, local participant, remote participants and tracks.
 * Each action (leave, publish, message, subscribe, unpublish, unsubscribe) follows the same steps.
 * It takes a fresh request id from the shared SdkState counter under SdkState.lock and stores the
 * caller's StatusListener in SdkState.statusListeners under that id. It then builds a Packet
 * carrying the request id and room id and enqueues it on the client's signaling object when one
 * exists.
 */
package com.milatro.video;

import app.core.SdkState;
import socket.packet.ChatRequestType;
import socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MilatroRoom {
    public enum State {
        CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    /**
     * Keyed by participant id, as addRemoteParticipant does; a second participant with the same id
     * replaces the first.
     */
    public ConcurrentHashMap<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    /**
     * publish stores the room's own tracks here under their generated local id.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> videoTracks = new ConcurrentHashMap<>();

    public String roomId;
    public boolean recorded;
    public LocalParticipant localParticipant;
    public State state;
    public MilatroRoomListener listener;
    public MilatroClient client;

    public MilatroClient getClient() {
        return client;
    }

    public RemoteParticipant getRemoteParticipant(String id) {
        return remoteParticipants.get(id);
    }

    public void setLocalParticipant(LocalParticipant local) {
        this.localParticipant = local;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public void addRemoteParticipant(RemoteParticipant remoteParticipant) {
        remoteParticipants.put(remoteParticipant.getId(), remoteParticipant);
    }

    /**
     * A new room starts DISCONNECTED, and roomId stays null until setRoomId, so packets sent
     * before that carry a null room id.
     */
    public MilatroRoom(MilatroClient client) {
        this.client = client;
        this.state = State.DISCONNECTED;
    }

    public MilatroRoomListener getListener() {
        return listener;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it reach the room directly.
     */
    public Map<String, RemoteParticipant> getRemoteParticipantMap() {
        return remoteParticipants;
    }

    /**
     * Works on the copy from getVideoTracks, so dropping local tracks leaves the room's map
     * untouched. Walking backwards keeps indices valid while removing: for [local, remote, local],
     * index 2 goes, index 1 stays, index 0 goes, leaving [remote].
     */
    public List<MilatroVideoTrack> getRemoteVideoTracks() {
        List<MilatroVideoTrack> videoTracks = getVideoTracks();
        if (videoTracks.size() > 0) {
            for (int i = videoTracks.size() - 1; i >= 0; i--) {
                MilatroVideoTrack videoTrack = videoTracks.get(i);
                if (videoTrack.isLocal()) {
                    videoTracks.remove(i);
                }
            }
        }
        return videoTracks;
    }

    public ConcurrentHashMap<String, MilatroVideoTrack> getVideoTrackMap() {
        return videoTracks;
    }

    /**
     * A snapshot copy whose order follows ConcurrentHashMap iteration, not insertion order.
     */
    public List<MilatroVideoTrack> getVideoTracks() {
        return new ArrayList<>(videoTracks.values());
    }

    public String getId() {
        return roomId;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    public State getState() {
        return state;
    }

    public boolean isRecorded() {
        return recorded;
    }

    /**
     * Asks the server to leave the room; the allParticipants flag travels under the key
     * allMilatroClient, and the room's own state is not changed here.
     */
    public void leave(boolean allParticipants, StatusListener listener) {
        int requestId;
        // Incrementing under the lock gives concurrent callers distinct ids; MilatroStream draws
        // from the same counter, so stream ids and request ids share one sequence.
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroClient client = getClient();
        String roomId = getId();
        Packet packet = new Packet(ChatRequestType.VIDEO_LEFT_ROOM);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("allMilatroClient", allParticipants);
        // With no signaling object the packet is not sent, though the listener has already been
        // stored under its request id.
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    public void publish(MilatroVideoTrack track, StatusListener listener) {
        MilatroClient client = getClient();
        track.setClient(client);
        // Device id plus send time, for example device "d1" at time 1234 gives "d1-1234"; this id
        // keys the track in videoTracks and is sent as localPcId.
        String localId = client.getDeviceId() + "-" + System.currentTimeMillis();
        track.setLocalId(localId);
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, listener);
        // The track is registered twice before sending, in the client's map under the request id
        // and in this room's map under its local id.
        client.getVideoTracks().put(requestId, track);
        videoTracks.put(localId, track);
        String roomId = getId();

        Packet packet = new Packet(ChatRequestType.VIDEO_PUBLISH_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("localPcId", track.getLocalId());
        packet.put("audio", track.audioEnabled());
        packet.put("video", track.videoEnabled());
        packet.put("screen", track.screenEnabled());
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }
    }

    /**
     * The JSON payload is nested whole under the msg key.
     */
    public void sendMessge(JSONObject data, StatusListener listener) {
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroClient client = getClient();
        String roomId = getId();
        Packet packet = new Packet(ChatRequestType.VIDEO_ROOM_SEND_MSG);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("msg", data);
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        boolean audioEnabled;
        boolean videoEnabled;
        // Screen stays false unless options ask for it, so the null-options path yields audio
        // only.
        boolean screenEnabled = false;
        // Without options only audio is subscribed
        if (options != null) {
            audioEnabled = options.audioEnabled();
            videoEnabled = options.videoEnabled();
            screenEnabled = options.screenEnabled();
        } else {
            audioEnabled = true;
            videoEnabled = false;
        }
        // The chosen flags are written onto the track itself, since the subscribe packet carries
        // only ids and not the media choice.
        track.setAudio(audioEnabled);
        track.setVideo(videoEnabled);
        track.setScreen(screenEnabled);
        MilatroClient client = getClient();
        // Unlike publish, the server track id is part of the local id: device "d1", track "t9",
        // time 1234 gives "d1-t9-1234".
        track.setLocalId(client.getDeviceId() + "-" + track.getId() + "-" + System.currentTimeMillis());
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, listener);
        String id = getId();
        String serverTrackId = track.getId();

        Packet packet = new Packet(ChatRequestType.VIDEO_SUBSCRIBE_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", id);
        packet.put("subscribeTrackId", serverTrackId);
        packet.put("localPcId", track.getLocalId());
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }

    /**
     * Sends only the server track id; the track is not removed from videoTracks or from the
     * client's map here.
     */
    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroClient client = getClient();
        String id = getId();
        String serverTrackId = track.getId();
        Packet packet = new Packet(ChatRequestType.VIDEO_UNPUBLISH_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", id);
        packet.put("serverTrackId", serverTrackId);
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }
    }

    /**
     * Sends the same fields as unpublish under its own request type, adding serverPcId so the
     * connection can be identified.
     */
    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        int requestId;
        synchronized (SdkState.lock) {
            requestId = ++SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroClient client = getClient();
        String roomId = getId();
        Packet packet = new Packet(ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("serverTrackId", track.getId());
        // The track's pc id must already be set on the track, because it is read as is.
        packet.put("serverPcId", track.getPcId());
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }

    }
}

/*
 * Stand-in backend (for running and testing on this machine): the signalling server's room-based
 * calls (MilatroCall2) and video rooms. It keeps calls, rooms, their members and published tracks,
 * issues room tokens (JWT-shaped, HS256 with the stand-in's secret, payload "roomId" and "exp") and
 * checks them on join. The server's media side of each track is answered by a PeerConnection of
 * the org.webrtc stand-in: a publisher's offer is answered by a connection that receives its
 * stream, and a subscriber's offer by one that sends that stream on (no media router is rebuilt).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import backend.SignalServer.Connection;
import socket.packet.ChatRequestType;

public class Rooms {

    /** A room call: its caller, the user called, the callee connection that answered, its room. */
    private static final class Call {
        final String id;
        final Connection caller;
        final String to;
        final Room room;
        Connection callee;

        Call(String id, Connection caller, String to, Room room) {
            this.id = id;
            this.caller = caller;
            this.to = to;
            this.room = room;
        }
    }

    private static final class Room {
        final String id;
        final List<Connection> members = new ArrayList<>();
        final Map<String, Track> tracks = new ConcurrentHashMap<>();
        final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    /** A published track; stream is what the server's side of its publisher connection received. */
    private static final class Track {
        final String id;
        final Connection owner;
        final Map<String, Object> flags;
        MediaStream stream;
        final List<Endpoint> waiting = new ArrayList<>();

        Track(String id, Connection owner, Map<String, Object> flags) {
            this.id = id;
            this.owner = owner;
            this.flags = flags;
        }
    }

    private final SignalServer signal;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private PeerConnectionFactory factory;

    public Rooms(SignalServer signal) {
        this.signal = signal;
        signal.handle(ChatRequestType.VIDEO_ROOM_MAKE_CALL, this::makeCall);
        signal.handle(ChatRequestType.VIDEO_ROOM_CALL_STATE, this::callState);
        signal.handle(ChatRequestType.VIDEO_ROOM_END_CALL, this::endCall);
        signal.handle(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM, this::join);
        signal.handle(ChatRequestType.VIDEO_PUBLISH_TRACK, this::publish);
        signal.handle(ChatRequestType.VIDEO_SUBSCRIBE_TRACK, this::subscribe);
        signal.handle(ChatRequestType.VIDEO_UNPUBLISH_TRACK, this::unpublish);
        signal.handle(ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK, this::unsubscribe);
        signal.handle(ChatRequestType.VIDEO_ENDPOINT_SDP, this::sdp);
        signal.handle(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE, this::candidate);
        signal.handle(ChatRequestType.VIDEO_ROOM_SEND_MSG, this::sendMessage);
        signal.handle(ChatRequestType.VIDEO_LEFT_ROOM, this::leave);
    }

    /** A room token for roomId, valid for a day. */
    public static String token(String roomId) {
        return Tokens.sign(Json.obj("alg", "HS256", "typ", "JWT"),
                Json.obj("roomId", roomId, "exp", System.currentTimeMillis() / 1000 + 86400));
    }

    /** The room a token names, or null when its signature is wrong or it has expired. */
    private static String roomOf(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3 || !Tokens.encode(Tokens.hmac(parts[0] + "." + parts[1])).equals(parts[2])) {
            return null;
        }
        Map<String, Object> payload = Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        Object exp = payload == null ? null : payload.get("exp");
        if (!(exp instanceof Number) || ((Number) exp).longValue() <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return Json.getString(payload, "roomId");
    }

    private String newId(String kind) {
        return kind + "-" + nextId.getAndIncrement();
    }

    private static void reply(Connection c, ChatRequestType type, Map<String, Object> body, int r, String message, Object... more) {
        Map<String, Object> answer = Json.obj(more);
        answer.put("r", r);
        answer.put("requestId", Json.getInt(body, "requestId", 0));
        if (message != null) {
            answer.put("message", message);
        }
        c.send(type, answer);
    }

    private static void sendOthers(Room room, Connection c, ChatRequestType type, Map<String, Object> body) {
        for (Connection member : room.members) {
            if (member != c) {
                member.send(type, body);
            }
        }
    }

    private synchronized void makeCall(Connection c, Map<String, Object> body) {
        String to = Json.getString(body, "toNumber");
        List<Connection> callees = to == null ? Collections.emptyList() : signal.connectionsOf(to);
        if (callees.isEmpty()) {
            reply(c, ChatRequestType.VIDEO_ROOM_MAKE_CALL, body, 1, "The callee is not connected.");
            return;
        }
        Room room = new Room(newId("room"));
        rooms.put(room.id, room);
        Call call = new Call(newId("call"), c, to, room);
        calls.put(call.id, call);
        String roomToken = token(room.id);
        reply(c, ChatRequestType.VIDEO_ROOM_MAKE_CALL, body, 0, null, "callId", call.id, "roomId", room.id, "roomToken", roomToken);
        for (Connection callee : callees) {
            callee.send(ChatRequestType.VIDEO_ROOM_CALL_INVITE, Json.obj("callId", call.id,
                    "fromNumber", Json.getString(body, "fromNumber"), "toNumber", to, "roomId", room.id,
                    "roomToken", roomToken, "video", Boolean.TRUE.equals(body.get("video"))));
        }
    }

    /** 180 and 200 go on to the caller; 486 (reject) ends the call. */
    private synchronized void callState(Connection c, Map<String, Object> body) {
        Call call = calls.get(String.valueOf(body.get("callId")));
        int code = Json.getInt(body, "code", 0);
        if (call == null || !call.to.equals(c.getUserId())) {
            reply(c, ChatRequestType.VIDEO_ROOM_CALL_STATE, body, 1, "The call does not exist.");
            return;
        }
        if (call.callee != null && call.callee != c) {
            reply(c, ChatRequestType.VIDEO_ROOM_CALL_STATE, body, 2, "The call is answered from another device.");
            return;
        }
        reply(c, ChatRequestType.VIDEO_ROOM_CALL_STATE, body, 0, null);
        if (code == 200) {
            call.callee = c;
        }
        call.caller.send(ChatRequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, Json.obj("callId", call.id, "code", code));
        if (code >= 400) {
            end(call);
        }
    }

    /** The other side is told; a call that still rings has its invite cancelled. */
    private synchronized void endCall(Connection c, Map<String, Object> body) {
        Call call = calls.get(String.valueOf(body.get("callId")));
        if (call == null || (c != call.caller && c != call.callee)) {
            return;
        }
        Map<String, Object> ended = Json.obj("callId", call.id, "roomId", call.room.id);
        if (call.callee == null) {
            signal.sendToUser(call.to, ChatRequestType.VIDEO_ROOM_CALL_INVITE_CANCEL, ended);
        } else {
            (c == call.caller ? call.callee : call.caller).send(ChatRequestType.VIDEO_ROOM_END_CALL_FROM_SERVER, ended);
        }
        end(call);
    }

    /** Both sides release the call's room themselves, so it closes with the call. */
    private void end(Call call) {
        calls.remove(call.id);
        rooms.remove(call.room.id);
        for (Endpoint endpoint : call.room.endpoints.values()) {
            endpoint.close();
        }
    }

    private synchronized void join(Connection c, Map<String, Object> body) {
        String roomId = roomOf(Json.getString(body, "roomToken"));
        if (roomId == null) {
            reply(c, ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM, body, 2, "The room token is invalid or expired.");
            return;
        }
        Room room = rooms.computeIfAbsent(roomId, Room::new);
        Set<String> users = new LinkedHashSet<>();
        for (Connection member : room.members) {
            if (member != c) {
                users.add(member.getUserId());
            }
        }
        List<Object> userList = new ArrayList<>();
        for (String user : users) {
            userList.add(Json.obj("userId", user));
        }
        List<Object> tracks = new ArrayList<>();
        for (Track track : room.tracks.values()) {
            tracks.add(describe(track));
        }
        if (!room.members.contains(c)) {
            room.members.add(c);
        }
        reply(c, ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM, body, 0, null, "roomId", room.id,
                "permissionControlRoom", true, "permissionPublish", true, "permissionSubscribe", true,
                "record", false, "users", userList, "tracks", tracks);
        sendOthers(room, c, ChatRequestType.VIDEO_ROOM_JOINED_FROM_SERVER, Json.obj("roomId", room.id, "user", Json.obj("userId", c.getUserId())));
    }

    private static Map<String, Object> describe(Track track) {
        Map<String, Object> description = Json.obj("serverId", track.id, "isPlayer", false, "userPublish", track.owner.getUserId());
        description.putAll(track.flags);
        return description;
    }

    /** The room of the request when c is in it; otherwise c gets error 1 and null comes back. */
    private Room roomOf(Connection c, ChatRequestType type, Map<String, Object> body) {
        Room room = rooms.get(String.valueOf(body.get("roomId")));
        if (room == null || !room.members.contains(c)) {
            reply(c, type, body, 1, "Not in the room.");
            return null;
        }
        return room;
    }

    private synchronized void publish(Connection c, Map<String, Object> body) {
        Room room = roomOf(c, ChatRequestType.VIDEO_PUBLISH_TRACK, body);
        if (room == null) {
            return;
        }
        Track track = new Track(newId("track"), c, Json.obj("audio", Boolean.TRUE.equals(body.get("audio")),
                "video", Boolean.TRUE.equals(body.get("video")), "screen", Boolean.TRUE.equals(body.get("screen"))));
        room.tracks.put(track.id, track);
        Endpoint endpoint = new Endpoint(room, c, track, true, Json.getString(body, "localPcId"));
        reply(c, ChatRequestType.VIDEO_PUBLISH_TRACK, body, 0, null, "roomId", room.id, "serverTrackId", track.id, "serverPcId", endpoint.id);
        sendOthers(room, c, ChatRequestType.VIDEO_TRACK_ADDED_FROM_SERVER, Json.obj("roomId", room.id, "track", describe(track)));
    }

    private synchronized void subscribe(Connection c, Map<String, Object> body) {
        Room room = roomOf(c, ChatRequestType.VIDEO_SUBSCRIBE_TRACK, body);
        if (room == null) {
            return;
        }
        Track track = room.tracks.get(String.valueOf(body.get("subscribeTrackId")));
        if (track == null) {
            reply(c, ChatRequestType.VIDEO_SUBSCRIBE_TRACK, body, 2, "The track does not exist.");
            return;
        }
        Endpoint endpoint = new Endpoint(room, c, track, false, Json.getString(body, "localPcId"));
        reply(c, ChatRequestType.VIDEO_SUBSCRIBE_TRACK, body, 0, null, "roomId", room.id, "serverTrackId", track.id, "serverPcId", endpoint.id);
    }

    private synchronized void unpublish(Connection c, Map<String, Object> body) {
        Room room = roomOf(c, ChatRequestType.VIDEO_UNPUBLISH_TRACK, body);
        if (room == null) {
            return;
        }
        Track track = room.tracks.get(String.valueOf(body.get("serverTrackId")));
        if (track == null || track.owner != c) {
            reply(c, ChatRequestType.VIDEO_UNPUBLISH_TRACK, body, 2, "The track does not exist.");
            return;
        }
        reply(c, ChatRequestType.VIDEO_UNPUBLISH_TRACK, body, 0, null);
        remove(room, track);
    }

    /** Drops a track with the connections that carry it and tells the others. */
    private void remove(Room room, Track track) {
        room.tracks.remove(track.id);
        for (Endpoint endpoint : room.endpoints.values()) {
            if (endpoint.track == track) {
                endpoint.close();
            }
        }
        sendOthers(room, track.owner, ChatRequestType.VIDEO_TRACK_REMOVED_FROM_SERVER, Json.obj("roomId", room.id, "track", Json.obj("serverId", track.id)));
    }

    private synchronized void unsubscribe(Connection c, Map<String, Object> body) {
        Room room = roomOf(c, ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK, body);
        if (room == null) {
            return;
        }
        Endpoint endpoint = room.endpoints.get(String.valueOf(body.get("serverPcId")));
        if (endpoint == null || endpoint.publish || endpoint.connection != c) {
            reply(c, ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK, body, 2, "The subscription does not exist.");
            return;
        }
        endpoint.close();
        reply(c, ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK, body, 0, null);
    }

    /** The endpoint of the request's serverPcId, when it is c's; the SDK reads no reply to these. */
    private Endpoint endpointOf(Connection c, Map<String, Object> body) {
        Room room = rooms.get(String.valueOf(body.get("roomId")));
        Endpoint endpoint = room == null ? null : room.endpoints.get(String.valueOf(body.get("serverPcId")));
        return endpoint != null && endpoint.connection == c ? endpoint : null;
    }

    @SuppressWarnings("unchecked")
    private synchronized void sdp(Connection c, Map<String, Object> body) {
        Endpoint endpoint = endpointOf(c, body);
        Object data = body.get("data");
        if (endpoint != null && data instanceof Map && "offer".equals(((Map<String, Object>) data).get("type"))) {
            endpoint.offer = new SessionDescription(SessionDescription.Type.OFFER, Json.getString((Map<String, Object>) data, "sdp"));
            endpoint.answerWhenReady();
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void candidate(Connection c, Map<String, Object> body) {
        Endpoint endpoint = endpointOf(c, body);
        if (endpoint != null && body.get("data") instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) body.get("data");
            endpoint.candidates.add(new IceCandidate(Json.getString(data, "sdpMid"), Json.getInt(data, "sdpMLineIndex", 0), Json.getString(data, "candidate")));
            endpoint.addCandidates();
        }
    }

    private synchronized void sendMessage(Connection c, Map<String, Object> body) {
        Room room = roomOf(c, ChatRequestType.VIDEO_ROOM_SEND_MSG, body);
        if (room != null) {
            reply(c, ChatRequestType.VIDEO_ROOM_SEND_MSG, body, 0, null);
            sendOthers(room, c, ChatRequestType.VIDEO_ROOM_MSG_FROM_SERVER, Json.obj("roomId", room.id,
                    "msg", body.get("msg"), "fromUser", Json.obj("userId", c.getUserId())));
        }
    }

    /** allMilatroClient takes every connection of the user out of the room. */
    private synchronized void leave(Connection c, Map<String, Object> body) {
        Room room = roomOf(c, ChatRequestType.VIDEO_LEFT_ROOM, body);
        if (room == null) {
            return;
        }
        reply(c, ChatRequestType.VIDEO_LEFT_ROOM, body, 0, null, "roomId", room.id);
        for (Connection member : new ArrayList<>(room.members)) {
            if (member == c || (Boolean.TRUE.equals(body.get("allMilatroClient")) && member.getUserId().equals(c.getUserId()))) {
                for (Track track : room.tracks.values()) {
                    if (track.owner == member) {
                        remove(room, track);
                    }
                }
                for (Endpoint endpoint : room.endpoints.values()) {
                    if (endpoint.connection == member) {
                        endpoint.close();
                    }
                }
                room.members.remove(member);
                sendOthers(room, member, ChatRequestType.VIDEO_ROOM_LEFT_FROM_SERVER, Json.obj("roomId", room.id, "user", Json.obj("userId", member.getUserId())));
            }
        }
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    private PeerConnectionFactory factory() {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return factory;
    }

    /**
     * The server's side of one publish or subscribe: its own PeerConnection answers the client's
     * offer once it has the stream to send (a subscriber waits for the publisher's), takes the
     * client's candidates once the offer is applied, and sends its answer and candidate back under
     * the client's localPcId.
     */
    private final class Endpoint implements PeerConnection.Observer, SdpObserver {
        final String id = newId("pc");
        final Room room;
        final Connection connection;
        final Track track;
        final boolean publish;
        final String localPcId;
        final List<IceCandidate> candidates = new ArrayList<>();
        SessionDescription offer;
        PeerConnection pc;

        Endpoint(Room room, Connection connection, Track track, boolean publish, String localPcId) {
            this.room = room;
            this.connection = connection;
            this.track = track;
            this.publish = publish;
            this.localPcId = localPcId;
            room.endpoints.put(id, this);
        }

        void answerWhenReady() {
            if (!publish && track.stream == null) {
                track.waiting.add(this);
                return;
            }
            if (pc == null) {
                pc = factory().createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
                if (!publish) {
                    pc.addStream(track.stream);
                }
            }
            pc.setRemoteDescription(this, offer);
            pc.createAnswer(this, null);
            addCandidates();
        }

        void addCandidates() {
            if (pc != null) {
                for (IceCandidate candidate : candidates) {
                    pc.addIceCandidate(candidate);
                }
                candidates.clear();
            }
        }

        void close() {
            room.endpoints.remove(id);
            if (pc != null) {
                pc.dispose();
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription answer) {
            synchronized (Rooms.this) {
                pc.setLocalDescription(this, answer);
                connection.send(ChatRequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER, Json.obj("localTrackId", localPcId, "roomId", room.id,
                        "serverPeerConnectionId", id, "data", Json.obj("type", "answer", "sdp", answer.description)));
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            connection.send(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, Json.obj("localTrackId", localPcId, "roomId", room.id,
                    "data", Json.write(Json.obj("sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp))));
        }

        /** The publisher's stream has arrived: subscribers that offered before it are answered now. */
        @Override
        public void onAddStream(MediaStream stream) {
            synchronized (Rooms.this) {
                if (publish && track.stream == null) {
                    track.stream = stream;
                    for (Endpoint waiting : track.waiting) {
                        waiting.answerWhenReady();
                    }
                    track.waiting.clear();
                }
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            SignalServer.log("answer for " + id + " failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            SignalServer.log("description for " + id + " refused: " + error);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] removed) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }
    }
}

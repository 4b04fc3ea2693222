/*
 * Completes a pending join-room request from the server's reply. The MilatroRoom waiting under
 * requestId is taken out of MilatroClient.roomsById, so each request is handled at most once. On result code 0
 * the room gets its id, CONNECTED state, recording flag, a local participant with its permissions,
 * every published track and a RemoteParticipant per user. The room is then registered in
 * client.getRooms() by id and onConnected fires. A nonzero r reports onError with code r. All of this
 * runs directly in handle.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import socket.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinRoomHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            ConcurrentHashMap<Integer, MilatroRoom> pendingRooms = MilatroClient.roomsById;
            MilatroRoom room = pendingRooms.get(requestId);
            // Replies whose requestId has no pending room are ignored.
            if (room == null) {
                return;
            }
            pendingRooms.remove(Integer.valueOf(requestId));
            MilatroRoomListener listener = room.getListener();
            if (r == 0) {
                // Without parsed JSON, roomId is null and every flag false. With JSON present
                // these keys are required: a missing one throws, the room has already left the
                // pending map, and the listener is not told.
                String roomId = packet.json != null ? packet.json.getString("roomId") : null;
                boolean permissionControl = packet.json != null && packet.json.getBoolean("permissionControlRoom");
                boolean permissionPublish = packet.json != null && packet.json.getBoolean("permissionPublish");
                boolean permissionSubscribe = packet.json != null && packet.json.getBoolean("permissionSubscribe");
                boolean isRecorded = packet.json != null && packet.json.getBoolean("record");
                JSONArray userArr = (JSONArray) packet.get("users");
                JSONArray trackArr = (JSONArray) packet.get("tracks");

                room.setRoomId(roomId);
                room.setState(MilatroRoom.State.CONNECTED);
                room.setRecorded(isRecorded);

                LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
                localParticipant.setControl(permissionControl);
                localParticipant.setPublish(permissionPublish);
                localParticipant.setSubscribe(permissionSubscribe);
                room.setLocalParticipant(localParticipant);

                // Tracks are grouped by publishing user before the users are read, so each
                // RemoteParticipant can be given its tracks; every track is also stored in
                // room.getVideoTrackMap() by its server id.
                HashMap<String, List<MilatroVideoTrack>> trackListMap = new HashMap<>();
                if (trackArr != null) {
                    for (int j = 0; j < trackArr.length(); j++) {
                        JSONObject trackObj = trackArr.getJSONObject(j);
                        MilatroVideoTrack videoTrack = new MilatroVideoTrack();
                        videoTrack.setClient(client);
                        videoTrack.setId(trackObj.getString("serverId"));
                        videoTrack.setAudio(trackObj.getBoolean("audio"));
                        videoTrack.setVideo(trackObj.getBoolean("video"));
                        videoTrack.setScreen(trackObj.getBoolean("screen"));
                        videoTrack.setPlayer(trackObj.optBoolean("isPlayer", false));
                        videoTrack.setUserId(trackObj.getString("userPublish"));
                        videoTrack.setRoomId(roomId);

                        room.getVideoTrackMap().put(videoTrack.getId(), videoTrack);

                        List<MilatroVideoTrack> videoTrackList = trackListMap.get(videoTrack.getUserId());
                        if (videoTrackList == null) {
                            videoTrackList = new ArrayList<>();
                            trackListMap.put(videoTrack.getUserId(), videoTrackList);
                        }
                        videoTrackList.add(videoTrack);
                    }
                }

                if (userArr != null) {
                    for (int i = 0; i < userArr.length(); i++) {
                        JSONObject userObj = userArr.getJSONObject(i);
                        String userId = userObj.getString("userId");

                        RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                        List<MilatroVideoTrack> videoTrackList = trackListMap.get(userId);
                        // Example: tracks A and B from u1 and C from u2, with users [u1], give u1
                        // tracks A and B, while C exists only in room.getVideoTrackMap().
                        if (videoTrackList != null && videoTrackList.size() > 0) {
                            for (int k = 0; k < videoTrackList.size(); k++) {
                                remoteParticipant.addVideoTrack(videoTrackList.get(k));
                            }
                        }
                        room.getRemoteParticipantMap().put(userId, remoteParticipant);
                    }
                }

                // The room is registered before the listener runs, so a lookup by roomId from
                // inside onConnected finds it.
                client.getRooms().put(roomId, room);

                if (listener != null) {
                    listener.onConnected(room);
                }
            } else {
                if (listener != null) {
                    listener.onError(room, new MilatroError(r, "Failed to connect the room"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

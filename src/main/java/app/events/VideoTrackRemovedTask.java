/*
 * Removes a remote video track from a room when the server reports it gone. It finds the room by
 * roomId, then the first track whose id equals the notice's serverId. It drops that track from the
 * room's track map under both its server and local ids, detaches it from its remote participant,
 * releases it and tells the room listener. Notices for unknown rooms or tracks change nothing.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import socket.packet.Packet;

public class VideoTrackRemovedTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public VideoTrackRemovedTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            String roomId = packet.json != null ? packet.json.getString("roomId") : null;
            JSONObject trackJson = (JSONObject) packet.get("track");
            String serverId = trackJson.getString("serverId");
            MilatroRoom room = client.getRooms().get(roomId);
            // A roomId missing from client.getRooms() ends the task quietly, with no listener
            // call.
            if (room == null) return;
            MilatroRoom milatroRoom = client.getRooms().get(roomId);
            if (milatroRoom != null) {
                List<MilatroVideoTrack> videoTracks = room.getVideoTracks();
                if (videoTracks.size() > 0) {
                    for (int i = 0; i < videoTracks.size(); i++) {
                        MilatroVideoTrack videoTrack = videoTracks.get(i);
                        // Tracks without an id are skipped; only an exact match on serverId
                        // counts.
                        if (videoTrack.getId() != null && videoTrack.getId().equals(serverId)) {
                            room.getVideoTrackMap().remove(serverId);
                            // a track never subscribed has no local id, and the map takes no null key
                            if (videoTrack.getLocalId() != null)
                                room.getVideoTrackMap().remove(videoTrack.getLocalId());
                            RemoteParticipant remoteParticipant = milatroRoom.getRemoteParticipant(videoTrack.getUserId());
                            if (remoteParticipant != null)
                                remoteParticipant.removeVideoTrack(videoTrack);
                            // release is called before the listener, so the listener receives a
                            // track that is already released.
                            videoTrack.release();
                            MilatroRoomListener roomListener = milatroRoom.getListener();
                            if (roomListener != null) roomListener.onVideoTrackRemoved(milatroRoom, videoTrack);
                            // Only the first matching track is removed for each notice.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Registers a track that the server reports as published in a room. It finds the room by roomId
 * and skips the packet if a local track with the same server id already exists. Otherwise it
 * builds a MilatroVideoTrack from the track JSON, stores it in the room under that id, attaches
 * it to the publishing remote participant if one is found, and notifies the room listener through
 * onVideoTrackAdded. A missing room ends the task silently, and JSON errors are only printed.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import socket.packet.Packet;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishTrackTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public PublishTrackTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();

        try {
            JSONObject json = packet.json;
            String roomId = null;
            if (json != null) {
                // roomId stays null if the packet has no parsed JSON, and the room lookup is then
                // made with null.
                roomId = json.getString("roomId");
            }
            JSONObject jTrack = (JSONObject) packet.get("track");
            // The track's serverId is the key used both to detect an existing track and to store
            // the new one.
            String trackId = jTrack.getString("serverId");
            MilatroRoom milatroRoom = client.getRooms().get(roomId);
            if (milatroRoom == null) {
                return;
            }
            MilatroRoom milatroRoom2 = client.getRooms().get(roomId);
            if (milatroRoom2 == null) {
                return;
            }
            List<MilatroVideoTrack> videoTracks = milatroRoom.getVideoTracks();
            // Skip tracks that are already known as local tracks
            boolean hasTrack = false;
            if (videoTracks.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= videoTracks.size()) {
                        break;
                    }
                    MilatroVideoTrack track = videoTracks.get(i);
                    // A match needs the same id and isLocal(); a remote track with the same id
                    // does not count, so it is built and stored again.
                    if (track.getId() != null && track.getId().equals(trackId) && track.isLocal()) {
                        hasTrack = true;
                        break;
                    }
                    i++;
                }
            }
            if (!hasTrack) {
                MilatroVideoTrack videoTrack = new MilatroVideoTrack();
                videoTrack.setClient(client);
                videoTrack.setId(trackId);
                videoTrack.setAudio(jTrack.getBoolean("audio"));
                videoTrack.setVideo(jTrack.getBoolean("video"));
                videoTrack.setScreen(jTrack.getBoolean("screen"));
                // isPlayer is optional and defaults to false, while audio, video, screen and
                // userPublish are required and throw when missing.
                videoTrack.setPlayer(jTrack.optBoolean("isPlayer", false));
                videoTrack.setUserId(jTrack.getString("userPublish"));
                videoTrack.setRoomId(roomId);
                milatroRoom.getVideoTrackMap().put(trackId, videoTrack);
                // If no remote participant matches userPublish, the track is still stored and the
                // listener is still notified.
                RemoteParticipant remoteParticipant = milatroRoom2.getRemoteParticipant(videoTrack.getUserId());
                if (remoteParticipant != null) {
                    remoteParticipant.addVideoTrack(videoTrack);
                }
                MilatroRoomListener listener = milatroRoom2.getListener();
                if (listener != null) {
                    listener.onVideoTrackAdded(milatroRoom2, videoTrack);
                }
            }
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }
}

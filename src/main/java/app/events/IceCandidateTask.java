/*
 * Adds an ICE candidate from the server to a video track. The candidate arrives as a JSON string
 * in the data field, which is parsed into sdpMid, sdpMLineIndex and candidate. The room is found
 * by roomId and the track by localTrackId; an unknown room or track ends the task.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.IceCandidateInfo;
import socket.packet.Packet;

public class IceCandidateTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public IceCandidateTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            String localTrackId = packet.json != null ? packet.json.getString("localTrackId") : null;
            // Here data is a string holding JSON, so it is parsed again rather than read as an
            // object.
            String data = packet.json != null ? packet.json.getString("data") : null;
            JSONObject dataObj = new JSONObject(data);
            String roomId = packet.json != null ? packet.json.getString("roomId") : null;

            // The room is looked up by roomId through client.getRooms(); an unknown room means the
            // candidate is dropped.
            MilatroRoom room = client.getRooms().get(roomId);
            if (room == null) {
                return;
            }
            MilatroVideoTrack track =
                    room.getVideoTrackMap().get(localTrackId);
            if (track == null) {
                return;
            }
            // The three candidate fields are read from the parsed data; a missing one throws and
            // is caught below.
            track.addIceCandidate(new IceCandidateInfo(dataObj.getString("sdpMid"),
                    dataObj.getInt("sdpMLineIndex"), dataObj.getString("candidate")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

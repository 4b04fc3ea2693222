/*
 * Applies an SDP answer from the server to a video track. The room is found by roomId and the
 * track by localTrackId, and the sdp text from the data object becomes the track's remote
 * description. Unknown rooms or tracks make the packet a no-op.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import socket.packet.Packet;
import app.video.webrtc.SdpNegotiator;

public class SdpAnswerTask implements Runnable {
    public final Packet packet;
    public final MilatroClient client;

    public SdpAnswerTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        // Parsing must come first so that json and get return the decoded fields.
        packet.parseData();
        try {
            // Each id is null when the packet has no json, and a missing key throws, which is
            // caught below.
            String localTrackId = packet.json != null ?
                    packet.json.getString("localTrackId") : null;
            String roomId = packet.json != null ?
                    packet.json.getString("roomId") : null;
            String serverPeerConnectionId = packet.json != null ?
                    packet.json.getString("serverPeerConnectionId") : null;
            // The data object carries the sdp text that is wrapped below.
            JSONObject dataObj = (JSONObject) packet.get("data");
            String actionType = dataObj.getString("type");
            String sdpDescription = dataObj.getString("sdp");
            // The description is always built with the ANSWER type.
            SessionDescription sessionDescription =
                    new SessionDescription(SessionDescription.Type.ANSWER, sdpDescription);

            // The room is looked up by roomId through client.getRooms(); an unknown room ends the task
            // silently.
            MilatroRoom room = client.getRooms().get(roomId);
            if (room == null) {
                return;
            }
            // The track is looked up by localTrackId in room.getVideoTrackMap(); when none matches, the answer is
            // dropped.
            MilatroVideoTrack track =
                    room.getVideoTrackMap().get(localTrackId);
            if (track != null) {
                track.setRemoteDescription(sessionDescription,
                        new SdpNegotiator(track, false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

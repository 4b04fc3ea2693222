/*
 * Handles a participant joining a room, directly in handle. It reads roomId and the joining user's
 * userId, creates a RemoteParticipant, stores it in the room's participant map keyed by userId,
 * and then tells the room listener, if one is set.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import socket.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomJoinHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            String roomId = null;

            if (packet.json != null) {
                roomId = packet.json.getString("roomId");
            }

            JSONObject userObj = (JSONObject) packet.get("user");
            String userId = userObj.getString("userId");

            RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
            // An unknown roomId skips the update, but the RemoteParticipant has already been
            // built.
            MilatroRoom room = client.getRooms().get(roomId);

            if (room != null) {
                // A second join for a userId already in the map replaces the earlier participant
                // object.
                room.getRemoteParticipantMap().put(userId, remoteParticipant);
                MilatroRoomListener roomListener = room.getListener();
                if (roomListener != null) {
                    roomListener.onParticipantConnected(room, remoteParticipant);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

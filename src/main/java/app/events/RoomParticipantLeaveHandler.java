/*
 * Handles a participant leaving a room, directly in handle. The room is found by roomId and the
 * leaving user by userId in that room's participant map, which drops it. The room listener is then
 * told, with the stored RemoteParticipant.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import socket.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomParticipantLeaveHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            String roomId = null;

            if (packet.json != null) {
                roomId = packet.json.getString("roomId");
            }

            MilatroRoom room = client.getRooms().get(roomId);
            if (room != null) {
                // The user object is read only when the room is known, so an unknown room never
                // touches it.
                JSONObject userObj = (JSONObject) packet.get("user");
                String userId = userObj.getString("userId");

                // An unknown userId produces no callback. A known participant leaves the map, so
                // a repeated leave finds nothing.
                RemoteParticipant remoteParticipant = room.getRemoteParticipantMap().remove(userId);
                if (remoteParticipant != null) {
                    MilatroRoomListener roomListener = room.getListener();
                    if (roomListener != null) {
                        roomListener.onParticipantDisconnected(room, remoteParticipant);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

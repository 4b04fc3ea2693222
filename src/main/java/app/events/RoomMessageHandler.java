/*
 * Delivers a message sent in a video room to that room's MilatroRoomListener. The message is
 * passed along with a RemoteParticipant built from the sender's userId.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import socket.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessageHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();

        try {
            String roomId = packet.json != null ? packet.json.getString("roomId") : null;
            JSONObject msg = (JSONObject) packet.get("msg");
            JSONObject fromUser = (JSONObject) packet.get("fromUser");
            // fromUser is read as an object and only its userId is used to build the
            // RemoteParticipant; the msg object is passed on unchanged.
            String userId = fromUser.getString("userId");

            RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
            MilatroRoom room = client.getRooms().get(roomId);

            // A message for a roomId not found in client.getRooms() is dropped, as is a message for a
            // room with no listener.
            if (room != null) {
                MilatroRoomListener roomListener = room.getListener();
                if (roomListener != null)
                    roomListener.onMessage(room, msg, remoteParticipant);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

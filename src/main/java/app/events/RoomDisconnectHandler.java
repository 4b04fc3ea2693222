/*
 * Handles a room disconnect reply. It tells the request's status listener of success, sets the
 * room to DISCONNECTED, notifies its room listener and removes it from the client's room map. No
 * result code is read.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class RoomDisconnectHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            int requestId = packet.getInt("requestId");
            String roomId = packet.json != null ? packet.json.getString("roomId") : null;

            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (listener != null)
                listener.onSuccess();

            // The state is set before onDisconnected runs. The room is removed from the map
            // afterwards in every case, even when no room matched the id.
            MilatroRoom room = client.getRooms().get(roomId);
            if (room != null) {
                room.setState(MilatroRoom.State.DISCONNECTED);
                MilatroRoomListener roomListener = room.getListener();
                if (roomListener != null)
                    roomListener.onDisconnected(room);
            }
            client.getRooms().remove(roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Queues each packet as a RoomCallInviteTask on the client's executor, so parsing happens off the
 * calling thread.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class RoomCallInviteHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new RoomCallInviteTask(packet, client));
    }
}

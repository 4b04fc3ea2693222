/*
 * Hands each room call invite cancel packet, with the client, to a new RoomCallEndTask run on the
 * client's executor.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class RoomCallInviteCancelHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new RoomCallEndTask(packet, client));
    }
}

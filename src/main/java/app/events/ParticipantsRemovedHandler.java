/*
 * Queues each packet as a ParticipantsRemovedTask on the client's executor, so parsing happens off
 * the calling thread.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class ParticipantsRemovedHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new ParticipantsRemovedTask(packet, client));
    }
}

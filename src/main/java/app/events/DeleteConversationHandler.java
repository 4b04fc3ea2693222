/*
 * Wraps an incoming delete-conversation reply and its client in a DeleteConversationTask and
 * passes it to execute on client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class DeleteConversationHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new DeleteConversationTask(packet, client));
    }
}

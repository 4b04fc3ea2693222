/*
 * Answers a conversation-delete reply by handing an AgentResponseTask to client.getExecutor().execute
 * instead of doing the work in handle.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class ConversationDeleteHandler2 extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new AgentResponseTask(packet, client));
    }
}

/*
 * Wraps an incoming conversation-info packet and its client in a ConversationInfoTask and passes
 * it to execute on client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class GetConversationInfoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new ConversationInfoTask(packet, client));
    }
}

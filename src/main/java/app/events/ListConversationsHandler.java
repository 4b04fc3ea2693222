/*
 * Handles a conversation-list packet by passing a ConversationListTask built from the packet and
 * client to client.getExecutor().execute.
 */
package app.events;

import com.milatro.MilatroClient;
import socket.packet.Packet;

public class ListConversationsHandler extends CommandHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.getExecutor().execute(new ConversationListTask(packet, client));
    }
}

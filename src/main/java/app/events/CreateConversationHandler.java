/*
 * Queues each create-conversation reply on the client executor as a CreateConversationTask.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class CreateConversationHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet data) {
        client.getExecutor().execute(new CreateConversationTask(data, client));
    }
}

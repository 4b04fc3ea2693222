/*
 * Hands each packet to a ConversationCreatedTask through execute on the client's getExecutor(), so parsing
 * happens when that task runs.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class ConversationCreatedHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        milatroClient.getExecutor().execute(new ConversationCreatedTask(packet, milatroClient));
    }
}

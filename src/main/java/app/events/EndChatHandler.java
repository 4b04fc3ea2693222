/*
 * Hands each packet to an EndChatTask through execute on the client's getExecutor(), so parsing
 * happens when that task runs.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class EndChatHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        milatroClient.getExecutor().execute(new EndChatTask(packet, milatroClient));
    }
}

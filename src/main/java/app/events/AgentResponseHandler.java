/*
 * Hands each packet to an AgentResponseTask through execute on the client's p(), so handle
 * itself does no parsing.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class AgentResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, Packet packet) {
        milatroClient.getExecutor().execute(new AgentResponseTask(packet, milatroClient));
    }
}

/*
 * Answers the reply to an agent's response by handing an AgentResponseTask to client.getExecutor().execute
 * instead of doing the work in handle.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class AgentResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new AgentResponseTask(packet, client));
    }
}

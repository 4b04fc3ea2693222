/*
 * Wraps an incoming ICE candidate packet and its client in an IceCandidateTask and passes it to
 * execute on client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class IceCandidateHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new IceCandidateTask(packet, client));
    }
}

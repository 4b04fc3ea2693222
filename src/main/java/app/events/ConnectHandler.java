/*
 * Hands each connect reply, with the client, to a new ConnectTask run on the client's executor.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class ConnectHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new ConnectTask(packet, client));
    }
}

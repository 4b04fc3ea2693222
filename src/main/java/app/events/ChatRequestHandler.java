/*
 * Wraps an incoming chat request packet and its client in a ChatRequestTask and passes it to
 * execute on client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class ChatRequestHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new ChatRequestTask(packet, client));
    }
}

/*
 * Consumes a command without reading the packet or touching the client.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class NoOpHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        // Just ignore
    }
}

/*
 * Defers call-state packets to a CallStateTask run through client.getExecutor().execute.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class CallStateHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallStateTask(packet, client));
    }
}

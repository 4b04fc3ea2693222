/*
 * Defers a call-info packet to a CallInfoTask run through client.getExecutor().execute.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class CallInfoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallInfoTask(packet, client));
    }
}

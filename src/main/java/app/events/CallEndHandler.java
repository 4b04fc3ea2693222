/*
 * Defers a call-end notice to a CallEndTask run through client.getExecutor().execute.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class CallEndHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallEndTask(packet, client));
    }
}

/*
 * Wraps a call response packet and its client in a CallStatusTask and passes it to execute on
 * client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class CallResponseHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallStatusTask(packet, client));
    }
}

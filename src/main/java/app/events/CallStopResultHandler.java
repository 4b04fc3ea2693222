/*
 * Queues each packet as a CallStopResultTask on the client's executor instead of parsing it here.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class CallStopResultHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallStopResultTask(packet));
    }
}

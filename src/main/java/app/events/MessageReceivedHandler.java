/*
 * Queues each packet as a MessageReceivedTask on the client's executor, so parsing happens off the
 * calling thread.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class MessageReceivedHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new MessageReceivedTask(packet, client));
    }
}

/*
 * Wraps each call-created reply in a CallCreatedTask and runs it on the client's executor.
 */
package app.events;

import com.milatro.MilatroClient;
import socket.packet.Packet;

public class CallCreatedHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CallCreatedTask(packet, client));
    }
}

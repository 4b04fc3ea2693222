/*
 * Wraps a plain status reply in a SimpleStatusTask and passes it to execute on client.getExecutor().
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class SimpleStatusHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new SimpleStatusTask(packet));
    }
}

/*
 * Queues each push-unregister reply on the client executor as a PushTokenUnregisterTask.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class PushTokenUnregisterHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet data) {
        client.getExecutor().execute(new PushTokenUnregisterTask(data, client));
    }
}

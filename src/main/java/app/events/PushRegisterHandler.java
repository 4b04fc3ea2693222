/*
 * Hands each push-register reply, with the client, to a new PushRegisterTask run on the client's
 * executor.
 */
package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class PushRegisterHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new PushRegisterTask(packet, client));
    }
}

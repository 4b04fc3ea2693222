package app.events;

import com.milatro.MilatroClient;

import socket.packet.Packet;

public class SendMessageHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        // Moves the reply handling onto the executor, since it writes to the local database.
        client.getExecutor().execute(new SendMessageTask(packet, client));
    }
}
